/*
 * Leaves search mode: hides the search bar, brings back the category icons, empties the query and
 * hides the soft keyboard.
 */
package chat.giphy;

import android.view.View;

public class BackClickListener implements View.OnClickListener {
    public final GiphyPanel panel;

    public BackClickListener(GiphyPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        panel.searchLayout.setVisibility(View.GONE);
        panel.iconsLayout.setVisibility(View.VISIBLE);
        panel.searchEditText.setText("");
        panel.hideKeyboard();
    }
}
