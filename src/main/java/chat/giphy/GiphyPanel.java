/*
 * Runs a Giphy picker inside a chat input area. init shows the panel layout on every call but
 * wires it only once. On that first call it fetches trending GIFs and gives each category button a
 * click handler that sets mediaType, fetches trending media of that type with a matching callback
 * and highlights itself. The search button opens a search bar whose text watcher debounces
 * queries, and the history button shows cached media. Every result path ends in showResults, which
 * fills a two-column staggered grid, shows the bottom bar and hides the progress bar.
 */
package chat.giphy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.erra.dating.app.R;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;
import app.chat.photo.ChatInputController;
import app.image.LayoutUtils;
import app.model.MediaList;
import app.support.CrashReporter;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.List;
import java.util.Timer;

public class GiphyPanel {

    /**
     * Shared with SearchTextWatcher and GifSearchTask; each cancels the previous timer, so at most
     * one delayed search is pending.
     */
    public Timer searchTimer;
    /**
     * Assigned only when the search button is clicked, so it is null until then, and hideKeyboard
     * checks for that.
     */
    public EditText searchEditText;
    /**
     * Set on the first init; later calls only refresh listener and chatIntegration and show the
     * layout again.
     */
    public boolean initialized = false;
    public RecyclerView gifGrid;
    /**
     * Created on the first non-empty result and reused afterwards; empty results clear its data
     * without replacing it.
     */
    public GiphyAdapter gifAdapter;
    public StaggeredGridLayoutManager layoutManager;
    public LinearLayout iconsLayout, searchLayout;
    /**
     * Category of the last request; the history button sets it to null, and it is copied into the
     * adapter on each non-empty result.
     */
    public MediaType mediaType;
    /**
     * Captured on the first init as the activity current at that moment; used for the progress
     * bar, toasts, resources and system services.
     */
    public BaseActivity host;
    public ChatInputController chatIntegration;

    /**
     * When set, showChatLayout forces the layout visible instead of toggling it.
     */
    public GiphyPanelListener listener;

    /**
     * On null or empty input a no-results toast is shown and the grid is emptied. Otherwise the
     * list is copied into an array (three media fill indices 0 to 2), the grid is set up on first
     * use, scrolled to the top and the bottom bar shown. The progress bar is hidden in both cases.
     */
    public final void showResults(List<Media> mediaList) {
        try {
        if (mediaList == null || mediaList.size() == 0) {
            host.showToast(StringUtils.getString(R.string.search_no_result));
            if (gifAdapter != null) {
                gifAdapter.medias = null;
                gifAdapter.notifyDataSetChanged();
            }
        } else {
            Media[] mediaArray = new Media[mediaList.size()];
            int i = 0;
            for (Media media : mediaList) {
                mediaArray[i++] = media;
            }
            if (layoutManager == null) {
                // Two columns laid out vertically; created once and kept on the grid.
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                gifGrid.setLayoutManager(layoutManager);
            }
            if (gifAdapter == null) {
                gifAdapter = new GiphyAdapter(this, mediaType, SessionManager.getInstance().activity, mediaArray);
                gifGrid.setAdapter(gifAdapter);
                // The scroll listener is attached together with the adapter, so only once.
                gifGrid.setOnScrollListener(new GifScrollListener(this));
            } else {
                gifAdapter.mediaType = mediaType;
                gifAdapter.medias = mediaArray;
                gifAdapter.notifyDataSetChanged();
            }
            gifGrid.scrollToPosition(0);
            setBottomBarVisible(gifGrid, View.VISIBLE);
        }
        host.hideProgressBar();
        }
        catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * listener and chatIntegration are replaced and the layout is shown on every call, before the
     * initialized check; all view lookups and button wiring below run only on the first call.
     */
    public void init(ChatInputController chatIntegration, GiphyPanelListener listener) {
        try {
            this.listener = listener;
            this.chatIntegration = chatIntegration;
            showChatLayout();
            if (initialized) {
                return;
            }
            initialized = true;
            host = ActivityStack.instance.getCurrentActivity();
            // Shown for the first trending fetch; GifCategoryCallback hides it through showResults
            // or onError.
            host.showProgressBar();
            mediaType = MediaType.gif;
            MediaRepository.instance.fetchTrending(mediaType, new GifCategoryCallback(this));
            final ImageView movieButton = (ImageView) chatIntegration.rootView.findViewById(R.id.integrated_bottom_movie);
            final ImageView cartoonButton = (ImageView) chatIntegration.rootView.findViewById(R.id.integrated_bottom_cartoon);
            final ImageView emojiButton = (ImageView) chatIntegration.rootView.findViewById(R.id.integrated_bottom_emoji);
            final ImageView textButton = (ImageView) chatIntegration.rootView.findViewById(R.id.integrated_bottom_text);
            final ImageView searchButton = (ImageView) chatIntegration.rootView.findViewById(R.id.integrated_bottom_search);
            final ImageView historyButton = (ImageView) chatIntegration.rootView.findViewById(R.id.integrated_bottom_history);
            // The GIF button starts highlighted to match the initial GIF fetch.
            movieButton.setBackgroundColor(host.getResources().getColor(R.color.material_colorPrimaryLight));
            cartoonButton.setBackgroundColor(0);
            emojiButton.setBackgroundColor(0);
            iconsLayout = (LinearLayout) chatIntegration.rootView.findViewById(R.id.integrated_bottom_icons_layout);
            searchLayout = (LinearLayout) chatIntegration.rootView.findViewById(R.id.integrated_bottom_search_layout);
            iconsLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            // Each category handler follows the same pattern: it sets mediaType before fetching,
            // so showResults later passes the right type to the adapter, then highlights its own
            // button and clears the other four.
            movieButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mediaType = MediaType.gif;
                    MediaRepository.instance.fetchTrending(mediaType, new GifCategoryCallback(GiphyPanel.this));
                    movieButton.setBackgroundColor(host.getResources().getColor(R.color.material_colorPrimaryLight));
                    cartoonButton.setBackgroundColor(0);
                    historyButton.setBackgroundColor(0);
                    emojiButton.setBackgroundColor(0);
                    textButton.setBackgroundColor(0);
                }
            });
            cartoonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mediaType = MediaType.sticker;
                    MediaRepository.instance.fetchTrending(mediaType, new StickerCallback(GiphyPanel.this));
                    cartoonButton.setBackgroundColor(host.getResources().getColor(R.color.material_colorPrimaryLight));
                    movieButton.setBackgroundColor(0);
                    historyButton.setBackgroundColor(0);
                    emojiButton.setBackgroundColor(0);
                    textButton.setBackgroundColor(0);
                }
            });
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mediaType = MediaType.emoji;
                    MediaRepository.instance.fetchTrending(mediaType, new EmojiCallback(GiphyPanel.this));
                    emojiButton.setBackgroundColor(host.getResources().getColor(R.color.material_colorPrimaryLight));
                    movieButton.setBackgroundColor(0);
                    historyButton.setBackgroundColor(0);
                    cartoonButton.setBackgroundColor(0);
                    textButton.setBackgroundColor(0);
                }
            });
            textButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mediaType = MediaType.text;
                    MediaRepository.instance.fetchTrending(mediaType, new TextCallback(GiphyPanel.this));
                    textButton.setBackgroundColor(host.getResources().getColor(R.color.material_colorPrimaryLight));
                    movieButton.setBackgroundColor(0);
                    historyButton.setBackgroundColor(0);
                    cartoonButton.setBackgroundColor(0);
                    emojiButton.setBackgroundColor(0);
                }
            });

            // Switches from the icon row to the search bar and forces the soft keyboard open; the
            // clear button starts hidden for empty text, and the watcher toggles it afterwards.
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        iconsLayout.setVisibility(View.GONE);
                        searchLayout.setVisibility(View.VISIBLE);
                        final ImageView searchBackButton = (ImageView) chatIntegration.rootView.findViewById(R.id.integrator_search_back);
                        final RelativeLayout clearButtonLayout = (RelativeLayout) chatIntegration.rootView.findViewById(R.id.integrator_search_clear);
                        searchEditText = (EditText) chatIntegration.rootView.findViewById(R.id.integrator_search_text);
                        searchEditText.requestFocus();
                        searchEditText.setFocusable(true);
                        InputMethodManager inputMgr = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        if (StringUtils.isEmpty(searchEditText.getText())) {
                            clearButtonLayout.setVisibility(View.GONE);
                        }
                        searchBackButton.setOnClickListener(new BackClickListener(GiphyPanel.this));
                        clearButtonLayout.setOnClickListener(new ClearClickListener(GiphyPanel.this));
                        searchEditText.addTextChangedListener(new SearchTextWatcher(GiphyPanel.this, clearButtonLayout));
                    }
                    catch (Exception ex) {
                        CrashReporter.instance.report(ex, true);
                    }
                }
            });

            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // No category applies to history items, so mediaType stays null while they
                        // are shown.
                        mediaType = null;
                        ReservoirCache reservoirCache = ReservoirCache.getInstance();
                        // The cache key is 'L' on a live broadcast screen and 'C' elsewhere; a
                        // missing list and a list without items both end in the no-results path of
                        // showResults.
                        MediaList mediaList = reservoirCache.getGiphyMedia(ActivityStack.instance.getCurrentActivity() instanceof LiveVideoBroadcastActivity ? "L" : "C");
                        if (mediaList != null) {
                            if (mediaList.items != null) {
                                showResults(mediaList.items);
                            } else {
                                showResults(null);
                            }
                        } else {
                            showResults(null);
                        }
                    }
                    catch (Exception ex) {
                        CrashReporter.instance.report(ex, true);
                    }
                    // The highlighting sits outside the try, so it happens even when reading the
                    // cache fails.
                    historyButton.setBackgroundColor(host.getResources().getColor(R.color.material_colorPrimaryLight));
                    movieButton.setBackgroundColor(0);
                    cartoonButton.setBackgroundColor(0);
                    emojiButton.setBackgroundColor(0);
                    textButton.setBackgroundColor(0);
                }
            });
        }
        catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Returns at once when the bar already has the requested visibility, so scroll events that
     * repeat a direction do no work.
     */
    public final void setBottomBarVisible(final RecyclerView recyclerView, final int visible) {
        final RelativeLayout bottomPanelLayout = (RelativeLayout) chatIntegration.rootView.findViewById(R.id.integrated_bottom_layout);
        if (bottomPanelLayout.getVisibility() == visible) {
            return;
        }
        // Showing makes the bar visible first so the 300 ms slide up and fade in can be seen. It
        // reserves 43 dp of bottom padding in the grid once the animation ends.
        if (visible == View.VISIBLE) {
            bottomPanelLayout.setVisibility(visible);
            bottomPanelLayout.animate()
                    .translationY(0)
                    .alpha(1.0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (recyclerView != null) {
                                int padding = LayoutUtils.dpToPx(recyclerView.getContext(), 43);
                                recyclerView.setPadding(recyclerView.getPaddingLeft(),
                                        recyclerView.getPaddingTop(),
                                        recyclerView.getPaddingRight(), padding);
                            }
                            bottomPanelLayout.setVisibility(visible);
                        }
                    });
        } else {
            // Hiding drops the grid's bottom padding at once, then slides the bar down by its own
            // height while fading it. The final visibility is set only when the animation ends.
            // Until then the bar still reports VISIBLE, so a further hide call restarts the
            // animation and a show call returns at the check above.
            if (recyclerView != null) {
                recyclerView.setPadding(recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(),
                        recyclerView.getPaddingRight(), 0);
            }
            bottomPanelLayout.animate()
                    .translationY(bottomPanelLayout.getHeight())
                    .alpha(0.0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            bottomPanelLayout.setVisibility(visible);
                        }
                    });
        }
    }

    /**
     * Without a listener the layout is toggled, passing whether it is currently hidden; with a
     * listener it is forced visible. setViewHeight is told which case applies, then the grid is
     * shown with its bottom bar.
     */
    public final void showChatLayout() {
        View chatLayout = chatIntegration.rootView.findViewById(R.id.chat_integrated_layout);
        boolean chatLayoutIsShown = chatLayout.getVisibility() == View.VISIBLE;
        if (listener == null) {
            chatIntegration.toggleBottomPanel(!chatLayoutIsShown, R.id.chat_integrated_layout);
        } else {
            chatLayout.setVisibility(View.VISIBLE);
        }
        chatIntegration.setViewHeight(chatLayout, listener != null);
        gifGrid = (RecyclerView) chatIntegration.rootView.findViewById(R.id.chat_giphy_gif_grid);
        gifGrid.setVisibility(View.VISIBLE);
        setBottomBarVisible(gifGrid, View.VISIBLE);
    }

    /**
     * Does nothing until the search bar has been opened once, because the keyboard is dismissed
     * through searchEditText's window token.
     */
    public final void hideKeyboard() {
        if (searchEditText != null) {
            InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * Declares no methods; only whether an instance is set matters, through the null checks in
     * showChatLayout.
     */
    public interface GiphyPanelListener { }
}
