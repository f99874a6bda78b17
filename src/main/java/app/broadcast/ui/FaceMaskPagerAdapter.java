/*
 * Pages face-mask stickers or camera filters for a ViewPager. Each page is built as two rows of
 * items from itemsByPage. A click on a sticker applies or clears the mask and sends event 425; a
 * click on a filter sets it on the camera view. Views are stored by global index (page*8 + index)
 * so that updateSelectionBorder can outline the selection after a click or a page rebuild.
 */
package app.broadcast.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.image.LayoutUtils;
import app.model.GiftItem;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.util.Util;
import pl.droidsonroids.gif.GifImageView;
import com.seu.magicfilter.utils.MagicFilterType;
import net.midezo.yasea.SrsCameraView;

public class FaceMaskPagerAdapter extends PagerAdapter {
    /**
     * The selection indices are static, so they outlive the adapter and carry over to new
     * instances; -1 means no selection.
     */
    public static int selectedStickerIndex = -1;
    public static int selectedFilterIndex = -1;
    /**
     * Chooses which view map and selection index are used. It is true when the first item on page
     * 0 has type "filter", so page 0 must exist and be non-empty.
     */
    public boolean stickerMode;
    public Map<Integer, List<GiftItem>> itemsByPage;
    public MainActivity activity = SessionManager.getInstance().activity;
    public LiveVideoBroadcastActivity liveActivity;
    public LayoutInflater inflater = null;
    public FaceMaskPanel controller;
    public int itemPadding;
    public Map<Integer, View> filterViews = new HashMap<Integer, View>();
    public Map<Integer, View> stickerViews = new HashMap<Integer, View>();
    /**
     * Blocks further item clicks for 500 ms after each accepted click.
     */
    public boolean clickLocked = false;

    public FaceMaskPagerAdapter(FaceMaskPanel faceMaskPanel, LiveVideoBroadcastActivity liveActivity, Map<Integer, List<GiftItem>> items) {
        controller = faceMaskPanel;
        this.liveActivity = liveActivity;
        itemsByPage = items;
        inflater = (LayoutInflater) liveActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemPadding = LayoutUtils.dpToPx(liveActivity, 15);
        stickerMode = "filter".equals(items.get(0).get(0).type);
    }

    /**
     * Builds one of a page's two rows; rowNumber must be 1 or 2.
     */
    public final LinearLayout createRow(int position, int rowNumber, ViewGroup container) {
        List<GiftItem> items = itemsByPage.get(position);
        LinearLayout row = new LinearLayout(liveActivity);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        int itemsPerRow = items.size();
        // With 8 items, row 1 covers indices 0..3 (0 to 8*1/2) and row 2 covers 4..7 (8*1/2 to
        // 8*2/2).
        for (int itemIndex = itemsPerRow * (rowNumber - 1) / 2; itemIndex < itemsPerRow * rowNumber / 2; itemIndex++) {
            final GiftItem item = items.get(itemIndex);
            String id = item.name;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            View view;
            if ("sticker".equals(item.type)) {
                view = inflater.inflate(R.layout.broadcast_facemask_pager_item, container, false);
                GifImageView gifView = (GifImageView) view.findViewById(R.id.broadcast_facemask_image);
                // Sticker images load from the app assets under facemask/ by item name.
                activity.appManager.requestHelper.gifLoader.loadImageWithStyle(Util.concatTwo("file:///android_asset/", Util.concatTwo("facemask/", id)), gifView, "loadAsBitmap");
            } else {
                view = inflater.inflate(R.layout.broadcast_facemask_pager_filter_item, container, false);
                ((TextView) view.findViewById(R.id.broadcast_face_filter_name)).setText(id);
            }
            view.setLayoutParams(params);
            // each page holds up to 8 items, so the tag is a global item index
            view.setTag(String.valueOf((position * 8) + itemIndex));
            if (stickerMode) {
                // Re-instantiating a page overwrites the same keys, so each map holds at most one
                // view per global index.
                stickerViews.put((position * 8) + itemIndex, view);
            } else {
                filterViews.put((position * 8) + itemIndex, view);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickLocked) {
                        clickLocked = true;
                        if ("sticker".equals(item.type)) {
                            String maskName = item.name;
                            // "0_0" marks the empty mask
                            if (maskName.contains("0_0")) {
                                controller.activity.screen.setFaceMaskEnabled(false);
                                maskName = "0_0";
                            } else {
                                controller.activity.screen.applyFaceMask(maskName, null);
                            }
                            BroadcastEventHandler eventHandler = controller.activity.screen.apiClient;
                            eventHandler.dispatchEvent(eventHandler.screen.currentUser.roomId, maskName, 425);
                        } else {
                            ((SrsCameraView) controller.activity.findViewById(R.id.broadcast_surface_view)).setFilter(MagicFilterType.valueOf(item.name));
                        }
                        // The tag holds the global index set above, so the parsed value matches
                        // the view map keys.
                        if (v.getTag() != null) {
                            if (stickerMode)
                                selectedStickerIndex = Integer.parseInt(String.valueOf(v.getTag()));
                            else
                                selectedFilterIndex = Integer.parseInt(String.valueOf(v.getTag()));
                        }
                        updateSelectionBorder(stickerMode);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickLocked = false;
                            }
                        }, 500);
                    }
                }
            });
            row.addView(view);

        }
        // Re-applies the highlight so a selected item regains its border when its page is rebuilt.
        updateSelectionBorder(stickerMode);
        return row;
    }

    /**
     * Clears the border on every view of the chosen kind, then outlines the view at the stored
     * index; it returns quietly when that index is -1 or its page is not built.
     */
    public final void updateSelectionBorder(boolean sticker) {
        if (sticker) {
            for (View v : stickerViews.values()) {
                v.setBackgroundDrawable(null);
            }
        } else {
            for (View v : filterViews.values()) {
                v.setBackgroundDrawable(null);
            }
        }
        View v = sticker ? stickerViews.get(selectedStickerIndex) : filterViews.get(selectedFilterIndex);
        if (v == null) {
            return;
        }
        v.setBackgroundDrawable(liveActivity.getResources().getDrawable(R.drawable.view_border_yellow));
    }

    /**
     * Builds the page as a vertical layout of two rows, padding the second row from the first.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout table = new LinearLayout(liveActivity);
            table.setLayoutParams(params);
            table.setOrientation(LinearLayout.VERTICAL);
            LinearLayout row1 = createRow(position, 1, container);
            LinearLayout row2 = createRow(position, 2, container);
            table.addView(row1);
            row2.setPadding(0, itemPadding, 0, 0);
            table.addView(row2);
            container.addView(table);
            return table;
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
        // Returns null when page construction fails.
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // One page per map key; a null or empty map gives 0 pages.
        return itemsByPage == null || itemsByPage.size() == 0 ? 0 : itemsByPage.keySet().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
