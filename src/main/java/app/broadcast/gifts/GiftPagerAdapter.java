/*
 * Supplies the pages of the gift pager from a map of page index to gift list, drawing each page as
 * two rows of up to four tiles. instantiateItem builds a page from two calls to createPageRow.
 * createPageRow picks the gifts for its row, skips any it cannot name and hands the rest to
 * addGiftView, which inflates the tile, loads its preview and attaches click handlers. removeGift
 * edits the store-gift list kept in shared preferences and is called from the long-press handler
 * on custom tiles.
 */
package app.broadcast.gifts;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.LottieOverlayManager;
import app.base.ui.BaseActivity;
import chat.giphy.GiphyPanel;
import app.chat.photo.ChatInputController;
import app.image.LayoutUtils;
import app.model.GiftItem;
import app.support.StringUtils;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.PreferenceStore;
import app.support.SessionManager;
import app.util.Util;

import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class GiftPagerAdapter extends PagerAdapter {
    public GiftPanel host;
    public BaseActivity context;
    /**
     * Rows use full width and wrap their content (-1 is MATCH_PARENT, -2 is WRAP_CONTENT).
     */
    public LinearLayout.LayoutParams matchParams;
    /**
     * Each tile has weight 1, so the tiles in a row share its width equally.
     */
    public LinearLayout.LayoutParams weightParams;
    /**
     * Pages are looked up by Integer position, so the map is expected to hold keys 0 to
     * getCount()-1.
     */
    public Map<Integer, List<GiftItem>> giftsByPage;
    public int padding;
    public GiphyPanel store = null;

    public LayoutInflater inflater = null;
    public ChatInputController catalog = null;
    public AlertDialog dialog = null;
    public MainActivity activity = SessionManager.getInstance().activity;

    public GiftPagerAdapter(GiftPanel host, BaseActivity context, Map<Integer, List<GiftItem>> giftsByPage) {
        this.host = host;
        this.context = context;
        this.giftsByPage = giftsByPage;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");

        this.padding = LayoutUtils.dpToPx(context, 15);
        this.matchParams = new LinearLayout.LayoutParams(-1, -2);
        this.weightParams = new LinearLayout.LayoutParams(-2, -2);
        this.weightParams.weight = 1.0f;
    }

    /**
     * Rewrites the pipe-separated GIPHY_STORE_GIFTS preference without the entries that match
     * giftName. Entries are compared by their text from the first '.' onward. For giftName a1.gif
     * the type is .gif, so a stored a1.gif|b2.png|c3.gif becomes b2.png. If giftName has no '.',
     * every entry is kept. A missing or empty preference is left as it is.
     */
    public final void removeGift(String giftName) {
        PreferenceStore preferenceStore = SessionManager.getInstance().activity.appManager.preferences;
        SharedPreferences preferences = preferenceStore.prefs;
        String giphyGifts;
        if (preferences != null) {
            giphyGifts = preferences.getString("GIPHY_STORE_GIFTS", null);
        } else {
            giphyGifts = null;
        }
        if (!StringUtils.isEmpty(giphyGifts)) {
            String giftType = null;
            String[] items = giphyGifts.split("\\|");
            StringBuffer sb = new StringBuffer();
            if (giftName.indexOf(".") != -1) {
                giftType = giftName.substring(giftName.indexOf("."));
            }
            for (String val : items) {
                String possibleType = null;
                if (!(val == null || val.indexOf(".") == -1)) {
                    possibleType = val.substring(val.indexOf("."));
                }
                if (giftType == null || !giftType.equals(possibleType)) {
                    sb.append(val);
                    sb.append("|");
                }
            }
            String value = sb.toString();
            if (value.endsWith("|")) {
                value = value.substring(0, value.length() - 1);
            }
            // When nothing is kept, the key is removed with a synchronous commit rather than
            // stored as an empty string.
            if (StringUtils.isEmpty(value)) {
                SharedPreferences storedPreferences = preferenceStore.prefs;
                if (storedPreferences != null) {
                    SharedPreferences.Editor editor = storedPreferences.edit();
                    editor.remove("GIPHY_STORE_GIFTS");
                    editor.commit();
                }
            } else {
                SharedPreferences storedPreferences = preferenceStore.prefs;
                if (storedPreferences != null) {
                    Util.putStringAndApply(storedPreferences, "GIPHY_STORE_GIFTS", value);
                }
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            // Each page is a vertical LinearLayout (orientation 1) that holds the first row, gifts
            // 0-3, and the second row, gifts 4-7.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            LinearLayout viewPagerPage = new LinearLayout(this.context);
            viewPagerPage.setLayoutParams(params);
            viewPagerPage.setOrientation(1);
            LinearLayout firstRow = createPageRow(position, 1, container);
            LinearLayout secondRow = createPageRow(position, 2, container);
            viewPagerPage.addView(firstRow);
            secondRow.setPadding(0, this.padding, 0, 0);
            viewPagerPage.addView(secondRow);
            // The page view itself is returned as the page object. That is why isViewFromObject
            // compares by identity and destroyItem can remove it directly.
            container.addView(viewPagerPage);
            return viewPagerPage;
        } catch (Throwable th) {
            // Any error while building a page is reported, and null is returned instead of a page.
            CrashReporter.instance.report(th, true);
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public final LinearLayout createPageRow(int position, int numberOfRows, ViewGroup container) {
        LinearLayout row = new LinearLayout(this.context);
        if (this.giftsByPage != null) {
            List<GiftItem> gifts = this.giftsByPage.get(Integer.valueOf(position));
            row.setLayoutParams(this.matchParams);
            row.setOrientation(0);
            // Row 1 covers indices 0 to 3 and row 2 covers 4 to 7. A page with 6 gifts puts
            // indices 4 and 5 in row 2.
            int start = (numberOfRows - 1) * 4;
            int end = numberOfRows * 4;
            for (int i = start; i < end && i < gifts.size(); i++) {
                String key;
                String name;
                boolean addGift;
                GiftItem item = gifts.get(i);
                // A null entry ends the row at once, so any later gifts of that row are left out.
                if (item == null) {
                    return row;
                }
                if (item.custom) {
                    // The add tile can appear only in the first slot of the first row on page 0.
                    // addGiftView also requires the item to be custom.
                    addGift = numberOfRows == 1 && i == 0 && position == 0;
                    name = item.name;
                    key = item.image;
                } else {
                    // Takes the file name after the last '/'; files without a '.' are skipped.
                    String key2 = item.image.substring(item.image.lastIndexOf("/") + 1);
                    if (!key2.contains(".")) {
                        continue;
                    } else {
                        addGift = false;
                        name = item.name;
                        // Without a name, derive one from the file name after the first "_"
                        if (StringUtils.isEmpty(name) && key2.contains("_")) {
                            // For example, /g/12_rose_big.png gives the file name 12_rose_big.png.
                            // The text between the first '_' and the '.' is rose_big, which is cut
                            // at the next '_' to give rose.
                            name = key2.substring(key2.indexOf("_") + 1, key2.indexOf("."));
                            if (name.contains("_")) {
                                name = name.substring(0, name.indexOf("_"));
                            }
                        }
                        if (!StringUtils.hasText(name)) {
                            continue;
                        } else {
                            // Server gifts load from the server base URL plus /img and the stored
                            // image path.
                            key = AppUtils.getServerBaseUrl() + "/img" + item.image;
                        }
                    }
                }
                addGiftView(row, addGift, item, name, key);
            }
        }
        return row;
    }

    public final void addGiftView(LinearLayout row, boolean addGift, GiftItem item, String name, String key) {
        View viewPagerPageItem = this.inflater.inflate(R.layout.broadcast_gift_pager_item, (ViewGroup) null, false);
        GifImageView image = (GifImageView) viewPagerPageItem.findViewById(R.id.broadcast_gift_image);
        TextView coinLabel = (TextView) viewPagerPageItem.findViewById(R.id.broadcast_gift_coin_value);
        LinearLayout bottomLayout = (LinearLayout) viewPagerPageItem.findViewById(R.id.broadcast_gift_item_bottom_layout);
        addGift = item.custom && addGift;
        if (addGift) {
            image.setImageResource(R.drawable.icon_add_green);
            // 8 is View.GONE, so the add tile has no name area.
            bottomLayout.setVisibility(8);
        } else {
            // Lottie gifts get their preview from the overlay manager. All other gifts go through
            // the shared gif loader with the loadAsBitmap option.
            if (item.lottie) {
                LottieOverlayManager.instance.loadPreview(context, key, new GifImageCallback(this, image));
            } else {
                activity.appManager.requestHelper.gifLoader.loadGif(key, image, new ScaleTypeCallback(this, image), "loadAsBitmap");
            }
            coinLabel.setText(name);
            bottomLayout.setVisibility(0);
        }
        viewPagerPageItem.setLayoutParams(this.weightParams);
        // The click handler gets the final addGift flag, so only a custom first tile acts as the
        // add button.
        viewPagerPageItem.setOnClickListener(new GiftSendClickListener(this, addGift, item, key, name));
        // Only custom gifts can be long-pressed for deletion, and key is passed as the id to
        // remove.
        if (item.custom) {
            viewPagerPageItem.setOnLongClickListener(new GiftLongClickListener(this, key));
        }
        row.addView(viewPagerPageItem);
    }

    @Override
    public int getCount() {
        // A null or empty map gives no pages; otherwise there is one page per key.
        if (this.giftsByPage == null || this.giftsByPage.size() == 0) {
            return 0;
        }
        return this.giftsByPage.keySet().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
