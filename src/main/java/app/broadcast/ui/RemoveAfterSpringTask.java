/*
 * Runs after a spring move and its wait. It removes the view from its current parent when
 * requested, then calls the move's callback, so the callback comes after the removal has been
 * queued.
 */
package app.broadcast.ui;

import android.widget.RelativeLayout;

public class RemoveAfterSpringTask implements Runnable {
    public final SpringEndListener listener;

    public RemoveAfterSpringTask(SpringEndListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.task.removeOnEnd) {
            this.listener.task.effects.removeViewSafely((RelativeLayout)this.listener.task.view.getParent(), this.listener.task.view);
        }
        if (this.listener.task.callback != null) {
            this.listener.task.callback.onSuccesfull();
        }
    }
}
