package app.broadcast.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.mobile.eris.activity.MainActivity;

import app.support.CrashReporter;
import app.support.PreferenceStore;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.Objects;

/**
 * Removes one word from the stored word-game questions and from the adapter's list.
 */
public class WordRemoveDialogListener implements DialogInterface.OnClickListener {
    
    public final WordGameArchiveAdapter owner;
    public final String word;
    
    public WordRemoveDialogListener(WordGameArchiveAdapter owner, String word) {
        this.owner = owner;
        this.word = word;
    }
    
    @Override
    public void onClick(DialogInterface dialogx, int button) {
        try {
            // load questions from shared preferences
            Objects.requireNonNull(SessionManager.getInstance().activity);
            PreferenceStore store = MainActivity.appManager.preferences;
            SharedPreferences preferences = store.prefs;
            String bgq = preferences == null ? null : preferences.getString("BROADCAST_WORDGAME_QUESTIONS", null);
            // removeQuestion receives the stored string, which is null when nothing is stored, and
            // returns the new value. A blank result means no words remain, so the key is removed
            // and the list dialog is closed.
            String resp = owner.callback.removeQuestion(bgq, word);
            if (StringUtils.isBlank(resp)) {
                SharedPreferences current = store.prefs;
                if (current != null) {
                    SharedPreferences.Editor editor = current.edit();
                    editor.remove("BROADCAST_WORDGAME_QUESTIONS");
                    // The removal is written synchronously with commit. The update in the other
                    // branch is written in the background with apply.
                    editor.commit();
                }
                
                owner.items = null;
                owner.dialog.dismiss();
            } else {
                SharedPreferences current = store.prefs;
                if (current != null) {
                    SharedPreferences.Editor editor = current.edit();
                    editor.putString("BROADCAST_WORDGAME_QUESTIONS", resp);
                    editor.apply();
                }
    
                // Sized one shorter, so word is expected to appear exactly once in owner.items,
                // e.g. 4 words become 3. Entries are matched by toString().
                String[] words = new String[owner.items.length - 1];
                int j = 0;
                for (Object wz : owner.items) {
                    if (!word.equals(wz.toString())) {
                        words[j] = wz.toString();
                        j++;
                    }
                }
                owner.items = words;
            }
            
            owner.notifyDataSetChanged();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        // Dismissed even when the update above failed.
        dialogx.dismiss();
    }
    
}
