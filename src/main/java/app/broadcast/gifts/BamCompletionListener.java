/*
 * Reacts to the end of a media download for one BAM item. On success it lowers the current user's
 * balance and sends an event describing the item to the live broadcast room. The id and duration
 * given at construction go into the event text. A failed download does nothing.
 */
package app.broadcast.gifts;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.api.mapper.AppState;
import app.broadcast.ui.BroadcastEventHandler;
import app.broadcast.ui.BroadcastScreen;
import app.media.MediaDownloader;
import app.model.AppSettings;
import app.util.Util;

/**
 * One listener is made per download. Through host it reaches the live broadcast activity when the
 * download completes.
 */
public class BamCompletionListener implements MediaDownloader.DownloadCallback {
    public final GiftPanel host;
    public final Long bamId;
    public final Long durationSeconds;

    public BamCompletionListener(GiftPanel giftPanel, Long id, Long durationSeconds) {
        this.host = giftPanel;
        this.bamId = id;
        this.durationSeconds = durationSeconds;
    }

    @Override
    public void onCompleted(boolean success) {
        if (success) {
            GiftPanel.LiveGiftTarget liveHost = host.liveHost;
            AppState configStore = AppState.instance;
            Long userId = configStore.cache.userId;
            AppSettings settings = configStore.settings;
            Integer defaultPage = settings.parseSetting(settings.defaultPage);
            LiveVideoBroadcastActivity liveActivity = liveHost.liveActivity;
            // decrementBalance runs only when the live activity has a broadcast screen. The event send
            // below checks this again on its own.
            if (liveActivity != null && liveActivity.screen != null) {
                BroadcastScreen.decrementBalance(userId, defaultPage);
            }

            // Builds the event body. For id 12 and duration 30 the result is
            // <bmm_id>12</bmm_id><bmm_type>BAM</bmm_type><bmm_duration>30</bmm_duration>.
            // String.valueOf writes a null id or duration as the text null.
            StringBuilder eventXml = Util.builderOf("<bmm_id>");
            eventXml.append(String.valueOf(this.bamId));
            eventXml.append("</bmm_id>");
            eventXml.append("<bmm_type>");
            eventXml.append("BAM");
            eventXml.append("</bmm_type>");
            eventXml.append("<bmm_duration>");
            eventXml.append(String.valueOf(this.durationSeconds));
            eventXml.append("</bmm_duration>");

            GiftPanel.LiveGiftTarget eventHost = host.liveHost;
            String event = eventXml.toString();
            LiveVideoBroadcastActivity eventActivity = eventHost.liveActivity;
            if (eventActivity != null) {
                BroadcastScreen broadcastScreen = eventActivity.screen;
                if (broadcastScreen != null) {
                    BroadcastEventHandler eventHandler = broadcastScreen.apiClient;
                    // The event is sent to the room of the screen's current user, with the fixed
                    // code 436 passed unchanged.
                    eventHandler.dispatchEvent(eventHandler.screen.currentUser.roomId, event, 436);
                }
            }
        }
    }}
