/*
 * Handles a swipe-to-refresh by resetting the host grid controller's paging and scroll state, then
 * requesting its first page again.
 */
package app.api.mapper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.support.CrashReporter;

public class PullRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    //region Fields
    public final PagedGridController host;
    public final SwipeRefreshLayout refreshLayout;
    //endregion

    //region Constructors
    public PullRefreshListener(PagedGridController inHost, SwipeRefreshLayout inSwipeLayout) {
        host = inHost;
        refreshLayout = inSwipeLayout;
    }
    //endregion

    //region Interface Implementations
    @Override
    public void onRefresh() {
        try {
            host.scrollListener.atEdge = true;
            host.scrollListener.pageCount = 0;
            host.scrollListener.lastOffset = 0;

            host.pageIndex = 0;
            host.onPageRequested(0);
            // The spinner is cleared right after onPageRequested returns.
            refreshLayout.setRefreshing(false);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
    //endregion
}
