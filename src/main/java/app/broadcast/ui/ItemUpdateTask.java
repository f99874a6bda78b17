/*
 * Runnable that may run on any thread and moves onto the activity's UI thread to show the group
 * welcome for a session. Failures there are reported with the false flag.
 */
package app.broadcast.ui;

import app.model.Session;
import app.support.CrashReporter;

public class ItemUpdateTask implements Runnable {

    private final BroadcastEffects effects;
    private final Session session;

    public ItemUpdateTask(BroadcastEffects effects, Session session) {
        this.effects = effects;
        this.session = session;
    }

    @Override
    public void run() {
        // runOnUiThread is needed because showGroupWelcome changes views, which must happen on the
        // UI thread.
        effects.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BroadcastEffects.showGroupWelcome(effects, session);
                }catch (Exception e){
                    CrashReporter.instance.report(e, false);
                }
            }
        });
    }

}
