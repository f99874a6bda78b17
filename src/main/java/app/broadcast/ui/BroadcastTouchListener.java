/*
 * Records the time of every touch on the broadcast screen and passes the same event on to four
 * child views: the surface, the player and two join views. Each view gets the event only if it is
 * visible, narrower than the screen and contains the touch point. The four checks are independent,
 * so views that overlap can all receive one touch. Any exception during lookup or dispatch is
 * reported instead of thrown, and the listener never consumes the event.
 */
package app.broadcast.ui;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import app.image.LayoutUtils;
import app.support.CrashReporter;
import app.support.DateUtils;

import com.erra.dating.app.R;

import java.util.Objects;

public class BroadcastTouchListener implements View.OnTouchListener {
    
    public final BroadcastScreen host;
    
    public BroadcastTouchListener(BroadcastScreen host) {
        this.host = host;
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The touch time is stored before any view lookup, so it is recorded even when the lookups
        // below throw.
        this.host.lastTouchTime = DateUtils.currentTimeMillis();
        BroadcastScreen holder = this.host;
        Objects.requireNonNull(holder);
        
        try {
            View surfaceView = holder.activity.findViewById(R.id.broadcast_surface_view);
            View playerView = holder.activity.findViewById(R.id.broadcast_player_view);
            View joinView1 = holder.activity.findViewById(R.id.broadcast_player_join_view1);
            View joinView2 = holder.activity.findViewById(R.id.broadcast_player_join_view2);
            // The width test below uses the screen width in pixels and the measured widths of the
            // views.
            Point screenSize = LayoutUtils.getScreenSize(holder.activity);
            
            // forward the touch to visible views narrower than the screen that contain it
            if (surfaceView.getVisibility() == View.VISIBLE && surfaceView.getMeasuredWidth() < screenSize.x && holder.isTouchInside(event, surfaceView)) {
                // A view whose measured width equals or exceeds the screen width is skipped; for
                // example, a 1080 px view on a 1080 px screen never gets the event.
                surfaceView.dispatchTouchEvent(event);
            }
                                             
            if (playerView.getVisibility() == View.VISIBLE && playerView.getMeasuredWidth() < screenSize.x && holder.isTouchInside(event, playerView)) {
                playerView.dispatchTouchEvent(event);
            }
                                             
            if (joinView1.getVisibility() == View.VISIBLE && joinView1.getMeasuredWidth() < screenSize.x && holder.isTouchInside(event, joinView1)) {
                joinView1.dispatchTouchEvent(event);
            }
        
            if (joinView2.getVisibility() == View.VISIBLE && joinView2.getMeasuredWidth() < screenSize.x && holder.isTouchInside(event, joinView2)) {
                joinView2.dispatchTouchEvent(event);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        
        // Returning false leaves the touch unconsumed, so the view this listener is attached to
        // still handles it normally.
        return false;
    }
    
}
