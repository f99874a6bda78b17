/*
 * Links grid scrolling to the panel: any scroll state change hides the keyboard. A vertical move
 * beyond scrollThreshold pixels hides the bottom bar when scrolling down and shows it when
 * scrolling up.
 */
package chat.giphy;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GifScrollListener extends RecyclerView.OnScrollListener {

    public final GiphyPanel panel;
    /**
     * Moves of 20 pixels or less leave the bar unchanged, e.g. dy = 15 does nothing while dy = 25
     * hides it.
     */
    public int scrollThreshold = 20;

    public GifScrollListener(GiphyPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        panel.hideKeyboard();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy > scrollThreshold) {          //Scroll Down
            panel.setBottomBarVisible(recyclerView, View.GONE);
        }
        if (dy < -scrollThreshold) {         //Scroll Up
            panel.setBottomBarVisible(recyclerView, View.VISIBLE);
        }
    }
}
