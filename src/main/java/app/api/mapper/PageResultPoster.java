/*
 * Applies a cached first page to its controller on the UI thread. It stores data[0] as the
 * controller's pageData, uses the cache key to pick which array of the batch becomes others, and
 * appends that array to the controller's adapter.
 */
package app.api.mapper;

import app.model.EntityBatch;
import app.support.CrashReporter;

public class PageResultPoster implements Runnable {

    public final PageLoadCallback callback;
    public final Object[] data;

    public PageResultPoster(PageLoadCallback callback, Object[] data) {
        this.callback = callback;
        this.data = data;
    }

    @Override
    public void run() {

        try {

            // The server's first page, once come (cacheData), stays: a cached page after it is dropped.
            if (callback.outer.pageData != null) {
                return;
            }
            // data[0] must be an EntityBatch; any other type throws, and the catch below reports
            // it.
            callback.outer.pageData = ((EntityBatch) data[0]);
            if (callback.outer.pageData != null) {
                if ("msglist".equals(callback.key) ||
                    "giftlist".equals(callback.key) ||
                    "notificationlist".equals(callback.key)) {
                    // For a key that is not listed, others keeps whatever the batch already held.
                    callback.outer.pageData.others = callback.outer.pageData.accounts;

                } else if ("friendlist".equals(callback.key)) {
                    // or for friendlist
                    callback.outer.pageData.others = callback.outer.pageData.sessions;

                } else if ("broadcastlist".equals(callback.key)) {
                    // or for broadcastlist
                    callback.outer.pageData.others = callback.outer.pageData.rooms;

                } else if ("personlist".equals(callback.key)) {
                    // or for personlist
                    callback.outer.pageData.others = callback.outer.pageData.users;

                } else if ("profileviewlist".equals(callback.key)) {
                    // or for visitor list
                    callback.outer.pageData.others = callback.outer.pageData.products;
                }

                Object[] dataItems = callback.outer.pageData.others;
                // An empty or missing array leaves the adapter untouched, but pageData stays set,
                // so a later cached result is still ignored.
                if (dataItems != null && dataItems.length > 0) {
                    final AdAwareBaseAdapter adapter = callback.outer.adapter;
                    callback.outer.adapter.addItems(dataItems, false);

                    // refresh with ads disabled, then enable them again
                    adapter.adsEnabled = false;
                    adapter.notifyDataSetChanged();
                    callback.outer.adapter.adsEnabled = true;
                }
            }

        } catch (Exception e1) {

            CrashReporter.report(e1, true);
        }
    }
}
