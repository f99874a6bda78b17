/*
 * Runs once per timer tick during a broadcast and does two separate jobs. It counts ticks in the
 * service's startTime and sends event 412 for the current room every sendInterval ticks. It also
 * watches a connection attempt that has not reached RTMP-connected within connectTimeout. When
 * that happens it shows a disconnect snackbar and asks the publisher to restart. All state is read
 * from and written back to the shared BroadcasterService.
 */
package app.broadcast.ui;

import com.erra.dating.app.R;
import com.mobile.eris.broadcast.BroadcasterService;

import java.util.TimerTask;

import net.midezo.yasea.SrsPublisher;

import app.api.mapper.AppState;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

public class BroadcastWatchdog extends TimerTask {
    @Override
    public void run() {
        // startTime is a tick counter here, not a timestamp. It grows by one per run.
        service.startTime++;
        Integer sendInterval = AppState.instance.settings.cacheSize;
        if (sendInterval != null) {
            // For example, with cacheSize 30 the event fires on ticks 30, 60, 90 and so on. A
            // value of zero would make the modulo throw ArithmeticException.
            if (service.startTime % sendInterval == 0) {
                BroadcastEventHandler events = service.activity.screen.apiClient;
                events.dispatchEvent(events.screen.currentUser.roomId, "", 412);
            }
        }

        if (service.connecting && !service.rtmpConnected) {
            if (DateUtils.currentTimeMillis() - service.sessionStart > service.connectTimeout) {
                // Resetting sessionStart restarts the timeout window. The snackbar and restart
                // then repeat at most once per connectTimeout, not on every tick.
                service.sessionStart = DateUtils.currentTimeMillis();
                // The duration is 10 * 60000 = 600000 ms.
                service.activity.showSnackBar(StringUtils.getString(R.string.live_error_broadcast_disconnected), 10 * 60000);
                try {
                    SrsPublisher publisher = service.publisher;
                    if (publisher != null) {
                        publisher.restartBroadcasting();
                    }
                } catch (Exception e) {
                    CrashReporter.instance.report(e, true);
                }
            }
        }
    }

    public BroadcastWatchdog(BroadcasterService broadcasterService) {

        this.service=broadcasterService;
    }

    public final BroadcasterService service;
}
