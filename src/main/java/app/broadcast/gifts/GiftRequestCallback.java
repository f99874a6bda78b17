/*
 * Giphy panel listener tied to a gift pager adapter; it keeps the adapter and overrides no
 * callbacks.
 */
package app.broadcast.gifts;

import chat.giphy.GiphyPanel;

public class GiftRequestCallback implements GiphyPanel.GiphyPanelListener {
    public final GiftPagerAdapter pagerAdapter;

    public GiftRequestCallback(GiftPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }
}
