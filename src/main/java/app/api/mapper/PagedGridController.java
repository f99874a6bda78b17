/*
 * Base class for paged grid screens. attachToGrid binds the adapter, installs a ScrollPager that
 * turns scroll requests into onPageChanged and onPageRequested calls, adds long-press selection
 * for adapters other than the profile, travel and broadcast grids, and wires pull-to-refresh.
 * Subclasses implement onPageRequested to fetch pages. For page 0, loadPage shows a cached copy,
 * while cacheData stores fresh server items and takes over pageData. pageIndex is shared state:
 * loadPage and cacheData act only when it is 0, and buildQuery reads it, so reset or a scroll
 * request must set it first.
 */
package app.api.mapper;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.anupcowkur.reservoir.Reservoir;
import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.base.ui.BaseActivity;
import app.broadcast.ui.BroadcastGridAdapter;
import app.chat.photo.ChatListAdapter;
import app.model.BaseModel;
import app.model.EntityBatch;
import app.account.ui.ProfileGridAdapter;
import app.support.CacheGetCallback;
import app.support.CachePutNoOp;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.CrashReporter;
import app.travel.TravelGridAdapter;
import app.util.Util;

public abstract class PagedGridController {

    public int pageIndex = 0;
    public AdAwareBaseAdapter adapter = null;
    public ScrollPager scrollListener = null;
    public EntityBatch pageData = null;
    public GridView gridView;

    /**
     * Adds bottom padding equal to the visible main bottom bar's height, but only when the current
     * activity is MainActivity, so the last rows can scroll clear of the bar. With clipToPadding
     * off, items still draw behind the bar. Errors are reported, not thrown.
     */
    public final void setupGrid(GridView grid) {
        try {
            this.gridView = grid;

            ActivityStack mngr = ActivityStack.instance;
            BaseActivity currentActivity = mngr.getCurrentActivity();

            if (SessionManager.getInstance().activity != null &&
                    currentActivity != null &&
                    MainActivity.class.getName().equals(currentActivity.getClass().getName())) {
                View mainBottomBar = SessionManager.getInstance().activity.findViewById(R.id.main_bottom_bar);
                // A hidden bar, or one not yet measured, gives 0, and the padding is then left as
                // it is.
                int viewHeight = (mainBottomBar != null && mainBottomBar.getVisibility() == View.VISIBLE ? mainBottomBar.getHeight() : 0);
                if (viewHeight > 0) {
                    grid.setPadding(0, 0, 0, viewHeight);
                    grid.setClipToPadding(false);
                }

                SessionManager.getInstance().activity.setupBottomBar(SessionManager.getInstance().activity);
            }

            // Both branches enable nested scrolling; the ViewCompat branch covers versions below
            // Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                grid.setNestedScrollingEnabled(true);

            } else {
                ViewCompat.setNestedScrollingEnabled(grid, true);
            }

        } catch (Throwable e1) {
            CrashReporter.report(e1, true);
        }
    }

    /**
     * adapter must be assigned before this call. If it is null, the getClass call below throws,
     * and the rest of the setup is skipped after the error is reported.
     */
    public void attachToGrid(final GridView grid) {
        try {
            grid.setAdapter(adapter);

            boolean isChat = adapter.getClass().getName().equals(ChatListAdapter.class.getName());

            // The first argument flags a chat list, and 50 matches the recordCount in buildQuery.
            // Each request stores the page in pageIndex before notifying subclasses, so buildQuery
            // called from onPageRequested sees the new page.
            scrollListener = new ScrollPager(isChat, 50) {
                public void onPageRequested(final int page) {
                    pageIndex = page;
                    PagedGridController.this.onPageChanged(page);
                    PagedGridController.this.onPageRequested(page);
                }
            };

            grid.setOnScrollListener(scrollListener);

            // Class names are compared exactly, so subclasses of these three adapters still get
            // the selection controller.
            if (!adapter.getClass().getName().equals(ProfileGridAdapter.class.getName()) &&
                    !adapter.getClass().getName().equals(TravelGridAdapter.class.getName()) &&
                    !adapter.getClass().getName().equals(BroadcastGridAdapter.class.getName())) {

                adapter.itemLoader = new MessageSelectionController();

                adapter.itemLoader.attach(adapter, PagedGridController.this);

                grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Every long press makes the selection controller the current user state,
                        // even on rows tagged no-row-select.
                        MainActivity.appManager.userState = adapter.itemLoader;

                        if (!"no-row-select".equals(view.getTag(R.id.chat_ads_layout))) {

                            MessageSelectionController cntrl = adapter.itemLoader;
                            try {
                                cntrl.toggleSelection(view, cntrl.adapter.getItem(position));
                            } catch (Throwable e1) {
                                CrashReporter.report(e1, true);
                            }
                        }

                        return true; // disable default action
                    }
                });
            }

            // The class match is exact: pull-to-refresh is wired only when the direct parent is a
            // SwipeRefreshLayout itself.
            if (grid.getParent() != null &&
                    grid.getParent().getClass().getName().equals(SwipeRefreshLayout.class.getName())) {
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) grid.getParent();
                swipeRefreshLayout.setOnRefreshListener(new PullRefreshListener(this, swipeRefreshLayout));
            }

            // setupGrid also stores grid in gridView, which reset needs.
            setupGrid(grid);

        } catch (Throwable e) {

            CrashReporter.report(e, true);

        }
    }

    /**
     * Returns to the first page and clears the pager's counters, so the next scroll starts paging
     * from the beginning. gridView stays null until setupGrid has run.
     */
    public void reset() {
        pageIndex = 0;

        if (gridView != null) {
            gridView.setSelection(0);
        }

        if (scrollListener != null) {
            scrollListener.atEdge = true;
            scrollListener.pageCount = 0;
            scrollListener.lastOffset = 0;
        }
    }

    /**
     * Acts only while this.pageIndex is 0; the pageIndex argument is used only to build the cache
     * key. Clearing pageData lets PageResultPoster accept the cached result, unless cacheData sets
     * pageData first, in which case the cached page is dropped.
     */
    public void loadPage(String cacheTag, int pageIndex) {

        if (this.pageIndex == 0) {

            pageData = null;

            // Try cache
            ReservoirCache cache = ReservoirCache.getInstance();
            PageLoadCallback callback = new PageLoadCallback(this, cacheTag);
            try {
                // Nothing is read when the cache is not ready or no activity is current. The key
                // must already exist, so a cache miss produces no callback at all.
                if (cache.ensureInitialized() && ActivityStack.instance.getCurrentActivity() != null) {
                    String key = cache.buildWrapperKey(cacheTag, pageIndex);
                    if (Reservoir.contains(key)) {
                        Reservoir.getAsync(key, EntityBatch.class, new CacheGetCallback(cache, callback));
                    }
                }
            } catch (Exception e1) {
                CrashReporter.report(e1, true);
            }
        }
    }

    public abstract void onPageRequested(int pageIndex);

    public void onPageChanged(int index) {
    }

    /**
     * Works only on the first page. It replaces pageData before the asynchronous write, so a cache
     * read still in flight is ignored when it arrives.
     */
    public void cacheData(BaseModel[] items, final String cacheTag, final int pageIndex) {

        if (this.pageIndex == 0) {
            try {
                pageData = new EntityBatch();
                pageData.setItems(items);
                ReservoirCache cache = ReservoirCache.getInstance();
                EntityBatch batch = pageData;
                try {
                    if (cache.ensureInitialized() && ActivityStack.instance.getCurrentActivity() != null) {
                        Reservoir.putAsync(cache.buildWrapperKey(cacheTag, pageIndex), batch, new CachePutNoOp(cache));
                    }
                } catch (Exception e1) {
                    CrashReporter.report(e1, true);
                }

            } catch (Exception e) {

                CrashReporter.report(e, true);
            }
        }
    }

    /**
     * For example, with pageIndex 2 this returns page=2&recordCount=50.
     */
    public String buildQuery() {
        return Util.builderOf("page=")
                .append(String.valueOf(this.pageIndex))
                .append("&recordCount=")
                .append(String.valueOf(50))
                .toString();
    }
}
