/*
 * Gift-panel dismiss callback that empties the broadcast info overlay, hides it, and shows the
 * bottom "gift" layout again.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;

import app.broadcast.gifts.GiftPanel.DismissCallback;

public class InfoLayoutClearer implements DismissCallback {
    @Override
    public void onFinished() {
        RelativeLayout infoLayout = (RelativeLayout) holder.activity.screen
                .activity.findViewById(R.id.broadcast_info_layout);
        // The views are removed first so stale gift content is gone before the layout is shown
        // again.
        infoLayout.removeAllViews();
        // INVISIBLE hides the layout but keeps its space in the parent, unlike GONE.
        infoLayout.setVisibility(View.INVISIBLE);

        holder.activity.screen.setBottomLayoutVisible("gift", true);
    }

    public InfoLayoutClearer(GiftDialogController holder) {
        this.holder=holder;
    }

    public final GiftDialogController holder;
}
