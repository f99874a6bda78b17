/*
 * Builds and drives the gift picker shown inside a live broadcast or a chat, chosen by the host
 * activity's type. loadGiftView gets the standard and joined gift groups from StickerStore, then
 * setupGiftViews attaches the view, binds the tabs once and splits gifts into page maps of eight;
 * showTab swaps one of four pagers in and rebuilds the page dots, and pageListener moves to a
 * neighbouring tab when a drag rests on an edge page. showGiftPopup opens a confirmation dialog
 * whose send button goes to sendBamGift for audio gifts or sendExtrasGift otherwise. Fields such
 * as currentTab, pageCount and popupShowing carry state between these calls.
 */
package app.broadcast.gifts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.TopUpCoinsActivity;
import com.mobile.eris.custom.CustomViewPager;
import com.mobile.eris.profile.UpdateUserFragment;

import app.api.mapper.AppState;
import app.api.mapper.CoinDialogs;
import app.api.mapper.LottieOverlayManager;
import app.api.mapper.PopupAdManager;
import app.base.ui.BaseActivity;
import app.broadcast.ui.BroadcastEffects;
import app.broadcast.ui.BroadcastEventHandler;
import app.broadcast.ui.BroadcastScreen;
import app.chat.photo.ChatInputController;
import app.chat.photo.StickerStore;
import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.media.MediaMessageView;
import app.network.RequestHelper;
import app.model.AppSettings;
import app.model.ChatItem;
import app.model.GiftItem;
import app.model.User;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.DesCipher;
import app.support.PreferenceStore;
import app.support.StringUtils;
import app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

// Controls the gift panel display and interaction with StickerStore and pagination
public class GiftPanel {

    /**
     * Host activity, also used for resources, inflaters and dialogs; its runtime type decides in
     * the constructor which of liveHost and chatHost is set.
     */
    public BaseActivity activity;
    /**
     * Passed as the first argument of sendStatusRequest when a gift is sent to a live stream.
     */
    public Long userId;
    /**
     * Filled lazily in sendExtrasGift from the live screen's apiClient, or with a new
     * BroadcastEventHandler when that is missing, and then reused for later gifts.
     */
    public BroadcastEventHandler messageSender;

    /**
     * At most one of liveHost and chatHost is non-null; when the activity is neither host type,
     * both stay null and the host-specific branches below are skipped.
     */
    public LiveGiftTarget liveHost;        // Set when hosted by LiveVideoBroadcastActivity
    public ChatGiftTarget chatHost;        // Set when hosted by ChatActivity

    /**
     * Cached by getGiftStore; used to play gift sounds, show chat gifts and release players when a
     * popup closes.
     */
    public BroadcastEffects giftStore;
    /**
     * Replaced on each showGiftPopup that reaches dialog creation; the send path and close dismiss
     * it.
     */
    public Dialog dialog; // Gift confirmation popup
    /**
     * Inflated once in loadGiftView and then reused; setupGiftViews, updateCoinDisplay and showTab
     * all look up children in it, so it must be set before they run.
     */
    public View giftView = null;
    /**
     * Tab headers bound once in setupGiftViews; showTab highlights the chosen one with
     * oldLaceColor and makes the others transparent.
     */
    public View standardTab; public View faceTab; public View storeTab; public View jsonTab;
    /**
     * One adapter shared by all four pagers; showTab swaps its giftsByPage map and moves it to the
     * visible pager.
     */
    public GiftPagerAdapter adapter;
    // Number of gifts counted against the free gift limit of the current stream
    public int freeGiftsSent = 0;

    /**
     * Whichever of the four pagers showTab last made visible; pageListener reads its current item.
     */
    public CustomViewPager viewPager;
    public LinearLayout indicatorLayout;
    /**
     * Page count of the current tab's map, set by showTab; pageListener's edge checks and the size
     * of indicatorDots both depend on it.
     */
    public int pageCount;
    /**
     * One dot per page, rebuilt by showTab; onPageSelected indexes it by page position.
     */
    public ImageView[] indicatorDots;
    /**
     * Each page map is keyed 0 to n-1 with up to eight gifts per page, as built by paginateGifts.
     */
    public Map<Integer, List<GiftItem>> jsonGifts = null;
    public Map<Integer, List<GiftItem>> standardGifts = null;
    public Map<Integer, List<GiftItem>> storeGifts = null;
    public Map<Integer, List<GiftItem>> faceGifts = null;
    public List<GiftItem> allGifts = null;   // every gift of the three groups, for the roulette
    /**
     * STANDARD, STORE, FACE or JSON once set; it stays null until the first setupGiftViews, which
     * uses the null to pick the standard tab only on first setup.
     */
    public String currentTab = null;
    public List<GiftItem> extraGifts = null;
    public TextView coinAmountView;
    public TextView freeCoinsView;
    /**
     * Stops showGiftPopup from opening a second popup; cleared in the dialog's dismiss listener.
     */
    public boolean popupShowing;
    /**
     * Set when the popup closes through the send button, so the dismiss listener leaves the host's
     * info layout hidden instead of making it visible again.
     */
    public boolean userDismissed;
    /**
     * Pixel size of the last resized GIF preview; sendExtrasGift writes these into the markup of
     * giphy chat messages.
     */
    public int previewWidth;
    public int previewHeight;
    // Set once the pager rests on its first or last page
    public boolean pageSettling = false;
    // Set while the user drags the pager; its relayouts also report resting edge positions
    public boolean dragging = false;
    /**
     * Set once setupGiftViews has bound the tab views and their listeners.
     */
    public boolean initialized = false;

    /**
     * Run after a gift popup is dismissed, or at the end of close.
     */
    public interface DismissCallback {
        void onFinished();
    }

    /**
     * showTab removes this listener and re-adds it on every tab change, so it only reports on the
     * visible pager.
     */
    public final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Scrolling past the first or last page switches to the neighbouring tab
            if (pageSettling) {
                if ("STANDARD".equals(currentTab)) {
                    // With four standard pages, an armed callback resting on index 3 with zero
                    // offset opens the store tab. The forward chain is STANDARD, STORE, FACE (live
                    // only), JSON, then back to STANDARD; chats go from STORE straight to JSON.
                    if (position == pageCount - 1 && positionOffset == 0 && positionOffsetPixels == 0) {
                        loadStoreGifts(true);
                    }
                } else if ("STORE".equals(currentTab)) {
                    if (position == 0 && positionOffset == 0 && positionOffsetPixels == 0) {
                        // showTab resets the pager to page 0, so the jump to the last page must
                        // follow it to land on the edge next to the tab just left.
                        showTab("STANDARD");
                        viewPager.setCurrentItem(pageCount - 1);
                    } else if (position == pageCount - 1 && positionOffset == 0 && positionOffsetPixels == 0) {
                        if (liveHost != null) {
                            // The face pages are rebuilt from the fixed sticker list on every
                            // switch to this tab.
                            loadFaceGifts(true);
                        }
                        else if (chatHost != null) {
                            showTab("JSON");
                        }
                    }
                } else if ("FACE".equals(currentTab)) {
                    if (position == 0 && positionOffset == 0 && positionOffsetPixels == 0) {
                        // loadStoreGifts calls showTab itself, so pageCount already holds the
                        // store page count when the last page is chosen.
                        loadStoreGifts(true);
                        viewPager.setCurrentItem(pageCount - 1);
                    } else if (position == pageCount - 1 && positionOffset == 0 && positionOffsetPixels == 0) {
                        showTab("JSON");
                    }
                } else if ("JSON".equals(currentTab)) {
                    // Going back from JSON opens FACE in a live stream and STORE in a chat,
                    // matching the forward chain.
                    if (position == 0 && positionOffset == 0 && positionOffsetPixels == 0) {
                        if (liveHost != null) {
                            loadFaceGifts(true);
                        }
                        else if (chatHost != null) {
                            loadStoreGifts(true);
                        }
                        viewPager.setCurrentItem(pageCount - 1);
                    } else if (position == pageCount - 1 && positionOffset == 0 && positionOffsetPixels == 0) {
                        showTab("STANDARD");
                    }
                }
                // Disarmed after each armed callback, so another edge switch needs a fresh arming
                // callback first.
                pageSettling = false;
            } else {
                // Arms only while the user drags and the pager rests with zero offset on its first
                // or last page. Any mid-swipe callback disarms it.
                pageSettling = dragging && ((viewPager.getCurrentItem() == 0 || viewPager.getCurrentItem() == pageCount - 1) && positionOffset == 0 && positionOffsetPixels == 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Change the current position indicator
            for (int i = 0; i < pageCount; i++) {
                // All dots are reset before one is highlighted; this needs indicatorDots to have
                // pageCount entries, which showTab keeps in step.
                indicatorDots[i].setImageDrawable(activity.getResources().getDrawable(R.drawable.noneselecteditem_dot));
            }
            indicatorDots[position].setImageDrawable(activity.getResources().getDrawable(R.drawable.selecteditem_dot));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Any state other than dragging, such as idle or settling, clears dragging and drops
            // an armed edge switch.
            dragging = state == ViewPager.SCROLL_STATE_DRAGGING;
            pageSettling = pageSettling && dragging;
        }
    };

    /**
     * Wraps the live broadcast activity; its getters return null when the activity or its screen
     * is missing.
     */
    public class LiveGiftTarget {
        public LiveVideoBroadcastActivity liveActivity;
        public LiveGiftTarget(BaseActivity activity) {
            if (activity instanceof LiveVideoBroadcastActivity) {
                liveActivity = (LiveVideoBroadcastActivity) activity;
            }
        }
        /**
         * The stream id is the room id of the screen's current user; it also keys the per-stream
         * free gift counter, where a null id becomes the text null in the key by string
         * concatenation.
         */
        public Long getStreamId() {
            if (liveActivity != null && liveActivity.screen != null && liveActivity.screen.currentUser != null) {
                return liveActivity.screen.currentUser.roomId;
            }
            return null;
        }
        /**
         * Creates the screen's media view on first use and stores it on the screen, so every later
         * call shares that one instance.
         */
        public MediaMessageView getStreamController() {
            if (liveActivity != null && liveActivity.screen != null) {
                if (liveActivity.screen.mediaView == null) {
                    liveActivity.screen.mediaView = new MediaMessageView();
                }
                return liveActivity.screen.mediaView;
            }
            return null;
        }
    }

    /**
     * Wraps the chat activity; chatActivity stays null when the activity is of another type.
     */
    public class ChatGiftTarget {
        public ChatActivity chatActivity;
        public ChatGiftTarget(BaseActivity activity) {
            if (activity instanceof ChatActivity) {
                chatActivity = (ChatActivity) activity;
            }
        }
        /**
         * Copies profile fields into a ChatItem one by one (token into name, accountId into
         * replyId, sex into avatar, status into kind, age as text into url) and hands it, with the
         * sticker and coin amount, to the gift store for display.
         */
        public void sendGiftToChat(User profile, String stickerUrl, Integer coinAmount) {
            ChatItem chatItem = new ChatItem();
            chatItem.userId = profile.userId;
            chatItem.name = profile.token;
            chatItem.replyId = profile.accountId;
            chatItem.avatar = profile.sex;
            chatItem.kind = profile.status;
            chatItem.url = String.valueOf(profile.age);
            getGiftStore().showGift(chatItem, stickerUrl, coinAmount);
        }
    }

    /**
     * Only LiveVideoBroadcastActivity and ChatActivity set a host; any other activity leaves both
     * null.
     */
    public GiftPanel(BaseActivity activity, Long userId) {
        this.userId = userId;
        this.liveHost = null;
        this.chatHost = null;
        this.activity = activity;
        if (activity instanceof LiveVideoBroadcastActivity) {
            this.liveHost = new LiveGiftTarget(activity);
        }
        else if (activity instanceof ChatActivity) {
            this.chatHost = new ChatGiftTarget(activity);
        }
    }

    /**
     * Builds a face gift whose image is the given file name under /stickers/grpg/, priced by
     * parseSetting on the maxLimitValue setting.
     */
    public final GiftItem buildStickerGift(String giftUrl) {
        GiftItem gift = new GiftItem();
        gift.face = true;
        gift.image = Util.concatTwo("/stickers/grpg/", giftUrl);
        gift.price = String.valueOf(AppState.getInstance().settings.parseSetting(AppState.getInstance().settings.maxLimitValue));
        return gift;
    }

    /**
     * In a live stream, hides the normal gift container of the popup view, shows the audio row
     * with its duration in seconds, and attaches a listener that toggles playback; in a chat the
     * view is left unchanged.
     */
    public final void bindAudioGift(GiftItem item, View view) {
        if (liveHost != null) {
            view.findViewById(R.id.broadcast_gift_container).setVisibility(View.GONE);
            View audioContainer = view.findViewById(R.id.broadcast_audio_message_container);
            ImageView playButton = (ImageView) view.findViewById(R.id.broadcast_audio_message_play);
            audioContainer.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.broadcast_audio_message_duration)).setText(item.duration + "s");
            audioContainer.setOnClickListener(new AudioMessageClickListener(this, audioContainer, playButton, item));
        }
    }

    /**
     * Requests whichever of the two gift groups StickerStore does not yet hold, then calls
     * setupGiftViews once both are present; when both are missing the joined-groups request starts
     * inside the gift-groups callback. Exceptions are reported rather than thrown.
     */
    public void loadGiftView() {
        try {
            if (giftView == null) {
                giftView = activity.getLayoutInflater().inflate(R.layout.broadcast_gift_view, null);
            }

            GiftItem[] standardGifts = StickerStore.getInstance().getStandardGifts();
            GiftItem[] storeGifts = StickerStore.getInstance().getGifts();
            // Both groups already held: the view is set up at once with no request.
            if (standardGifts != null && storeGifts != null) {
                setupGiftViews(standardGifts, storeGifts);
            } else if (standardGifts == null && storeGifts == null) {
                StickerStore.getInstance().requestGiftGroups(new StickerStore.Callback() {
                    @Override
                    public void onLoaded(GiftItem[] loadedStandardGifts) {
                        StickerStore.getInstance().requestJoinedGroups(new StickerStore.Callback() {
                            @Override
                            public void onLoaded(GiftItem[] giftItems) {
                                setupGiftViews(loadedStandardGifts, giftItems);
                            }
                        });
                    }
                });
            } else if (standardGifts == null && storeGifts != null) {
                StickerStore.getInstance().requestGiftGroups(new StickerStore.Callback() {
                    @Override
                    public void onLoaded(GiftItem[] giftItems) {
                        setupGiftViews(giftItems, storeGifts);
                    }
                });
            } else if (standardGifts != null && storeGifts == null) {
                StickerStore.getInstance().requestJoinedGroups(new StickerStore.Callback() {
                    @Override
                    public void onLoaded(GiftItem[] giftItems) {
                        setupGiftViews(standardGifts, giftItems);
                    }
                });
            }
        } catch (Exception e) {
            CrashReporter.getInstance().report(e, true);
        }
    }

    /**
     * Whether a free gift can still be sent in the current stream, following the settings
     * that limit the amount of free gifts per stream
     */
    public final boolean isFreeGiftAvailable(Integer giftCoinCount) {
        // Reads this stream's counter from preferences into freeGiftsSent, or 0 when absent;
        // showGiftPopup later uses that field for its remaining-count text.
        if (liveHost != null) {
            String key = "STREAM_FREE_GIFT_COUNT_PREFIX_" + liveHost.getStreamId();
            String freeGiftCountValue = MainActivity.appManager.preferences.get(key);
            if (!StringUtils.isEmpty(freeGiftCountValue)) {
                freeGiftsSent = Integer.parseInt(freeGiftCountValue);
            }
            else {
                freeGiftsSent = 0;
            }
            // Example: with timeoutSec 50 and delaySec 3, a 40-coin gift after two free sends is
            // free (40 <= 50 and 2 < 3); once the counter reaches 3 the gift is charged. A null
            // timeoutSec removes the price cap, a null delaySec makes every gift paid.
            boolean isPremiumGiftFree = AppState.getInstance().settings.timeoutSec == null || giftCoinCount <= AppState.getInstance().settings.timeoutSec;
            return isPremiumGiftFree && AppState.getInstance().settings.delaySec != null && freeGiftsSent < AppState.getInstance().settings.delaySec;
        }
        // Chats have no free gifts.
        return false;
    }

    // Splits the gifts into pages of eight
    public final Map<Integer, List<GiftItem>> paginateGifts(GiftItem[] gifts) {
        // Example: 19 gifts give page 0 and page 1 with eight each and page 2 with three; null or
        // empty input gives an empty map, which shows as zero pages. The local pageCount hides the
        // field of the same name, which is left untouched.
        Map<Integer, List<GiftItem>> pages = new HashMap<Integer, List<GiftItem>>();
        int pageCount = 0;
        int giftCount = 0;
        if (gifts != null && gifts.length > 0) {
            for (GiftItem g : gifts) {
                if (giftCount % 8 == 0) {
                    pages.put(pageCount, new ArrayList<GiftItem>());
                    pageCount++;
                }
                pages.get(pageCount - 1).add(g);
                giftCount++;
            }
        }
        return pages;
    }

    /**
     * Sixteen fixed face stickers, so the face tab always has two pages of eight.
     */
    public void loadFaceGifts(boolean switchTab) {
        GiftItem[] faceGifts = {
            buildStickerGift("1_1_facekisslips.gif"), buildStickerGift("2_1_facehammerhead.gif"),
            buildStickerGift("14_1_facefunnyeyes.gif"), buildStickerGift("10_1_faceheartsshape.gif"),
            buildStickerGift("4_1_facekisscheeks.gif"), buildStickerGift("13_1_facemoneyhead.gif"),
            buildStickerGift("7_1_facehearteyes.gif"), buildStickerGift("8_1_faceflowershead.gif"),
            buildStickerGift("9_1_faceheartsrain.gif"), buildStickerGift("5_1_facepuncheyes.gif"),
            buildStickerGift("6_1_facepinchnose.gif"), buildStickerGift("11_1_faceheartsorbit.gif"),
            buildStickerGift("12_1_facelongtongue.gif"), buildStickerGift("3_1_faceslapcheeks.gif"),
            buildStickerGift("15_1_facenecklace.gif"), buildStickerGift("16_1_facemakeup.gif")
        };
        this.faceGifts = paginateGifts(faceGifts);
        if (switchTab) {
            showTab("FACE");
        }
    }

    /**
     * Reads a pipe-separated list of image URLs from shared preferences; when it is missing or
     * empty, the built-in list below is used and saved back so later calls read it from
     * preferences.
     */
    public void loadStoreGifts(boolean switchTab) {
        PreferenceStore prefs = MainActivity.appManager.preferences;
        SharedPreferences sharedPrefs = prefs.prefs;
        String urls = null;
        if (sharedPrefs != null) {
            urls = sharedPrefs.getString("GIPHY_STORE_GIFTS", null);
        }
        if (StringUtils.isEmpty(urls)) {
            urls = "https://media0.giphy.com/media/l1HFYV09ZLDZwO1b7T/200w.gif|" +
                    "https://media2.giphy.com/media/l1BgT4M5bQq84JhXq/200w.gif|https://media0.giphy.com/media/7E2CD5Fx7OKCaSCGkT/200w.gif|" +
                    "https://media2.giphy.com/media/xUPGcgvoipFxRtpMl2/200w.gif|https://media2.giphy.com/media/X9G9ZKWo7N2G1z127y/200w.gif|" +
                    "https://media3.giphy.com/media/5q2dpT172KqVjMCCZ4/200w.gif|https://media1.giphy.com/media/26xBuIHicttQ1U91e/200w.gif|" +
                    "https://media2.giphy.com/media/3ohzdOFMQHd15lOOdO/200w.gif|https://media1.giphy.com/media/xT0Gqy7anzYIGRwKpG/200w.gif|" +
                    "https://media3.giphy.com/media/jSPiV5MJIFRQ4V2YU0/200w.gif|https://media1.giphy.com/media/1xObMfsqR5PhzNnY61/200w.gif|" +
                    "https://media2.giphy.com/media/8rEUdhFjcH6AJNkBCG/200w.gif|https://media1.giphy.com/media/l1J9ux9VAWe6FMPmg/200w.gif|" +
                    "https://media0.giphy.com/media/l3vRhV6Tg2nIFpECA/200w.gif|https://media2.giphy.com/media/THrYHnFwR5b45nlpUS/200w.gif|" +
                    "https://media2.giphy.com/media/AhS2bXe7uE3qcqugt9/200w.gif|https://media1.giphy.com/media/l0IymSDP57po9hc8o/200w.gif|" +
                    "https://media0.giphy.com/media/xUPGcHTMTMQMaoPHry/200w.gif|https://media2.giphy.com/media/L4H4y2M6ryFOa5Fbri/200w.gif|" +
                    "https://media1.giphy.com/media/9xjPYG7Djg81yei67L/200w.gif|https://media2.giphy.com/media/3zglsOuPE5u7WbgqHV/200w.gif|" +
                    "https://media0.giphy.com/media/3o752n7afVPrhCHUcg/200w.gif|https://media2.giphy.com/media/3V2N2ZiF8sRfa/200w.gif|" +
                    "https://media1.giphy.com/media/3og0IwLqC23vBu9kLm/200w.gif|https://media1.giphy.com/media/n0lnosk5JX8Dm/200w.gif|" +
                    "https://media2.giphy.com/media/jO2IHm9rCjuSyEOiyf/200w.gif|https://media0.giphy.com/media/3o7aDe7KmC2rZA20Mg/200w.gif|" +
                    "https://media2.giphy.com/media/dw4RwNBfqYhNNFQsKh/200w.gif|https://media2.giphy.com/media/1yiOrnRCCsTEwCoMw9/200w.gif|" +
                    "https://media1.giphy.com/media/3tFeUNyqVTKr3lWKDZ/200w.gif|https://media2.giphy.com/media/PPA6WYcbMMNX425boY/200w.gif|" +
                    "https://media2.giphy.com/media/1zlCNH9Vyc271QuzMh/200w.gif|https://media3.giphy.com/media/3ov9jCNV5rD8mCjsNG/200w.gif|" +
                    "https://media0.giphy.com/media/l0IyaxKjZqenpMIQ8/200w.gif|https://media2.giphy.com/media/3wB3QcqXDMt20/200w.gif|" +
                    "https://media0.giphy.com/media/65ODCwM00NVmEyLsX3/200w.gif|https://media3.giphy.com/media/FMJIaIm1CWbss/200w.gif|" +
                    "https://media2.giphy.com/media/dK0tjRx03fhlK/200w.gif|https://media1.giphy.com/media/xThtae4qPrHpDK5mta/200w.gif|" +
                    "https://media0.giphy.com/media/l1J9QSZBcp9YqNtC0/200w.gif|https://media1.giphy.com/media/xULW8ow0a1eZjl6taw/200w.gif|" +
                    "https://media1.giphy.com/media/l0IynMFPmZKjgei2c/200w.gif|https://media2.giphy.com/media/1gdztl9gWkRqKhGgKx/200w.gif|" +
                    "https://media3.giphy.com/media/3ohze3K1ZJ35yFDgsw/200w.gif|https://media3.giphy.com/media/3oKIPu8QCfgXYS7I3K/200w.gif|" +
                    "https://media0.giphy.com/media/PRnJd9y9M4tRZgA7cW/200w.gif|https://media3.giphy.com/media/8TCWcOcocBO3UuxuDt/200w.gif|" +
                    "https://media3.giphy.com/media/oabMc4R2hZmz6/200w.gif|https://media2.giphy.com/media/duLAn9C6q5UJyXw2TF/200w.gif|" +
                    "https://media2.giphy.com/media/5th7gvNFk2gfQc5fmo/200w.gif|https://media1.giphy.com/media/dADVOzQ6vrQCFQkTQq/200w.gif|" +
                    "https://media2.giphy.com/media/l0IyfURyJDqZrXIFG/200w.gif|https://media1.giphy.com/media/1fccezsvR0ppyAufzs/200w.gif|" +
                    "https://media1.giphy.com/media/l3q2XyZgnd2qzwx6o/200w.gif|https://media3.giphy.com/media/ZE5XiHMFj9ZKLxUVqw/200w.gif";
            SharedPreferences storePrefs = prefs.prefs;
            if (storePrefs != null) {
                Util.putStringAndApply(storePrefs, "GIPHY_STORE_GIFTS", urls);
            }
        }
        // Index 0 is reserved for a placeholder, so N URLs give an array of N + 1 and the first
        // page holds the placeholder plus seven gifts.
        int STORE_IDENTIFIER = 1;
        if (!StringUtils.isEmpty(urls)) {
            String[] items = urls.split("\\|");
            GiftItem[] storeGifts = new GiftItem[items.length + STORE_IDENTIFIER];
            int pos = STORE_IDENTIFIER;
            for (String item : items) {
                GiftItem gift = new GiftItem();
                gift.image = item;
                // Every store gift gets the same price, parsed from the pageLimit setting.
                gift.price = String.valueOf(AppState.getInstance().settings.parseSetting(AppState.getInstance().settings.pageLimit));
                gift.custom = true;
                storeGifts[pos++] = gift;
            }
            // First entry is a placeholder item
            GiftItem emptyGift = new GiftItem();
            emptyGift.custom = true;
            storeGifts[0] = emptyGift;
            // When the list is empty the previous storeGifts map is kept; showTab replaces a null
            // map with an empty one.
            this.storeGifts = paginateGifts(storeGifts);
        }
        if (switchTab) {
            showTab("STORE");
        }
    }

    /**
     * Attaches the gift view to the host and builds the gift pages
     */
    public void setupGiftViews(GiftItem[] standardGifts, GiftItem[] storeGifts) {
        if (chatHost != null) {
            View view = giftView;
            // In a chat the gift view replaces whatever the info layout held, and stays invisible
            // until ShowViewRunnable runs after the layout pass.
            RelativeLayout infoChatView = (RelativeLayout) chatHost.chatActivity.findViewById(R.id.servicegifts_info_layout);
            infoChatView.removeAllViews();
            infoChatView.setVisibility(View.INVISIBLE);
            infoChatView.addView(view);
            infoChatView.setBackgroundColor(chatHost.chatActivity.getResources().getColor(R.color.oil));
            // Show the panel after the layout pass
            infoChatView.post(new ShowViewRunnable(chatHost, infoChatView));
        }
        else if (liveHost != null) {
            // In a live stream the view is tagged and handed to the screen's showInfoView; nothing
            // is attached when the live screen is missing.
            giftView.setTag("gift");
            LiveVideoBroadcastActivity liveActivity = liveHost.liveActivity;
            if (liveActivity != null && liveActivity.screen != null) {
                liveActivity.screen.showInfoView(giftView, R.color.black_transparent_level4, 16);
            }
        }

        // Bind the tab views once
        if (this.standardGifts == null || !initialized) {
            standardTab = giftView.findViewById(R.id.broadcast_gift_standard);
            faceTab = giftView.findViewById(R.id.broadcast_gift_face);
            storeTab = giftView.findViewById(R.id.broadcast_gift_store);
            jsonTab = giftView.findViewById(R.id.broadcast_gift_json);
            View springTab = giftView.findViewById(R.id.broadcast_gift_roulette);
            if (chatHost != null) {
                // Chats hide the face and roulette tabs; the pageListener chain also skips FACE
                // when there is no live host.
                faceTab.setVisibility(View.GONE);
                springTab.setVisibility(View.GONE);
            }
            viewPager = (CustomViewPager) giftView.findViewById(R.id.broadcast_gift_view_pager_standard);
            indicatorLayout = (LinearLayout) giftView.findViewById(R.id.viewPagerIndicator);
            coinAmountView = (TextView) giftView.findViewById(R.id.broadcast_gift_coin_amount);
            giftView.findViewById(R.id.broadcast_gift_topupcoins).setOnClickListener(new TopUpClickListener(this));
            giftView.findViewById(R.id.broadcast_gift_coin_amount_wrapper).setOnClickListener(new InfoClickListener(this));
            // Created with no gifts; showTab fills its giftsByPage before attaching it to a pager.
            adapter = new GiftPagerAdapter(this, activity, null);
            updateCoinDisplay();

            // Changes according to user options to visualize the sticker and store tabs
            standardTab.setOnClickListener(new StandardOptionClickListener(this));
            faceTab.setOnClickListener(new EnableClickListener(this));
            storeTab.setOnClickListener(new ShowClickListener(this));
            jsonTab.setOnClickListener(new JsonOptionClickListener(this));
            springTab.setOnClickListener(new BroadcastStartClickListener(this));

            initialized = true;

            // Later calls keep these first standard pages even when different gifts are passed in.
            this.standardGifts = paginateGifts(standardGifts);
        }
        // This is calculated only once
        if (jsonGifts == null) {
            jsonGifts = paginateGifts(storeGifts);
            // Marks every joined gift as json, which showGiftPopup uses to show it as an animation
            // instead of an image; the same objects sit in the page lists built just above.
            for (GiftItem g : storeGifts) {
                g.json = true;
            }
        }
        // Only the first setup opens the standard tab; later calls keep the tab the user was on.
        if (currentTab == null) {
            currentTab = "STANDARD";
            showTab("STANDARD");
        }
        updateCoinDisplay();
    }

    /**
     * Shows the paid balance and, when a rewarded free coin amount is stored, the free coins too;
     * that stored amount must parse as an integer or parseInt throws.
     */
    public final void updateCoinDisplay() {
        freeCoinsView = (TextView) giftView.findViewById(R.id.broadcast_gift_free_coins);
        coinAmountView.setText(StringUtils.getString(R.string.account_amount_coins, UpdateUserFragment.getInstance().getFormattedCoinAmount()));
        String sTemp = PopupAdManager.instance.getRewardedCoinAmount();
        if (!StringUtils.isEmpty(sTemp)) {
            Integer iFreeCoins = Integer.parseInt(sTemp);
            freeCoinsView.setText(StringUtils.getString(R.string.broadcast_free_coins, UpdateUserFragment.getInstance().getFormattedFreeCoins(iFreeCoins)));
            freeCoinsView.setVisibility(View.VISIBLE);
        }
        else {
            freeCoinsView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether the rewarded free coins cover the amount and optionally deducts it
     * @return whether the free coins are enough
     */
    public final boolean consumeFreeCoins(Integer coinCount, boolean decrease) {
        String sTemp = PopupAdManager.instance.getRewardedCoinAmount();
        if (!StringUtils.isEmpty(sTemp)) {
            Integer freeCoins = Integer.parseInt(sTemp);
            if (freeCoins >= coinCount) {
                Integer freeCoinsAfter = freeCoins - coinCount;
                if (decrease) {
                    if (freeCoinsAfter == 0) {
                        PreferenceStore pref = MainActivity.appManager.preferences;
                        SharedPreferences prefs = pref.prefs;
                        if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("REWARDED_COIN_AMOUNT");
                            // commit writes synchronously, while the other branch uses apply,
                            // which writes in the background.
                            editor.commit();
                        }
                    } else {
                        String freeCoinsTxt = String.valueOf(freeCoinsAfter);
                        try {
                            PreferenceStore pref = MainActivity.appManager.preferences;
                            freeCoinsTxt = DesCipher.encrypt(freeCoinsTxt, app.config.AppSettings.tag);
                            SharedPreferences prefs = pref.prefs;
                            if (prefs != null) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("REWARDED_COIN_AMOUNT", freeCoinsTxt);
                                editor.apply();
                            }
                        } catch (Exception e) {
                            CrashReporter.getInstance().report(e, false);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the confirmation popup for the selected gift
     */
    public void showGiftPopup(final GiftItem selectedGiftItem, final String giftUrl, final String giftCoinCount, final DismissCallback dismissCallback) {
        try {
            // A call while a popup is open returns at once; popupShowing is cleared only in the
            // dismiss listener.
            if (popupShowing) {
                return;
            }
            popupShowing = true;
            userDismissed = false;
            // BAM type marks an audio gift: it gets the audio row, hides the free coin line and is
            // sent through sendBamGift.
            final boolean isBam = "BAM".equals(selectedGiftItem.type);
            // Computed once when the popup opens and reused by the send button; giftCoinCount must
            // be numeric text, since a parse failure lands in the Throwable handler and no popup
            // appears.
            final boolean isFreeGift = isFreeGiftAvailable(Integer.parseInt(giftCoinCount));
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View noticeTextView = li.inflate(R.layout.broadcast_gift_popup_view, null);
            TextView coinInfoText = (TextView) noticeTextView.findViewById(R.id.broadcast_gift_popup_header);
            TextView sFreeCoinsInfoText = (TextView) noticeTextView.findViewById(R.id.broadcast_gift_popup_header2);
            TextView btnSendGift = (TextView) noticeTextView.findViewById(R.id.broadcast_gift_send);
            TextView btnCancelGift = (TextView) noticeTextView.findViewById(R.id.broadcast_gift_cancel);

            TextView amountCoinText = (TextView) noticeTextView.findViewById(R.id.broadcast_gift_coin_amount);
            amountCoinText.setText(StringUtils.getString(R.string.account_amount_coins, UpdateUserFragment.getInstance().getFormattedCoinAmount()));
            String sTemp = PopupAdManager.instance.getRewardedCoinAmount();
            TextView amountFreeCoinText = (TextView) noticeTextView.findViewById(R.id.broadcast_gift_free_coins);
            if (!StringUtils.isEmpty(sTemp) && !isBam) {
                Integer iFreeCoins = Integer.parseInt(sTemp);
                amountFreeCoinText.setText(StringUtils.getString(R.string.broadcast_free_coins, UpdateUserFragment.getInstance().getFormattedFreeCoins(iFreeCoins)));
                amountFreeCoinText.setVisibility(View.VISIBLE);
            }
            else {
                amountFreeCoinText.setVisibility(View.GONE);
            }
            final View progressView = noticeTextView.findViewById(R.id.broadcast_gift_popup_progress);
            // Giphy gifts show a progress view until the GIF drawable is ready.
            if (selectedGiftItem.giphy) {
                progressView.setVisibility(View.VISIBLE);
            }
            noticeTextView.findViewById(R.id.broadcast_gift_coin_amount_wrapper).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    CoinDialogs.instance.showCoinStatusDialog();
                }
            });
            GifImageView gift = (GifImageView)noticeTextView.findViewById(R.id.broadcast_gift_popup_image);
            if (isBam) {
                bindAudioGift(selectedGiftItem, noticeTextView);
            }
            else if (giftUrl.endsWith(".gif")) {
                MainActivity.appManager.requestHelper.gifLoader.loadGif(giftUrl, gift, new ImageLoader.DrawableCallback() {
                    private void initResizedDrawable(final Drawable gifDrawable) {
                        try {
                            if (selectedGiftItem.giphy) {
                                progressView.setVisibility(View.GONE);
                            }
                            int width = gifDrawable.getIntrinsicWidth();
                            int height = gifDrawable.getIntrinsicHeight();
                            // Limit the preview to 300 px wide and 70% of the screen height
                            final int MAX_WIDTH_PAGE_PERCENT = 30;
                            // Example: a 600x400 GIF becomes 300x200; if 70% of the screen height
                            // in dp is 560, the height 200 stays, and the final layout size is 90%
                            // of those values converted from dp to px.
                            if (width > MAX_WIDTH_PAGE_PERCENT * 10) {
                                int newHeight = Math.round((height * (MAX_WIDTH_PAGE_PERCENT * 10)) / width);
                                int newWidth = MAX_WIDTH_PAGE_PERCENT * 10;
                                // A very flat GIF such as 1000x2 gives 2 * 300 / 1000 = 0 in
                                // integer division; the height then falls back to 300.
                                if (newHeight == 0) {
                                    newHeight = MAX_WIDTH_PAGE_PERCENT * 10;
                                }
                                height = newHeight;
                                width = newWidth;
                            }

                            // Screen height is turned into dp so it can be compared with the GIF
                            // sizes, which are then treated as dp in the conversion below.
                            int androidPageHeight = LayoutUtils.pxToDp(activity, LayoutUtils.getScreenSize(activity).y);
                            double pageHeight = androidPageHeight * 0.7;
                            if (height > (int) Math.round(pageHeight)) {
                                int newWidth = Math.round((width * (int) Math.round(pageHeight)) / height);
                                int newHeight = (int) Math.round(pageHeight);
                                width = newWidth;
                                height = newHeight;
                            }
                            double resize= LayoutUtils.dpToPx(gift.getContext(), width) * 0.90;
                            previewWidth = (int)Math.round(resize);
                            resize= LayoutUtils.dpToPx(gift.getContext(), height) * 0.90;
                            previewHeight = (int)Math.round(resize);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(previewWidth, previewHeight);
                            gift.setLayoutParams(layoutParams);
                            String giftKey;
                            // Giphy gifts use a hash of the whole URL as the sound key; other
                            // gifts use the file name up to its first underscore, so
                            // /stickers/grpg/13_1_facemoneyhead.gif gives 13.
                            if (selectedGiftItem.giphy) {
                                giftKey = String.valueOf(StringUtils.hashOf(giftUrl));
                            }
                            else {
                                giftKey = giftUrl.substring(giftUrl.lastIndexOf("/") + 1).split("_")[0];
                            }
                            getGiftStore().playGiftSound(DateUtils.currentTimeMillis(), giftKey, true, true);
                        } catch (Exception ex) {
                            CrashReporter.getInstance().report(ex, true);
                        }
                    }

                    @Override
                    public void onDrawableReady(Drawable drawable) {
                        initResizedDrawable(drawable);
                    }
                });
            }
            else if (selectedGiftItem.json) {
                // JSON gifts use the same file-name key for their sound and play as an animation
                // in the popup's gift container, sized to the full screen width.
                String giftKey = giftUrl.substring(giftUrl.lastIndexOf("/") + 1).split("_")[0];
                getGiftStore().playGiftSound(DateUtils.currentTimeMillis(), giftKey, true, true);
                LinearLayout container = (LinearLayout)noticeTextView.findViewById(R.id.broadcast_gift_container);
                container.removeAllViews();
                final Point screenSize = LayoutUtils.getScreenSize(activity);
                // Animation takes 30% of the screen height
                double pageHeight = screenSize.y * 0.3;
                int androidPageHeight = (int)Math.round(pageHeight);
                LottieOverlayManager.AnimationConfig lottieAnimation = new LottieOverlayManager.AnimationConfig();
                lottieAnimation.activity = activity;
                lottieAnimation.container = container;
                lottieAnimation.animationName = giftUrl;
                lottieAnimation.width = screenSize.x;
                lottieAnimation.height = androidPageHeight;
                // cancelAnimations in the dismiss listener stops this animation when the popup
                // closes.
                lottieAnimation.repeatCount = -1;
                lottieAnimation.keepViewOnEnd = true;
                LottieOverlayManager.instance.showAnimation(lottieAnimation);
            }
            else {
                // Any other gift is loaded as a still image into the same view.
                MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(giftUrl, gift);
            }
            AlertDialog.Builder builder = null;
            // Transparent popup for live streams
            if (liveHost != null) {
                builder = new AlertDialog.Builder(activity, R.style.TransparentPopupDialog);
            }
            // Dark popup for chats
            else if (chatHost != null) {
                builder = new AlertDialog.Builder(activity, R.style.BlackPopupDialog);
            }
            // Both the popup root and its bottom bar are set to the full screen width.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutUtils.getScreenSize(activity).x, ViewGroup.LayoutParams.WRAP_CONTENT);
            noticeTextView.setLayoutParams(lp);

            View bottomLayout = noticeTextView.findViewById(R.id.broadcast_giftpopup_bottom);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutUtils.getScreenSize(activity).x, ViewGroup.LayoutParams.WRAP_CONTENT);
            bottomLayout.setLayoutParams(llp);

            builder.setView(noticeTextView);

            // userDismissed is set first so the dismiss listener leaves the info layout hidden;
            // setInfoVisible(true) then hides it on the host.
            btnSendGift.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    userDismissed = true;
                    if (isBam) {
                        sendBamGift(dialog, selectedGiftItem, Integer.parseInt(giftCoinCount));
                    } else {
                        sendExtrasGift(dialog, selectedGiftItem, Integer.parseInt(giftCoinCount), isFreeGift);
                    }
                    setInfoVisible(true);
                    dialog.dismiss();
                }
            });
            btnCancelGift.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Header text: a free gift shows how many free sends remain (delaySec minus
            // freeGiftsSent, e.g. 3 - 1 = 2); a paid gift that rewarded coins cover hides the
            // header; otherwise it shows the coin price. The consumeFreeCoins call here only
            // checks and deducts nothing.
            coinInfoText.setVisibility(View.VISIBLE);
            String giftCoinCountStr = "";
            if (!isFreeGift) {
                if (consumeFreeCoins(Integer.parseInt(giftCoinCount), false)) {
                    coinInfoText.setVisibility(View.GONE);
                }
                else {
                    giftCoinCountStr = StringUtils.getString(R.string.broadcast_gift_coin_info, giftCoinCount);
                    coinInfoText.setText(giftCoinCountStr);
                }
            }
            else {
                giftCoinCountStr = StringUtils.getString(R.string.broadcast_gift_free_info, String.valueOf(AppState.getInstance().settings.delaySec - freeGiftsSent));
                coinInfoText.setText(giftCoinCountStr);
            }
            // The second header line is shown only for face gifts.
            if (selectedGiftItem.face) {
                sFreeCoinsInfoText.setVisibility(View.VISIBLE);
            }
            else {
                sFreeCoinsInfoText.setVisibility(View.GONE);
            }
            // The dialog is built and shown only while the activity is not finishing.
            if (!activity.isFinishing()) {
                dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog){
                        // Gift store players are released only for URLs ending in .gif or .zip.
                        if (giftUrl.endsWith(".gif") || giftUrl.endsWith(".zip")) {
                            getGiftStore().releasePlayers();
                        }
                        // A cancel or outside dismiss makes the host's info layout visible again,
                        // undoing the delayed hide below.
                        if (!userDismissed) {
                            if (liveHost != null) {
                                activity.findViewById(R.id.broadcast_info_layout).setVisibility(View.VISIBLE);
                            } else if (chatHost != null) {
                                activity.findViewById(R.id.servicegifts_info_layout).setVisibility(View.VISIBLE);
                            }
                        }
                        // Cleared before the callback runs, so a callback may open a new popup.
                        popupShowing = false;
                        if (dismissCallback != null) {
                            dismissCallback.onFinished();
                        }
                        // Stops audio that the popup's play button may have started in the live
                        // media view.
                        if (isBam) {
                            if (liveHost != null) {
                                MediaMessageView mediaMessageView = liveHost.getStreamController();
                                mediaMessageView.removeEntry(MediaMessageView.NO_POSITION);
                            }
                        }
                        LottieOverlayManager.instance.cancelAnimations();
                    }
                });
                // No dimming behind the popup
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                //Set to bottom of screen
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                window.setAttributes(wlp);
                dialog.show();
                // Hide the host's info layout once the popup is shown
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (liveHost != null) {
                            activity.findViewById(R.id.broadcast_info_layout).setVisibility(View.GONE);
                        } else if (chatHost != null) {
                            activity.findViewById(R.id.servicegifts_info_layout).setVisibility(View.GONE);
                        }
                    }
                }, 200);
            }
        }
        catch (Throwable ex) {
            CrashReporter.getInstance().report(ex, true);
        }
    }

    /**
     * Live streams only: with enough paid coins it passes the audio gift's type, duration, url,
     * sender and stream to MediaDownloader.removeMedia with a BamCompletionListener, then
     * dismisses the popup and hides the info layout; otherwise it shows the low balance dialog.
     * Free gifts and rewarded free coins play no part here, and item.duration must be numeric
     * text.
     */
    private void sendBamGift(DialogInterface dialog, GiftItem item, Integer coinCount) {
        try {
            if (liveHost != null) {
                Integer coinAmount = UpdateUserFragment.getInstance().getCoinAmount();
                if (coinAmount >= coinCount) {
                    Long sentAt = DateUtils.currentTimeMillis();
                    String bamType = item.type;
                    Long duration = Long.parseLong(item.duration);
                    String url = item.image;
                    Long senderId = AppState.getInstance().cache.userId;
                    String streamId = String.valueOf(liveHost.getStreamId());
                    new app.media.MediaDownloader().removeMedia(new BamCompletionListener(this, sentAt, duration), senderId, url, bamType, sentAt, duration, streamId);
                    dialog.dismiss();
                    LiveVideoBroadcastActivity liveActivity = liveHost.liveActivity;
                    if (liveActivity != null) {
                        BroadcastScreen screen = liveActivity.screen;
                        if (screen != null) {
                            screen.hideInfoLayout(true);
                        }
                    }
                } else {
                    showInsufficientCoinsDialog(coinAmount);
                }
            }
        } catch (Exception e) {
            CrashReporter.getInstance().report(e, true);
        }
    }

    private void sendExtrasGift(DialogInterface dialog, GiftItem item, Integer coinCount, boolean freeGift) {
        Integer coinAmount = UpdateUserFragment.getInstance().getCoinAmount();
        // Payment order: a free gift costs nothing; otherwise rewarded free coins are tried and
        // deducted at once, and only when they fall short is the paid balance checked.
        boolean paidWithFreeCoins = !freeGift && consumeFreeCoins(coinCount, true);
        if (!freeGift && !paidWithFreeCoins && coinAmount < coinCount) {
            showInsufficientCoinsDialog(coinAmount);
            return;
        }
        String giftMessage;
        // Only gifts paid from the balance carry their price: a 20-coin gift with image x becomes
        // 20@x, while free and free-coin gifts send just x.
        if (!freeGift && !paidWithFreeCoins) {
            giftMessage = coinCount + "@" + item.image;
        } else {
            giftMessage = item.image;
        }
        if (liveHost != null) {
            // Stream messages add the gift id, so the example becomes 20@x@7 for gift id 7.
            String streamMessage = giftMessage + "@" + String.valueOf(item.id);
            if (messageSender == null) {
                BroadcastEventHandler sender = null;
                LiveVideoBroadcastActivity liveActivity = liveHost.liveActivity;
                if (liveActivity != null) {
                    BroadcastScreen screen = liveActivity.screen;
                    if (screen != null) {
                        sender = screen.apiClient;
                    }
                }
                messageSender = sender;
            }
            if (messageSender == null) {
                messageSender = new BroadcastEventHandler();
            }
            messageSender.sendStatusRequest(userId, streamMessage);
        } else if (chatHost != null && giftMessage != null) {
            User user = AppState.getInstance().cache;
            Integer giftCoins;
            if (giftMessage.contains("@")) {
                String coinPart = giftMessage.substring(0, giftMessage.indexOf("@"));
                if (StringUtils.isNumeric(coinPart)) {
                    giftCoins = Integer.parseInt(coinPart);
                } else {
                    giftCoins = null;
                }
                giftMessage = giftMessage.substring(giftMessage.indexOf("@") + 1);
                BroadcastScreen.decrementBalance(user.userId, giftCoins);
            } else {
                giftCoins = null;
            }
            chatHost.sendGiftToChat(user, giftMessage, giftCoins);
            String coinText = giftCoins != null ? String.valueOf(giftCoins) : null;
            // Messages containing .giphy go out as img markup carrying the preview size measured
            // in showGiftPopup; others go out as a sticker. Both use type G with the coin text,
            // which is null for unpaid gifts.
            if (giftMessage.contains(".giphy")) {
                ChatInputController inputController = chatHost.chatActivity.bottomBar;
                String html = "<img m-type=\"giphy\" m-height=\"" + String.valueOf(previewHeight)
                        + "\" m-width=\"" + String.valueOf(previewWidth) + "\"  src=\"" + giftMessage + "\" />";
                inputController.createMessage(null, inputController.profileId, html, "G", coinText, 0);
            } else {
                chatHost.chatActivity.bottomBar.sendSticker(giftMessage, "G", coinText);
            }
        }
        // Free stream gifts re-read the counter from preferences and add one, e.g. a stored 2
        // becomes 3, which isFreeGiftAvailable reads on the next popup.
        if (dialog != null) {
            if (liveHost != null && freeGift) {
                Long streamId = liveHost.getStreamId();
                String sentCount = MainActivity.appManager.preferences.get("STREAM_FREE_GIFT_COUNT_PREFIX_" + streamId);
                int count = 0;
                if (!StringUtils.isEmpty(sentCount)) {
                    count = Integer.parseInt(sentCount);
                }
                freeGiftsSent = count;
                freeGiftsSent++;
                MainActivity.appManager.preferences.save("STREAM_FREE_GIFT_COUNT_PREFIX_" + streamId, String.valueOf(freeGiftsSent));
            }
            dialog.dismiss();
            setInfoVisible(true);
        }
    }

    /**
     * Whether the gift view is on screen in the host's info layout
     */
    public boolean isOpen() {
        // isShown also needs every ancestor to be visible, so a hidden info layout makes this
        // false.
        return giftView != null && giftView.getParent() != null && giftView.isShown();
    }

    /**
     * Closes the gift panel: an open gift popup is dismissed, the host's info layout is hidden
     * when hideInfo is set (animated or at once), then the callback, when given, runs.
     */
    public void close(boolean animated, boolean hideInfo, DismissCallback callback) {
        // The dismiss listener of that popup runs its own cleanup, including its callback, before
        // this method's callback.
        if (popupShowing && dialog != null) {
            dialog.dismiss();
        }
        if (hideInfo) {
            setInfoVisible(animated);
        }
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Animates the host's info layout; the chat host slides it out when it is visible
     */
    public void setInfoVisible(boolean hideInfo) {
        // In a live stream the flag goes straight to the screen's hideInfoLayout; in a chat it is
        // not used, and a visible layout slides down by its own height over 300 ms, with
        // HideAnimationListener and a runnable posted after 100 ms handling the end.
        if (liveHost != null) {
            LiveVideoBroadcastActivity liveActivity = liveHost.liveActivity;
            if (liveActivity != null) {
                BroadcastScreen screen = liveActivity.screen;
                if (screen != null) {
                    screen.hideInfoLayout(hideInfo);
                }
            }
        } else if (chatHost != null) {
            RelativeLayout infoTextView = (RelativeLayout) chatHost.chatActivity.findViewById(R.id.servicegifts_info_layout);
            if (infoTextView.getVisibility() == View.VISIBLE) {
                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, infoTextView.getHeight());
                animate.setDuration(300);
                animate.setFillAfter(true);
                animate.setAnimationListener(new HideAnimationListener(chatHost, infoTextView));
                infoTextView.startAnimation(animate);
                (new Handler()).postDelayed(new HideAfterAnimationRunnable(chatHost, animate, infoTextView), 100);
            }
        }
    }

    /**
     * Offers to open TopUpCoinsActivity and shows the current balance; nothing is shown while the
     * activity is finishing.
     */
    public final void showInsufficientCoinsDialog(Integer coinAmount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
        builder.setTitle(R.string.general_warning);
        builder.setMessage(StringUtils.getString(R.string.broadcast_gift_balance_problem, String.valueOf(coinAmount)));
        builder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, TopUpCoinsActivity.class);
                activity.startActivity(intent);
            }
        })
        .setNegativeButton(StringUtils.getString(R.string.general_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!activity.isFinishing()) {
            AlertDialog dialogAction = builder.create();
            dialogAction.show();
        }
    }

    /**
     * Switches the pager to the given gift tab
     */
    public final void showTab(final String tab){
        // The adapter and page listener are detached from the old pager before the new one is
        // chosen, since both move to the new pager below.
        currentTab = tab;
        // Clearing the drag flags keeps a switch armed on the old tab from firing on the new one.
        pageSettling = false;
        dragging = false;
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager.removeOnPageChangeListener(pageListener);
        }
        if ("STANDARD".equals(tab)) {
            if (storeTab != null && standardTab != null && jsonTab != null) {
                standardTab.setBackgroundColor(activity.getResources().getColor(R.color.oldLaceColor));
                faceTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                storeTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                jsonTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
            // Hide the other pagers
            (giftView.findViewById(R.id.broadcast_gift_view_pager_store)).setVisibility(View.GONE);
            (giftView.findViewById(R.id.broadcast_gift_view_pager_face)).setVisibility(View.GONE);
            (giftView.findViewById(R.id.broadcast_gift_view_pager_json)).setVisibility(View.GONE);
            viewPager = (CustomViewPager) giftView.findViewById(R.id.broadcast_gift_view_pager_standard);
            // Standard and JSON maps are used as built by setupGiftViews, so those tabs need that
            // setup to have run; STORE and FACE fall back to empty maps.
            adapter.giftsByPage = standardGifts;
            pageCount = adapter.giftsByPage.keySet().size();
        } else if ("STORE".equals(tab)) {
            if (storeTab != null && standardTab != null && jsonTab != null) {
                storeTab.setBackgroundColor(activity.getResources().getColor(R.color.oldLaceColor));
                faceTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                standardTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                jsonTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
            if (storeGifts == null) {
                // An empty map gives a tab with zero pages and no dots.
                storeGifts = new HashMap<Integer, List<GiftItem>>();
            }
            (giftView.findViewById(R.id.broadcast_gift_view_pager_standard)).setVisibility(View.GONE);
            (giftView.findViewById(R.id.broadcast_gift_view_pager_face)).setVisibility(View.GONE);
            (giftView.findViewById(R.id.broadcast_gift_view_pager_json)).setVisibility(View.GONE);
            viewPager = (CustomViewPager) giftView.findViewById(R.id.broadcast_gift_view_pager_store);
            adapter.giftsByPage = storeGifts;
            pageCount = adapter.giftsByPage.keySet() == null ? 0 : adapter.giftsByPage.keySet().size();
        } else if ("FACE".equals(tab)) {
            if (storeTab != null && standardTab != null && jsonTab != null) {
                faceTab.setBackgroundColor(activity.getResources().getColor(R.color.oldLaceColor));
                storeTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                standardTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                jsonTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
            if (faceGifts == null) {
                faceGifts = new HashMap<Integer, List<GiftItem>>();
            }
            (giftView.findViewById(R.id.broadcast_gift_view_pager_standard)).setVisibility(View.GONE);
            (giftView.findViewById(R.id.broadcast_gift_view_pager_store)).setVisibility(View.GONE);
            (giftView.findViewById(R.id.broadcast_gift_view_pager_json)).setVisibility(View.GONE);
            viewPager = (CustomViewPager) giftView.findViewById(R.id.broadcast_gift_view_pager_face);
            adapter.giftsByPage = faceGifts;
            pageCount = adapter.giftsByPage.keySet() == null ? 0 : adapter.giftsByPage.keySet().size();
        } else if ("JSON".equals(tab)) {
            if (faceTab != null && storeTab != null && standardTab != null) {
                jsonTab.setBackgroundColor(activity.getResources().getColor(R.color.oldLaceColor));
                faceTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                storeTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                standardTab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
            (giftView.findViewById(R.id.broadcast_gift_view_pager_standard)).setVisibility(View.GONE);
            (giftView.findViewById(R.id.broadcast_gift_view_pager_store)).setVisibility(View.GONE);
            (giftView.findViewById(R.id.broadcast_gift_view_pager_face)).setVisibility(View.GONE);
            viewPager = (CustomViewPager) giftView.findViewById(R.id.broadcast_gift_view_pager_json);
            adapter.giftsByPage = jsonGifts;
            pageCount = adapter.giftsByPage.keySet().size();
        }
        // The shared adapter is attached to the new pager after its map was swapped, then told its
        // data changed.
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Creating dots at the bottom to indicate first-second... page
        indicatorDots = new ImageView[pageCount];
        indicatorLayout.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            indicatorDots[i] = new ImageView(activity);
            indicatorDots[i].setImageDrawable(activity.getResources().getDrawable(R.drawable.noneselecteditem_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);
            indicatorLayout.addView(indicatorDots[i], params);
        }
        if (pageCount > 0) {
            indicatorDots[0].setImageDrawable(activity.getResources().getDrawable(R.drawable.selecteditem_dot));
        }
        if (pageCount <= 1) {
            indicatorLayout.setVisibility(View.INVISIBLE);
        }
        else {
            indicatorLayout.setVisibility(View.VISIBLE);
        }
        // The listener is added after the jump to page 0, so that jump is not reported; callers
        // wanting the last page set it after showTab returns.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(pageListener);
    }

    /**
     * Prefers the live screen's commandHandler; when that is missing, or in a chat, a
     * BroadcastEffects for the activity is created once and cached.
     */
    public final BroadcastEffects getGiftStore() {
        if (giftStore == null) {
            if (liveHost != null) {
                giftStore = (liveHost.liveActivity != null && liveHost.liveActivity.screen != null) ? liveHost.liveActivity.screen.commandHandler : null;
            }
            if (giftStore == null) {
                giftStore = new BroadcastEffects(activity);
            }
        }
        return giftStore;
    }

}
