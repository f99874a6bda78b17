/*
 * Empties the search field; the text watcher then hides the clear button, and its delayed search
 * finds nothing to run.
 */
package chat.giphy;

import android.view.View;

public class ClearClickListener implements View.OnClickListener {
    public final GiphyPanel panel;

    public ClearClickListener(GiphyPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        panel.searchEditText.setText("");
    }
}
