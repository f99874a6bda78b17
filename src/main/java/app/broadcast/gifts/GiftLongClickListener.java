/*
 * Asks for confirmation when a custom gift is long-pressed. On yes it removes the gift from the
 * stored store-gift list, reloads the panel's store gifts and refreshes the pager.
 */
package app.broadcast.gifts;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.support.StringUtils;

public class GiftLongClickListener implements View.OnLongClickListener {
    public final GiftPagerAdapter adapter;
    public final String giftId;

    /**
     * giftId is the key the adapter built for the tile, which for a custom gift is its image
     * value.
     */
    public GiftLongClickListener(GiftPagerAdapter adapter, String giftId) {
        this.adapter = adapter;
        this.giftId = giftId;
    }

    @Override
    public boolean onLongClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.context, R.style.RoundedDialog);
        builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GiftLongClickListener.this.adapter.removeGift(GiftLongClickListener.this.giftId);
                GiftLongClickListener.this.adapter.host.loadStoreGifts(true);
                GiftLongClickListener.this.adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        }).setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
        );
        // The delete message is formatted with a count of 1, since each prompt covers one gift.
        builder.setMessage(StringUtils.getString(R.string.action_toolbar_delete_msg, new Object[]{Integer.valueOf(1)}));
        // Nothing is shown once the host activity is finishing.
        if (!this.adapter.context.isFinishing()) {
            builder.create().show();
        }
        // The long press is reported as consumed.
        return true;
    }}
