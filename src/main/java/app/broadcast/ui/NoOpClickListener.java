/*
 * Click listener that does nothing. Once set, it makes its view clickable, so taps stop there.
 */
package app.broadcast.ui;

import android.view.View;

public class NoOpClickListener implements android.view.View.OnClickListener 	{

    public NoOpClickListener(BroadcastScreen screen) {
    }

    @Override
    public void onClick(View v) {
    }

}
