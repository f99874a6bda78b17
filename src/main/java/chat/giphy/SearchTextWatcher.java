/*
 * Debounces the search field. Each text change cancels any pending search timer and shows the
 * clear button only for non-blank text. afterTextChanged schedules a new Timer that, 600 ms later
 * on the timer's thread, shows the progress bar and posts a GifSearchTask to the UI thread when
 * the field is not empty. Typing three letters 200 ms apart therefore runs one search, 600 ms
 * after the last letter.
 */
package chat.giphy;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.support.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SearchTextWatcher implements TextWatcher {

    public final GiphyPanel panel;
    public final RelativeLayout clearButtonLayout;

    public SearchTextWatcher(GiphyPanel panel, RelativeLayout clearButtonLayout) {
        this.panel = panel;
        this.clearButtonLayout = clearButtonLayout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (panel.searchTimer != null) {
            panel.searchTimer.cancel();
        }
        final boolean hasText = s != null && !StringUtils.isBlank(s.toString());
        clearButtonLayout.setVisibility(hasText ? View.VISIBLE : View.GONE);
    }

    @Override
    public void afterTextChanged(final Editable s) {
        if (panel.searchTimer != null) {
            panel.searchTimer.cancel();
        }
        // A fresh Timer is made each time, because a cancelled java.util.Timer cannot schedule
        // again.
        panel.searchTimer = new Timer();
        panel.searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!StringUtils.isEmpty(panel.searchEditText.getText())) {
                    EditText autocompleteText = panel.searchEditText;
                    panel.host.showProgressBar();
                    panel.host.runOnUiThread(new GifSearchTask(panel, autocompleteText));
                }
            }
        }, 600);
    }
}
