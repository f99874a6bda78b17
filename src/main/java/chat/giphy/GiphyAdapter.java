/*
 * Shows a grid of Giphy media in a RecyclerView and turns a tap into either a paid gift or a chat
 * message. onBindViewHolder puts the media at a position into a GifViewHolder, and bindMedia loads
 * its image and installs the click handler. Whether a tap sends a gift or an inline image depends
 * on whether the host panel has a listener. Either way, the media is then moved to the front of a
 * recent list kept in the Reservoir cache. Item width starts at half the screen width and is
 * corrected once, to half the list's measured width, when the first holder is laid out.
 */
package chat.giphy;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import com.anupcowkur.reservoir.Reservoir;
import com.erra.dating.app.R;
import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import app.base.ui.BaseActivity;
import app.chat.photo.ChatInputController;
import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.broadcast.gifts.GiftPagerAdapter;
import app.broadcast.gifts.GiftRequestCallback;
import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.model.AppSettings;
import app.model.GiftItem;
import app.model.MediaList;
import app.support.CacheWriteNoOp;
import app.support.CrashReporter;
import app.support.PreferenceStore;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

public class GiphyAdapter
extends RecyclerView.Adapter {
    public MainActivity activity;
    public BaseActivity context;
    /**
     * Backing data; getItemCount treats null as an empty list.
     */
    public Media[] medias;
    public MediaType mediaType;
    public GiphyPanel host;
    /**
     * Pixel width given to each gif view; the constructor replaces the -1 default before any
     * holder is made.
     */
    public int itemWidth = -1;
    /**
     * Set by the first holder created, so that only that holder posts the measurement of the list
     * width.
     */
    public boolean widthMeasured = false;

    public GiphyAdapter(GiphyPanel giphyPanel, MediaType mediaType, MainActivity mainActivity, Media[] medias) {
        this.mediaType = mediaType;
        this.medias = medias;
        this.host = giphyPanel;
        this.context = ActivityStack.instance.getCurrentActivity();
        this.activity = mainActivity;
        // Starting guess of two columns across the screen, e.g. a 1080-pixel screen gives 540;
        // GifViewHolder later replaces it with half the RecyclerView's measured width.
        this.itemWidth = LayoutUtils.getScreenSize(this.context).x / 2;
        this.widthMeasured = false;
    }

    public final void bindMedia(final GifViewHolder holder) {
        try {
            Media media = holder.media;
            Image image;
            Image stillImage;
            // Prefers the small fixed-width rendition and its still frame, and falls back to the
            // regular fixed-width pair when the small one has no gif URL.
            if (!StringUtils.isEmpty(media.getImages().getFixedWidthSmall().getGifUrl())) {
                image = media.getImages().getFixedWidthSmall();
                stillImage = media.getImages().getFixedWidthSmallStill();
            } else {
                image = media.getImages().getFixedWidth();
                stillImage = media.getImages().getFixedWidthStill();
            }
            // Only the gif type goes through the two-step load; other types load the chosen
            // animated rendition directly, with no callback.
            if (MediaType.gif.equals(this.mediaType)) {
                Objects.requireNonNull(this.activity);
                final Image animatedImage = image;
                // The still frame is shown first; the animated gif replaces it once loaded.
                MainActivity.appManager.requestHelper.gifLoader.loadGif(stillImage.getGifUrl(), holder.gifView, new ImageLoader.DrawableCallback() {

                    @Override
                    public void onDrawableReady(Drawable drawable) {
                        try {
                            Objects.requireNonNull(GiphyAdapter.this.activity);
                            MainActivity.appManager.requestHelper.gifLoader.loadGif(animatedImage.getGifUrl(), holder.gifView, new ImageLoader.DrawableCallback() {

                                @Override
                                public void onDrawableReady(Drawable drawable) {
                                }
                            }, new String[0]);
                        }
                        catch (Exception exception) {
                            CrashReporter.instance.report(exception, true);
                        }
                    }
                }, "loadAsBitmap");
            } else {
                Objects.requireNonNull(this.activity);
                MainActivity.appManager.requestHelper.gifLoader.loadGif(image.getGifUrl(), holder.gifView, null, new String[0]);
            }
            // The click handler reads the media back from this tag.
            holder.itemView.setTag(media);
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Media tag = (Media) view.getTag();
                    GiphyPanel host = GiphyAdapter.this.host;
                    GiphyPanel.GiphyPanelListener listener = host.listener;
                    // A listener on the panel means the grid is used for gifts; without one, the
                    // tap posts the media into chat.
                    if (listener != null) {
                        // The gift flow always uses the regular fixed-width URL, while the chat
                        // branch prefers the small rendition.
                        String gifUrl = tag.getImages().getFixedWidth().getGifUrl();
                        // The gift flow requires the listener to be a GiftRequestCallback, through
                        // which it reaches the gift pager adapter.
                        GiftRequestCallback callback = (GiftRequestCallback) listener;
                        callback.pagerAdapter.removeGift(gifUrl);
                        Objects.requireNonNull(SessionManager.getInstance().activity);
                        PreferenceStore preferenceStore = MainActivity.appManager.preferences;
                        SharedPreferences preferences = preferenceStore.prefs;
                        String storedGifts;
                        if (preferences != null) {
                            storedGifts = preferences.getString("GIPHY_STORE_GIFTS", null);
                        } else {
                            storedGifts = null;
                        }
                        // Recently sent gifs are kept as a "|"-separated list, newest first.
                        String gifts;
                        if (!StringUtils.isEmpty(storedGifts)) {
                            gifts = Util.concatThree(gifUrl, "|", storedGifts);
                            // Caps the list by separator count: when prepending makes more than 70
                            // separators, the oldest entry after the last "|" is dropped. E.g. 70
                            // stored separators plus the new one gives 71, which is trimmed back
                            // to 70, so at most 71 URLs are kept.
                            if (StringUtils.countOccurrences(gifts, "|") > 70) {
                                gifts = gifts.substring(0, gifts.lastIndexOf("|"));
                            }
                        } else {
                            // With nothing stored yet, the list is just this URL with no
                            // separator.
                            gifts = gifUrl;
                        }
                        SharedPreferences storePreferences = preferenceStore.prefs;
                        if (storePreferences != null) {
                            Util.putStringAndApply(storePreferences, "GIPHY_STORE_GIFTS", gifts);
                        }
                        // The gift host is asked to reload its store gifts only after the
                        // preference has been written.
                        callback.pagerAdapter.host.loadStoreGifts(true);
                        Dialog dialog = callback.pagerAdapter.dialog;
                        if (dialog != null) {
                            dialog.hide();
                        }
                        GiftPagerAdapter pagerAdapter = callback.pagerAdapter;
                        // The keyboard is hidden only when the store has a search field to take a
                        // window token from.
                        if (pagerAdapter.store.searchEditText != null) {
                            ((InputMethodManager) pagerAdapter.context.getSystemService("input_method"))
                                    .hideSoftInputFromWindow(callback.pagerAdapter.store.searchEditText.getWindowToken(), 0);
                        }
                        GiftItem giftItem = new GiftItem();
                        giftItem.image = gifUrl;
                        giftItem.paid = true;
                        AppSettings settings = AppState.instance.settings;
                        // The gift is marked paid, and its id is the pageLimit setting parsed and
                        // turned back into a string; the same id is passed to showGiftPopup.
                        String giftId = giftItem.giftId = String.valueOf(settings.parseSetting(settings.pageLimit));
                        callback.pagerAdapter.host.showGiftPopup(giftItem, gifUrl, giftId, null);
                    } else {
                        ChatInputController chatInput = host.chatIntegration;
                        // The bottom panel is closed before the message is sent.
                        chatInput.toggleBottomPanel(false, null);
                        StringBuilder builder = new StringBuilder();
                        String gifUrl = tag.getImages().getFixedWidthSmall().getGifUrl();
                        int height = tag.getImages().getFixedWidthSmall().getHeight();
                        int width = tag.getImages().getFixedWidthSmall().getWidth();
                        // When the small URL is empty, the URL, height and width all switch
                        // together to the regular fixed-width rendition, so the sizes always match
                        // the URL sent.
                        if (StringUtils.isEmpty(gifUrl)) {
                            gifUrl = tag.getImages().getFixedWidth().getGifUrl();
                            height = tag.getImages().getFixedWidth().getHeight();
                            width = tag.getImages().getFixedWidth().getWidth();
                        }
                        // The body is an img tag carrying m-type, m-height, m-width and m-id; e.g.
                        // a 200x100 rendition gives m-height="100" m-width="200".
                        builder.append("<img m-type=\"giphy\" m-height=\"" + height + "\" m-width=\"" + width + "\" m-id=\"" + tag.getId() + "\" src=\"" + gifUrl + "\" />");
                        // Sent with type "E" to the chat input's profileId.
                        chatInput.createMessage(null, chatInput.profileId, builder.toString(), "E", null, 0);
                    }
                    // Both branches then record the tapped media in a recent list.
                    ReservoirCache cache = ReservoirCache.getInstance();
                    // Live broadcasts and other screens keep separate recent lists, keyed "L" and
                    // "C".
                    String mediaKey = ActivityStack.instance.getCurrentActivity() instanceof LiveVideoBroadcastActivity ? "L" : "C";
                    Objects.requireNonNull(cache);
                    try {
                        // Nothing is recorded when the cache cannot be initialized.
                        if (cache.ensureInitialized()) {
                            MediaList mediaList = cache.getGiphyMedia(mediaKey);
                            if (mediaList == null) {
                                mediaList = new MediaList();
                            }
                            if (mediaList.items == null) {
                                mediaList.items = new ArrayList<Media>();
                            }
                            // Move the chosen media to the front of the recent list.
                            if (mediaList.items.size() > 0) {
                                Iterator<Media> iterator = mediaList.items.iterator();
                                while (iterator.hasNext()) {
                                    Media item = iterator.next();
                                    // Every earlier entry with the same id is removed, so each id
                                    // appears at most once; entries with a null id are kept.
                                    if (item.getId() != null && item.getId().equals(tag.getId())) {
                                        iterator.remove();
                                    }
                                }
                            }
                            mediaList.items.add(0, tag);
                            // Only one entry is dropped after insertion, so a list that held 80
                            // grows to 81 and is trimmed back to 80.
                            if (mediaList.items.size() > 80) {
                                List<Media> items = mediaList.items;
                                items.remove(items.size() - 1);
                            }
                            if (cache.ensureInitialized()) {
                                // Written asynchronously under "giphymedia_C" or "giphymedia_L",
                                // matching the key it was read from.
                                Reservoir.putAsync("giphymedia_" + mediaKey, mediaList, new CacheWriteNoOp(cache));
                            }
                        }
                    }
                    catch (Exception exception) {
                        // Cache errors are reported, not rethrown, so they do not undo the gift or
                        // message already sent.
                        CrashReporter.instance.report(exception, true);
                    }
                }
            });
        }
        catch (Exception exception) {
            // Any failure while binding, such as a missing rendition, is reported and leaves the
            // view without an image or click handler.
            CrashReporter.instance.report(exception, true);
        }
    }

    @Override
    public int getItemCount() {
        Media[] medias = this.medias;
        if (medias != null) {
            return medias.length;
        }
        return 0;
    }

    @Override
    public long getItemId(int n) {
        // Ids are positions, so they stay stable only while the array is unchanged.
        return n;
    }

    @Override
    public int getItemViewType(int n) {
        // Each position is its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return n;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int n) {
        try {
            GifViewHolder gifViewHolder = (GifViewHolder) viewHolder;
            Media[] medias = this.medias;
            // A position past the array, or a null array, leaves media null; bindMedia then
            // reports the exception this raises.
            gifViewHolder.media = medias != null && n < medias.length ? medias[n] : null;
            this.bindMedia(gifViewHolder);
            return;
        }
        catch (Exception exception) {
            CrashReporter.instance.report(exception, true);
            return;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
        return new GifViewHolder(LayoutInflater.from(this.context).inflate(R.layout.chat_giphy_grid_item, viewGroup, false));
    }

    public class GifViewHolder
    extends RecyclerView.ViewHolder {
        public Media media;
        public GifImageView gifView;

        public GifViewHolder(final View view) {
            super(view);
            this.gifView = (GifImageView)view.findViewById(R.id.chat_giphy_gif);
            // New holders take the current itemWidth, which is the screen estimate until the first
            // measurement has run.
            this.gifView.getLayoutParams().width = GiphyAdapter.this.itemWidth;
            this.gifView.setImageDrawable(null);
            // The flag is never reset, so the measurement runs once per adapter.
            if (!GiphyAdapter.this.widthMeasured) {
                GiphyAdapter.this.widthMeasured = true;
                // Once laid out, size items to half of the list's measured width.
                view.post(new Runnable(){

                    @Override
                    public void run() {
                        try {
                            // Skipped when the view has no parent by the time the post runs;
                            // otherwise the parent is cast to RecyclerView. Only this holder's
                            // view is resized here, and holders created later read the updated
                            // itemWidth.
                            if (view.getParent() != null) {
                                GiphyAdapter.this.itemWidth = ((RecyclerView)view.getParent()).getMeasuredWidth() / 2;
                                ViewGroup.LayoutParams layoutParams = GifViewHolder.this.gifView.getLayoutParams();
                                layoutParams.width = GiphyAdapter.this.itemWidth;
                                GifViewHolder.this.gifView.setLayoutParams(layoutParams);
                            }
                            return;
                        }
                        catch (Exception exception) {
                            CrashReporter.instance.report(exception, true);
                            return;
                        }
                    }
                });
                return;
            }
        }

    }

}
