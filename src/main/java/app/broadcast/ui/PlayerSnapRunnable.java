/*
 * Runnable that checks, on the UI thread, which of the four broadcast player views are visible and
 * adjusts their layout through the controller. With two or more visible it may ask for a joiner
 * relayout. With one visible, a laid-out view no wider than half the screen is expanded with
 * fillParent. With none visible nothing changes, and errors go to CrashReporter.
 */
package app.broadcast.ui;

import android.view.View;

import com.erra.dating.app.R;

import java.util.ArrayList;

import app.image.LayoutUtils;
import app.support.CrashReporter;

public class PlayerSnapRunnable implements Runnable {

    public final BroadcastController host;

    public PlayerSnapRunnable(BroadcastController host)
    {
        this.host = host;
    }

    @Override
    public void run() {

        // All view reads are posted to the UI thread, so the thread that calls run does not
        // matter.
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    View playerView = host.activity.findViewById(R.id.broadcast_player_view);
                    View surfaceView = host.activity.findViewById(R.id.broadcast_surface_view);
                    View joinView1 = host.activity.findViewById(R.id.broadcast_player_join_view1);
                    View joinView2 = host.activity.findViewById(R.id.broadcast_player_join_view2);

                    ArrayList<View> visibleViews = new ArrayList<>();
                    if(playerView.getVisibility() == View.VISIBLE){
                        visibleViews.add(playerView);
                    }
                    if(surfaceView.getVisibility() == View.VISIBLE){
                        visibleViews.add(surfaceView);
                    }
                    if(joinView1.getVisibility() == View.VISIBLE){
                        visibleViews.add(joinView1);
                    }
                    if(joinView2.getVisibility() == View.VISIBLE){
                        visibleViews.add(joinView2);
                    }
                    if(visibleViews.size() > 1){
                        // On a 1080 px wide screen the threshold is x = 360; a view starting at x
                        // = 540 counts as found.
                        int threeThirdWidth = LayoutUtils.getScreenSize(host.activity).x / 3;
                        boolean clipFound = false;

                        for(View view : visibleViews){
                            if(view.getX() > threeThirdWidth){
                                clipFound = true;
                                break;
                            }
                        }
                        // relayout only when no view sits beyond the first third of the screen
                        if(!clipFound) {
                            host.relayoutJoiners(true);
                        }
                    }else{
                        // Half the screen width: on a 1080 px screen a view 540 px wide or less
                        // qualifies, and a width of 0, not yet laid out, is skipped.
                        int fullWidth = LayoutUtils.getScreenSize(host.activity).x / 2;
                        for(View view : visibleViews){
                            if((view.getWidth() > 0) && (view.getWidth() <= fullWidth)) {
                                host.fillParent(view, false);
                                // This branch sees at most one view, since two or more take the
                                // branch above.
                                break;
                            }
                        }
                    }
                }catch (Exception ex){
                    CrashReporter.instance.report(ex, true);
                }
            }
        });
    }
}
