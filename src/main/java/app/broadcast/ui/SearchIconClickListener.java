/*
 * Handles taps on the search icon: it toggles the broadcast screen's info panel once the image is
 * shown, otherwise shows a loading message, and hides the keyboard in both cases.
 */
package app.broadcast.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;

import app.support.CrashReporter;

public class SearchIconClickListener implements View.OnClickListener {
    public final BroadcastScreen owner;
    public final ImageView imageView;
    public final InputMethodManager inputMethodManager;
    public final TextView textView;

    public SearchIconClickListener(BroadcastScreen owner, ImageView imageView, InputMethodManager inputMethodManager, TextView textView) {
        this.owner = owner;
        this.imageView = imageView;
        this.inputMethodManager = inputMethodManager;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        try {
            // A null or hidden image leads to the loading snackbar instead of the toggle.
            if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
                owner.toggleInfo();
            } else {
                owner.activity.showSnackBar(R.string.app_loading);
            }
            // The keyboard is hidden after either branch, using the text view's window token.
            inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        } catch (Exception e) {
            CrashReporter.report(e, true);
        }
    }
}
