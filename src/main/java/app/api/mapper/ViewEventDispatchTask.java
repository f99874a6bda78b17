/*
 * Timer task that, every 15 seconds, clears notification views that are on screen and then shows
 * the next queued notification. When viewHolders has entries, each non-null view gets a
 * SlideOutRunnable on its owning activity's UI thread, carrying a callback that dequeues one
 * notification, and the holder map is emptied. With no views, the callback runs at once on the
 * timer thread.
 */
package app.api.mapper;

import android.app.Activity;
import android.view.View;

import app.base.ui.BaseActivity;
import app.notification.NotificationQueue;
import app.notification.NotificationViewTask;
import app.notification.SlideOutRunnable;
import app.support.CrashReporter;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import java.util.Map;
import java.util.TimerTask;

public class ViewEventDispatchTask extends TimerTask {

    /**
     * Queue and on-screen view map shared with the notification runnables.
     */
    public final NotificationQueue viewQueue;

    public ViewEventDispatchTask(TaskScheduler controller, NotificationQueue viewQueue) {
        this.viewQueue = viewQueue;
    }

    @Override
    public void run() {
        /**
         * Active notification views are passed the callback;
         * without any, the next queued notification is shown directly
         */
        NotificationQueue.Callback dispatchCallback = new NotificationQueue.Callback() {
            @Override
            public void onComplete() {
                try {
                    if(viewQueue != null) {
                        if(viewQueue.queue != null) {
                            if (!viewQueue.queue.isEmpty()) {
                                // The notification is removed here even when it is not shown
                                // below, so one dequeued while the broadcast screen is on top is
                                // lost.
                                Map<String, String> notifData = viewQueue.queue.poll();
                                if(notifData != null) {
                                    NotificationQueue notificationQueue = viewQueue;
                                    Activity currentActivity = ActivityStack.instance.getCurrentActivity();
                                    // Matched by class name; while a LiveVideoBroadcastActivity is
                                    // on top, or no activity is, nothing is shown.
                                    if(currentActivity != null && !currentActivity.getClass().getName().equals(LiveVideoBroadcastActivity.class.getName())) {
                                        currentActivity.runOnUiThread(new NotificationViewTask(notificationQueue, notifData));
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Throwable e) {
                    CrashReporter.instance.report(e, true);
                    try {
                        if(viewQueue != null) {
                            if(viewQueue.queue != null) {
                                // After a failure, every queued notification is dropped rather
                                // than retried on the next run.
                                viewQueue.queue.clear();
                            }
                        }
                    }
                    catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        };
        if (viewQueue.viewHolders != null && viewQueue.viewHolders.size() > 0) {
            for (View view : viewQueue.viewHolders.keySet()) {
                if (view != null) {
                    BaseActivity holderActivity = viewQueue.viewHolders.get(view);
                    // Runs on the UI thread of the activity that owns the view, since view changes
                    // must happen there.
                    holderActivity.runOnUiThread(new SlideOutRunnable(viewQueue, view, dispatchCallback));
                }
            }
            // Cleared right after posting, so the next run treats these views as gone; the
            // runnables already hold their own view references.
            viewQueue.viewHolders.clear();
        }
        else {
            dispatchCallback.onComplete();
        }
    }
}
