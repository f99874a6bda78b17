/*
 * Text watcher for a search field that shows the two clear icons while the text is not blank and
 * hides them otherwise. Only onTextChanged does any work; the other two callbacks are empty.
 */
package app.broadcast.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import app.support.StringUtils;

public class SearchTextWatcher implements TextWatcher {

    private final BroadcastScreen screen;
    private final ImageView firstIcon;
    private final ImageView secondIcon;

    public SearchTextWatcher(BroadcastScreen screen, ImageView firstIcon, ImageView secondIcon) {
        this.screen = screen;
        this.firstIcon = firstIcon;
        this.secondIcon = secondIcon;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A null sequence counts the same as blank text. Whether text of only spaces counts as
        // blank depends on StringUtils.isBlank.
        boolean isVisible = s != null && !StringUtils.isBlank(s.toString());
        // Both icons receive the same visibility. The screen decides how to show or hide them.
        screen.setClearIconVisibility(firstIcon, secondIcon, isVisible);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
