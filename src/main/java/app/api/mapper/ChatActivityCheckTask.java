/*
 * Timer task that clears the given chat activity's typingNotified flag on that activity's UI
 * thread, but only while the activity on top of the activity stack has the same class; any
 * throwable goes to the crash reporter.
 */
package app.api.mapper;

import com.mobile.eris.activity.ChatActivity;

import app.support.CrashReporter;

import java.util.TimerTask;

public class ChatActivityCheckTask extends TimerTask {

    public final ChatActivity chatActivity;

    public ChatActivityCheckTask(TaskScheduler controller, ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public void run() {
        try {
            if (chatActivity != null) {
                // The match is by class name, so a different instance of the same chat screen on
                // top also passes.
                if (ActivityStack.instance.getCurrentActivity() != null && ActivityStack.instance.getCurrentActivity().getClass().getName().equals(chatActivity.getClass().getName())) {
                    chatActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatActivity.typingNotified = false;
                        }
                    });
                }
            }
        }
        catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
