/*
 * Click handler that switches to a sticker group. It asks the sticker store to request the given
 * sticker's items, then empties the layout and puts the stored image view in it as the only child.
 */
package app.base.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobile.eris.activity.StickerActivity;

import app.chat.photo.StickerStore;
import app.model.GiftItem;

public class StickerSwitchListener implements View.OnClickListener {
    public final GiftItem sticker;
    public final RelativeLayout layout;
    public final ImageView imageView;

    public StickerSwitchListener(StickerActivity activity,
                                 GiftItem sticker,
                                 RelativeLayout layout,
                                 ImageView imageView) {
        this.sticker = sticker;
        this.layout = layout;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View view) {
        // The request is started, with null as its first argument, before the layout changes; the
        // activity passed to the constructor is not kept.
        StickerStore.instance.requestGroupItems(null, sticker);
        // Clearing first also detaches imageView if it was already in this layout, since addView
        // throws when the child still has a parent.
        layout.removeAllViews();
        layout.addView(imageView);
    }
}
