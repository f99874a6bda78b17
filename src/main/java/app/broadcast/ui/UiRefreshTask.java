/*
 * Runnable that may run on any thread and moves onto the activity's UI thread to show a new-joiner
 * notice for one chat item. Failures there are reported with the false flag.
 */
package app.broadcast.ui;

import app.model.ChatItem;
import app.support.CrashReporter;

public class UiRefreshTask implements Runnable {

    private final BroadcastEffects effects;
    private final ChatItem chatItem;

    public UiRefreshTask(BroadcastEffects effects, ChatItem chatItem) {
        this.effects = effects;
        this.chatItem = chatItem;
    }

    @Override
    public void run() {
        // The notice is built on the UI thread because showNewJoiner changes views, which must
        // happen on that thread.
        effects.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BroadcastEffects.showNewJoiner(effects, chatItem);
                }catch (Exception e){
                    CrashReporter.instance.report(e, false);
                }
            }
        });
    }

}
