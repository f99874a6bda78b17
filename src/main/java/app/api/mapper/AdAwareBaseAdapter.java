/*
 * List adapter over a plain object array that can splice one ad placeholder into the list and show
 * a native ad in that row. insertAdPlaceholder picks a row index once per adapter and returns a
 * copy with an extra slot at that index. bindAdRow later compares each bound position against the
 * same index to choose between the row's regular content and the ad container. Ad handling applies
 * only while the settings' calls panel is enabled and the cached user is not male. Items change
 * through setItems, refreshItems and mergeItems, and the last two show a toast when the list ends
 * up empty.
 */
package app.api.mapper;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.Ads;

import app.base.ui.BaseActivity;
import app.broadcast.ui.BroadcastPeopleAdapter;
import app.broadcast.ui.ViewersGridAdapter;
import app.chat.photo.ChatListAdapter;
import app.support.CrashReporter;
import app.support.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public abstract class AdAwareBaseAdapter extends BaseAdapter {

    //region Fields
    public MainActivity activity;
    /**
     * Set in the two-argument constructor from the current top screen; the no-argument constructor
     * leaves it null.
     */
    public LayoutInflater inflater = null;
    public Object[] items;
    /**
     * Keyed by the item objects in a HashMap, so lookups follow the items' equals and hashCode.
     */
    public Map<Object, View> viewCache = new HashMap<>();
    /**
     * Background colour of each row as it was when cached, or 0 when the background is not a
     * ColorDrawable.
     */
    public Map<Object, Integer> backgroundColors = new HashMap<>();
    /**
     * Must be set before cacheView runs, because cacheView reads its selectedViews without a null
     * check.
     */
    public MessageSelectionController itemLoader = null;
    /**
     * Once true, bindAdRow shows the ad already added instead of building another one.
     */
    public boolean nativeAdLoaded = false;
    public boolean adsEnabled = true;
    /**
     * Stays -1 until insertAdPlaceholder first picks 2 or 3. It is kept across calls, so the ad
     * stays on the same row when the list is rebuilt.
     */
    public int adPosition = -1;
    //endregion

    //region Helpers
    public Object[] insertAdPlaceholder(Object[] inList, boolean adDisabled) {
        if (AppState.instance.settings.getCallsPanel().isEnabled() && !AppState.instance.cache.isMale()) {
            if (inList != null && !adDisabled) {
                if (adPosition == -1) {
                    // nextInt(2) yields 0 or 1, so the ad goes at index 2 or 3.
                    adPosition = new Random().nextInt(2) + 2;
                }
                // Lists shorter than the chosen index get no placeholder. Example with index 2: A,
                // B, C becomes A, B, placeholder, C; A, B becomes A, B, placeholder; a single item
                // is returned unchanged.
                if (inList.length >= adPosition) {
                    Object[] listWithAd = new Object[inList.length + 1];

                    listWithAd[adPosition] = new Object();
                    int index = 0;
                    for (Object item : inList) {
                        // Skips the reserved slot once, so every item after it moves one place to
                        // the right.
                        if (index == adPosition) {
                            index++;
                        }
                        listWithAd[index] = item;
                        index++;
                    }

                    return listWithAd;
                }
            }
        }
        return inList;
    }

    public void refreshItems(Object[] inList) {
        try {
            setItems(inList);
            notifyDataSetChanged();
            showEmptyMessage();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Returns true only for the ad row while the ad conditions hold, so the caller can skip its
     * normal binding. Any other row shows its regular view, hides the ad container and returns
     * false. The ad container stays hidden unless a native ad has been added.
     */
    public boolean bindAdRow(int slotId, int nativeAdsId, View rowWrapper, int position) {
        if (AppState.instance.settings.getCallsPanel().isEnabled() && !AppState.instance.cache.isMale()) {
            View rowAd = rowWrapper.findViewById(nativeAdsId);
            LinearLayout nativeAdsContainer = rowWrapper.findViewById(R.id.native_ads_container);
            if (position != adPosition) {
                rowAd.setVisibility(View.VISIBLE);
                nativeAdsContainer.setVisibility(View.GONE);
            } else {
                rowAd.setVisibility(View.GONE);
                nativeAdsContainer.setVisibility(View.GONE);

                if (AppState.instance.settings.getCallsPanel().isEnabled() && !AppState.instance.cache.isMale()) {
                    // Builds the ad at most once per adapter while the build succeeds. A failed or
                    // null build leaves the flag false, so the next bind of the ad row tries
                    // again.
                    if (!nativeAdLoaded && adsEnabled) {
                        try {
                            Ads nativeAd = null;
                            try {
                                BaseActivity activity = ActivityStack.instance.getCurrentActivity();
                                if (activity != null) {
                                    nativeAd = new Ads(activity, "list", slotId);
                                }
                            } catch (Exception e) {
                                CrashReporter.instance.report(e, true);
                            }
                            if (nativeAd != null) {
                                RelativeLayout nativeAdWrapper = nativeAdsContainer.findViewById(R.id.native_ads);
                                // Clears any earlier ad view so the wrapper holds only the new
                                // one.
                                if (nativeAdWrapper.getChildCount() > 0) {
                                    nativeAdWrapper.removeAllViews();
                                }

                                nativeAdWrapper.addView(nativeAd);

                                nativeAdLoaded = true;
                            } else {
                                nativeAdLoaded = false;
                            }
                        } catch (Throwable e) {
                            nativeAdLoaded = false;

                            CrashReporter.instance.report(e, true);
                        }
                    }

                    if (nativeAdLoaded) {
                        nativeAdsContainer.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void cacheView(Object item, View itemWrapper) {
        viewCache.put(item, itemWrapper);

        backgroundColors.put(item, itemWrapper.getBackground() instanceof ColorDrawable ? ((ColorDrawable) itemWrapper.getBackground()).getColor() : 0);

        // Reapplies the item's selection state to the row view, so a reused view shows the
        // selected or plain look of the item it now holds.
        if (itemLoader.selectedViews.containsKey(item)) {
            itemLoader.selectItem(item, itemWrapper);
        } else {
            itemLoader.deselectItem(item, itemWrapper, false);
        }
    }
    //endregion

    //region Constructors
    public AdAwareBaseAdapter() {

    }

    public AdAwareBaseAdapter(MainActivity inActivity, Object[] inList) {
        activity = inActivity;

        setItems(inList);

        // The inflater comes from the current top screen, not from inActivity, and
        // getCurrentActivity must return non-null at this point.
        inflater = (LayoutInflater) ActivityStack.instance.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewCache.clear();
    }
    //endregion

    //region Members
    public final void showEmptyMessage() {
        // Empty lists in the three excluded adapter types stay silent.
        if (getCount() == 0 && !(this instanceof ChatListAdapter) && !(this instanceof BroadcastPeopleAdapter) && !(this instanceof ViewersGridAdapter)) {
            BaseActivity activity = ActivityStack.instance.getCurrentActivity();
            if (activity != null) {
                activity.showToast(StringUtils.getString(R.string.general_list_norecord));
            }
        }
    }

    public void setItems(Object[] inList) {
        items = inList;
    }

    public void addItems(Object[] inList, boolean unique) {
        mergeItems(inList, unique, true);
    }

    /**
     * With unique set, old items are kept and the new ones go after them (append) or before them.
     * Without it, the result holds only the new items. Null entries are skipped and leave no
     * slots behind.
     */
    public void mergeItems(Object[] inList, boolean unique, boolean append) {
        if (items == null) {
            items = new Object[]{};
        }

        if (inList == null) {
            inList = new Object[]{};
        }

        // Sized for the worst case; skipped nulls leave spare trailing slots that copyOf trims.
        // Example: items A, B and new C, null with unique and append give four slots filled A, B,
        // C, i ends at 3, and the result is A, B, C.
        Object[] list = new Object[unique ? items.length + inList.length : inList.length];

        int i = 0;

        if (append) {
            // Entries already in items are copied as they are, nulls included; only the new
            // entries are filtered.
            if (unique) {
                for (Object item : items) {
                    list[i] = item;
                    i++;
                }
            }
            for (Object item : inList) {
                if (item != null) {
                    list[i] = item;
                    i++;
                }
            }
        } else {
            for (Object item : inList) {
                if (item != null) {
                    list[i] = item;
                    i++;
                }
            }
            if (unique) {
                for (Object item : items) {
                    list[i] = item;
                    i++;
                }
            }
        }

        items = Arrays.copyOf(list, i);

        showEmptyMessage();
    }
    //endregion

    //region Actions
    @Override
    public int getCount() {
        return (items == null) ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        if (items == null) {
            return null;
        } else {
            // Only the upper bound is checked, and positions at or past the count give null.
            if (position < getCount()) {
                return items[position];
            } else {
                return null;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }
    //endregion
}
