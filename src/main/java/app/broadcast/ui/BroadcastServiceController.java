/*
 * Starts, binds and stops the broadcaster service for a live broadcast, and loads the
 * broadcaster's small avatar before the start. loadAvatar builds the image URL from the session.
 * Its listener chain, AvatarLoadCallback and then AvatarUpdateTask on a new thread, stores the
 * bitmap in avatar and calls startBroadcastService. Both loadAvatar and startBroadcastService go
 * through the activity field, so it must be set first, as the two-argument constructor does;
 * otherwise the resulting exception is only reported.
 */
package app.broadcast.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RelativeLayout;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.broadcast.BroadcasterService;
import com.mobile.eris.custom.ImageViewObserver;

import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.model.Session;
import app.support.AppUtils;
import app.support.CrashReporter;

public class BroadcastServiceController {
    /**
     * Shared default instance built with the no-argument constructor, so its activity and
     * broadcast start out null.
     */
    public static BroadcastServiceController instance =
            new BroadcastServiceController();

    public Session broadcast;
    public LiveVideoBroadcastActivity activity;
    public Bitmap avatar;

    /**
     * A null context makes this a no-op. A service that is already running is stopped through the
     * activity before it is started again.
     */
    public static void startBroadcastService(BroadcastServiceController controller, Context context) {
        if (context != null) {
            try {
                boolean isRunning = AppUtils.isServiceRunning(context, BroadcasterService.class);
                Intent serviceIntent = new Intent(context, BroadcasterService.class);
                if (isRunning)
                    controller.activity.stopService(serviceIntent);
                // From Android O on, the service is started with startForegroundService, which
                // obliges the service to call startForeground soon after; older versions use plain
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(serviceIntent);
                else
                    context.startService(serviceIntent);
                // Flags 0 means the bind does not create the service itself; it only connects the
                // activity's serviceConnection to the instance started just above.
                controller.activity.bindService(new Intent(controller.activity, BroadcasterService.class), controller.activity.serviceConnection, 0);
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }

    /**
     * Does nothing without a session. The avatar is fetched as a bitmap into a detached 60dp
     * observer view, and on this path the service starts only once that load reports a changed
     * image.
     */
    public void loadAvatar(Context context) {
        try {
            if (broadcast != null) {
                // The session's endTime is sent as the personId query value.
                final String url = AppUtils.getServerBaseUrl() + "/image?personId="
                        + broadcast.endTime + "&smallImage=true";
                final ImageViewObserver avatarLoader = new ImageViewObserver(activity.getApplicationContext());
                int size = LayoutUtils.dpToPx(activity, 60);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                avatarLoader.setLayoutParams(params);
                avatarLoader.setImageChangeListener(new AvatarLoadCallback(this, context));
                ImageLoader.instance.loadImageWithStyle(url, avatarLoader, "loadAsBitmap");
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Unbinding is tried only when the activity holds both a service reference and a connection
     * and the service is running. Its errors are printed and swallowed, so the stopService below
     * still runs.
     */
    public void stopBroadcastService(Context context) {
        try {
            if (activity != null) {
                try {
                    if (activity.broadcasterService != null)
                        if (activity.serviceConnection != null &&
                                AppUtils.isServiceRunning(activity, BroadcasterService.class))
                            activity.unbindService(activity.serviceConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stops the service through the given context, whether or not the unbind above
            // succeeded.
            if (AppUtils.isServiceRunning(context, BroadcasterService.class))
                context.stopService(new Intent(context, BroadcasterService.class));
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    public BroadcastServiceController() {
    }

    /**
     * Ties the controller to one activity and session, which loadAvatar and startBroadcastService
     * read.
     */
    public BroadcastServiceController(LiveVideoBroadcastActivity activity3, Session session) {
        this.activity = activity3;
        this.broadcast = session;
    }
}
