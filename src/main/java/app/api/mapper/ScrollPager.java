/*
 * Drives paging for a list from its scroll callbacks: onScroll tracks how many items are loaded,
 * asks the subclass for another page through onPageRequested when the user nears the end (or the
 * top in reverse mode), and reports the last visible position through onPageChanged.
 */
package app.api.mapper;

import android.widget.AbsListView;

import app.support.CrashReporter;

public abstract class ScrollPager implements AbsListView.OnScrollListener {
    public boolean reverse = false;
    public int threshold = 0;
    public int pageCount = 0;
    public int lastOffset = 0;
    /**
     * True while waiting for new items; set after each page request and cleared when the item
     * count grows.
     */
    public boolean atEdge = true;

    public ScrollPager(boolean reverse, int threshold) {
        this.reverse = reverse;
        this.threshold = threshold;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A growing count marks a page as loaded; a shrinking count means the list was reset.
        if (totalItemCount >= this.lastOffset) {
            if (this.atEdge) {
                if (totalItemCount > this.lastOffset) {
                    this.atEdge = false;
                    this.lastOffset = totalItemCount;
                    this.pageCount++;
                }
            }
        } else {
            this.pageCount = 0;
            this.lastOffset = totalItemCount;
            if (totalItemCount == 0) this.atEdge = true;
        }

        // With threshold 20 the grid test gives -2 for 15 items, which blocks requests, and 18 for
        // 40 items, which allows them; threshold must be non-zero, since % by zero throws.
        if (!this.reverse) {

            // a new page is requested only near the end of the list and when the loaded count fits the page grid
            if (this.atEdge || firstVisibleItem + visibleItemCount + 5 < totalItemCount ||
                    (((totalItemCount - totalItemCount % this.threshold) - 2) % this.threshold) < ((this.threshold - 5) - 1)) {
                this.onPageChanged(firstVisibleItem + visibleItemCount);
            } else {
                try {
                    this.onPageRequested(this.pageCount);
                } catch (Throwable t) {
                    CrashReporter.instance.report(t, true);
                }

                this.atEdge = true;
                this.onPageChanged(firstVisibleItem + visibleItemCount);
            }
        } else {
            // Reverse mode requests a page when the first visible item is within 5 of the top and
            // at least threshold items are loaded.
            if (this.atEdge || firstVisibleItem > 5 || totalItemCount < this.threshold) {
                this.onPageChanged(firstVisibleItem + visibleItemCount);
            } else {

                try {
                    this.onPageRequested(this.pageCount);
                } catch (Throwable t) {
                    CrashReporter.instance.report(t, true);
                }

                this.atEdge = true;
                this.onPageChanged(firstVisibleItem + visibleItemCount);
            }
        }
    }

    public abstract void onPageRequested(int totalItemsLoadedSoFar);

    public void onPageChanged(int offset) {
    }
}
