/*
 * Builds a paged picker of face stickers or filters: a view pager with a row of dot indicators and
 * two tabs. The constructor sizes the root to the screen width, attaches a page-change listener
 * for the dots and wires the sticker and filter tabs to their click listeners. populate gathers
 * names either from the facemask asset folder or from MagicFilterType, drops unwanted ones, and
 * splits the rest into pages of 8 GiftItems keyed by page number. It then installs a fresh adapter
 * and rebuilds the dots, and updateDots reads the page count back from that adapter. Failures in
 * populate are reported to CrashReporter instead of propagating.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.image.LayoutUtils;
import app.model.GiftItem;
import app.support.CrashReporter;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.custom.CustomViewPager;
import com.seu.magicfilter.utils.MagicFilterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceMaskPanel {
    public View root;
    public LiveVideoBroadcastActivity activity;
    public CustomViewPager viewPager;
    public FaceMaskPagerAdapter adapter;
    public LinearLayout indicator;
    /**
     * Page count; populate first sets it from the page map, and updateDots then overwrites it with
     * the adapter's count.
     */
    public int pageCount;
    /**
     * One indicator image per page, replaced by a new array on each updateDots call.
     */
    public ImageView[] dots;
    public TextView filterTab;
    public TextView stickerTab;

    public FaceMaskPanel(LiveVideoBroadcastActivity activity, View root) {
        this.root = root;
        this.activity = activity;
        // Width is the full screen width in pixels and height wraps the content.
        this.root.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutUtils.getScreenSize(this.activity).x, RelativeLayout.LayoutParams.WRAP_CONTENT));
        viewPager = (CustomViewPager) this.root.findViewById(R.id.broadcast_facemask_view_pager);
        indicator = (LinearLayout) this.root.findViewById(R.id.viewPagerIndicator);
        //add listener to track scrolling
        viewPager.addOnPageChangeListener(new DotPageChangeListener(this));
        //set tabs
        stickerTab = (TextView) this.root.findViewById(R.id.broadcast_face_stickers);
        filterTab = (TextView) this.root.findViewById(R.id.broadcast_face_filters);

        stickerTab.setOnClickListener(new ModeOffClickListener(this));

        filterTab.setOnClickListener(new ModeOnClickListener(this));
    }

    /**
     * isFilter picks the source: false lists the asset files under facemask, true takes every
     * MagicFilterType name. The chosen tab's text turns pink and the other tab's turns white.
     */
    public void populate(boolean isFilter) {
        try {
            //pager pages are positioned by integers
            Map<Integer, List<GiftItem>> facemask = new HashMap<>();
            //assets names
            String[] assets;
            if (!isFilter) {
                assets = activity.getAssets().list("facemask");
                //set colors
                stickerTab.setTextColor(activity.getResources().getColor(R.color.pinkColor));
                filterTab.setTextColor(activity.getResources().getColor(R.color.white));
            } else {
                MagicFilterType[] magic = MagicFilterType.values();
                //magic filter
                assets = new String[magic.length];
                int index = 0;
                for (MagicFilterType type : magic) {
                    assets[index] = type.name();
                    index++;
                }
                //set colors
                stickerTab.setTextColor(activity.getResources().getColor(R.color.white));
                filterTab.setTextColor(activity.getResources().getColor(R.color.pinkColor));
            }
            //create our content now
            if (assets.length > 0) {
                //process assets
                List<String> sanitized = new ArrayList<>();
                if (!isFilter) {
                    //sort out by group
                    for (int group = 0; group < assets.length; group++ ) {
                        for (String face : assets) {
                            if (face.startsWith(String.valueOf(group) + "_")) {
                                sanitized.add(face);
                                break;
                            }
                        }
                    }
                } else {
                    for(int index = 0; index < assets.length; index++) {
                        // This is a substring test on one comma-joined string, so any name
                        // contained in a listed entry is skipped, not only exact matches.
                        if (!"FAIRYTALE,SKINWHITEN,SWEETS,CRAYON,HUDSON,LOCKUP,LOMO,CONTRAST,BRIGHTNESS,EXPOSURE,HUE,SATURATION,SHARPEN,IMAGE_ADJUST".contains(assets[index])) {
                            sanitized.add(assets[index]);
                        }
                    }
                }
                List<GiftItem> items = null;
                int page = 0;
                int counter = 0;
                for (String face : sanitized) {
                    // Counter values 0, 8, 16 and so on each start a new list stored under the
                    // next page number, so 19 names give pages 0, 1 and 2 with 8, 8 and 3 items.
                    // Because counter starts at 0, items is set before the first add.
                    if ((counter % 8) == 0) {
                        //set and overwrite
                        items = new ArrayList<>();
                        //change page
                        facemask.put(page, items);
                        page++;
                    }
                    GiftItem item = new GiftItem();
                    item.name = face;
                    // The type tag records which source the item came from, matching the isFilter
                    // choice.
                    item.type = isFilter ? "filter" : "sticker";
                    items.add(item);
                    //inc counter
                    counter++;
                }
            }
            //set pager content
            adapter = new FaceMaskPagerAdapter(this, activity, facemask);
            viewPager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            //reset our dot icons
            pageCount = facemask.keySet().size();
            updateDots();
            // Each repopulation returns the pager to the first page.
            viewPager.setCurrentItem(0);
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Clears the indicator and adds one unselected dot per adapter page, with 4-pixel side
     * margins, then marks the first dot as selected. It reads adapter, so an adapter must be set
     * before this runs.
     */
    public final void updateDots() {
        pageCount = adapter.getCount();
        dots = new ImageView[pageCount];
        indicator.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            dots[i] = new ImageView(activity);
            dots[i].setImageDrawable(activity.getResources().getDrawable(R.drawable.noneselecteditem_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);
            indicator.addView(dots[i], params);
        }
        //change the first dot color
        dots[0].setImageDrawable(activity.getResources().getDrawable(R.drawable.selecteditem_dot));
    }


}
