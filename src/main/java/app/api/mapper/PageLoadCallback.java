/*
 * Receives a cached first page from the cache read started in PagedGridController.loadPage. It
 * hands the page, keyed by the cache tag, to a PageResultPoster that runs on the session
 * activity's UI thread; failures are ignored.
 */
package app.api.mapper;

import app.support.SessionManager;

public class PageLoadCallback implements ResultCallback {

    public final PagedGridController outer;
    public final String key;

    public PageLoadCallback(PagedGridController outer, String cacheTag) {
        this.outer = outer;
        this.key = cacheTag;
    }

    @Override
    public void onSuccesfull(Object... data) {

        SessionManager.getInstance().activity.runOnUiThread(new PageResultPoster(this, data));

    }

    @Override
    public void onFailed(Object... data) {
    }
}
