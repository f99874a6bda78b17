/*
 * Touch listener that wakes the broadcast screen when a finger first touches the view.
 */
package app.broadcast.ui;

import android.view.MotionEvent;
import android.view.View;

public class TouchWakeListener implements android.view.View.OnTouchListener 	{

    private final BroadcastScreen screen;

    public TouchWakeListener(BroadcastScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is handled, so one gesture wakes the screen once, not on every move.
        if(event.getAction()==MotionEvent.ACTION_DOWN)
            BroadcastScreen.wakeScreen(screen);
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }

}
