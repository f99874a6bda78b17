/*
 * Passed to viewerTracker.applyEnabled during the user's own 401 event. On success it hands that
 * event body's "<bnm_queue>" section to the tracker's queue parser. An empty section, or onFailed,
 * changes nothing.
 */
package app.broadcast.ui;

import app.api.mapper.ResultCallback;
import app.image.LayoutUtils;
import app.support.StringUtils;

public class QueueCallback implements ResultCallback {
    public final MessageRunnable runnable;

    public QueueCallback(MessageRunnable runnable){
        this.runnable = runnable;
    }

    @Override
    public void onSuccesfull(Object... params) {
        final String action = LayoutUtils.extractBetweenMarkers(runnable.body, "<bnm_queue>");
        if(!StringUtils.isEmpty(action))
            runnable.owner.screen.viewerTracker.parseQueue(action);
    }

    @Override
    public void onFailed(Object... params) {

    }
}
