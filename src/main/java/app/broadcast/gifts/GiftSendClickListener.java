/*
 * Handles a tap on a gift in the pager. Outside Giphy mode, it asks the pager's host to show the
 * gift popup with the stored gift, message and recipient. In Giphy mode, it creates the adapter's
 * GiphyPanel and a ChatInputController with an inflated giphy layout on first use and reuses them
 * afterwards. It shows that layout in a new AlertDialog sized to 90% of the screen width, then
 * initialises the panel with a GiftRequestCallback.
 */
package app.broadcast.gifts;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import chat.giphy.GiphyPanel;
import app.chat.photo.ChatInputController;
import app.image.LayoutUtils;
import app.model.GiftItem;

public class GiftSendClickListener implements View.OnClickListener {

    public final boolean giphyMode;
    public final GiftItem gift;
    public final String message;
    public final String recipient;
    public final GiftPagerAdapter pagerAdapter;

    public GiftSendClickListener(GiftPagerAdapter pagerAdapter,boolean giphyMode, GiftItem gift, String message, String recipient) {
        this.pagerAdapter = pagerAdapter;
        this.giphyMode = giphyMode;
        this.gift = gift;
        this.message = message;
        this.recipient = recipient;
    }

    public void onClick(View v) {
        if(!giphyMode) {
            pagerAdapter.host.showGiftPopup(gift, message, recipient,null);
        } else {
            // The panel and controller are stored on the pager adapter, so every listener on that
            // pager shares one instance of each.
            if(pagerAdapter.store == null)
                pagerAdapter.store = new GiphyPanel();

            if(pagerAdapter.catalog == null) {
                pagerAdapter.catalog = new ChatInputController();
                LayoutInflater factory = pagerAdapter.context.getLayoutInflater();
                pagerAdapter.catalog.rootView = factory.inflate(R.layout.giphy_layout, null);
            }

            // finally create the alert builder
            final AlertDialog.Builder alert = new AlertDialog.Builder(pagerAdapter.context);
            // add layout manually
            if (pagerAdapter.catalog.rootView.getParent() != null && pagerAdapter.catalog.rootView.getParent() instanceof FrameLayout) {
                ((FrameLayout) pagerAdapter.catalog.rootView.getParent()).removeAllViews(); // need to detach from any parent it has before re-adding it
            }

            alert.setView(pagerAdapter.catalog.rootView);

            // show the alert
            if (!pagerAdapter.context.isFinishing()) {
                pagerAdapter.dialog = alert.create();
                pagerAdapter.dialog.show();

                // set the dialog width to 90% of the screen width
                Point size = LayoutUtils.getScreenSize(pagerAdapter.context);
                WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                // Copying the current attributes first changes only the width. Example: a 1080 px
                // wide screen gives floor(972.0) = 972.
                wmlp.copyFrom(pagerAdapter.dialog.getWindow().getAttributes());

                wmlp.width = (int)Math.floor((double)size.x * 0.9);
                pagerAdapter.dialog.getWindow().setAttributes(wmlp);
            }
            // attach listener to the store
            pagerAdapter.store.init(pagerAdapter.catalog,new GiftRequestCallback(pagerAdapter));
        }
    }
}
