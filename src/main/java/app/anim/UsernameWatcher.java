/*
 * Validates a username while it is typed. Each edit cancels any pending check held in the dialog's
 * shared timer. After the edit, a non-blank name is matched against the pattern, coloured green or
 * red, and tagged "true" or "false" on the field for later reads. When the name matches and the
 * dialog has a text validator, an existence check is scheduled on a fresh timer 600 ms later, so
 * only the last name of a quick burst of typing is checked.
 */
package app.anim;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.erra.dating.app.R;
import com.mobile.eris.custom.InputDialog;

import app.support.StringUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsernameWatcher implements TextWatcher {

    public final InputDialog dialog;
    public final EditText editText;
    public final Pattern p;

    public UsernameWatcher(InputDialog dialog, EditText editText, Pattern p)
    {
        this.dialog = dialog;
        this.editText = editText;
        this.p = p;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Cancelling on every change means text that turns invalid or blank never gets a late
        // check started by an earlier valid name.
        if(dialog.timer != null)
            dialog.timer.cancel();
    }

    @Override
    public void afterTextChanged(Editable s) {
        String userName = String.valueOf(editText.getText());

        // A blank field keeps whatever colour and tag it had before.
        if (StringUtils.isBlank(userName))
            return;

        Matcher m = p.matcher(userName);

        if (m.matches()) {
            editText.setTextColor(dialog.getContext().getResources().getColor(R.color.darkGrassColor));
            editText.setTag("true");
            if (dialog.textValidator != null) {
                if(dialog.timer != null)
                    dialog.timer.cancel();

                // A cancelled java.util.Timer cannot schedule again, so each valid edit needs a
                // new one.
                dialog.timer = new Timer();
                // check the name only after typing has paused
                dialog.timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the timer's background thread, not on the UI thread.
                        dialog.textValidator.checkUserNameExists(editText);
                    }
                }, 600);
            }
        } else {
            editText.setTextColor(dialog.getContext().getResources().getColor(R.color.brickRedColor));
            editText.setTag("false");
        }
    }
}
