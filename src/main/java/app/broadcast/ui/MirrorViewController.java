/*
 * Controls the floating mirror of the live player shown on MainActivity. MirrorTouchListener drags
 * it: the press stores the finger offset and the start position in the view's tag, moves go
 * through moveDragView, which keeps it inside the bounds measured in the constructor, and a
 * release near the start, checked by isNearOrigin, calls restoreMirror to move playback back to
 * LiveVideoBroadcastActivity. MirrorGestureListener shows the broadcast controls on a downward
 * fling. dragView and the offsets are shared by these paths and live only from press to release.
 */
package app.broadcast.ui;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.exoplayer2.ui.PlayerView;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import app.image.LayoutUtils;
import app.support.CrashReporter;
import app.support.SessionManager;

public class MirrorViewController {
    /**
     * View being dragged; set on press and cleared on release.
     */
    public View dragView;
    /**
     * Distance from the finger to the view's left and top margins, so the view does not jump under
     * the finger.
     */
    public int dragOffsetX;
    public int dragOffsetY;
    public LiveVideoBroadcastActivity liveActivity;
    /**
     * Width of the live video layout, measured once; it is 0 if that layout was not measured yet.
     */
    public int parentWidth;
    /**
     * Top of the main bottom bar, the lowest point the mirror's bottom edge may reach.
     */
    public int bottomBarTop;
    public int edgeMargin;
    public MainActivity mainActivity;

    /**
     * Bounds are read once here and are not updated if the layout changes later.
     */
    public MirrorViewController(MainActivity mainActivity, LiveVideoBroadcastActivity liveActivity) {
        this.mainActivity = mainActivity;
        this.liveActivity = liveActivity;
        RelativeLayout parent = (RelativeLayout) liveActivity.findViewById(R.id.live_video_view);
        this.parentWidth = parent.getMeasuredWidth();
        parent.getMeasuredHeight();
        this.bottomBarTop = ((RelativeLayout) mainActivity.findViewById(R.id.main_bottom_bar)).getTop();
        this.edgeMargin = LayoutUtils.dpToPx(liveActivity, 3);
    }

    /**
     * Margins follow the finger minus the stored offset, then are clamped. Example: parentWidth
     * 1080, width 300, edgeMargin 9 give a maximum left of 771, so touch x 900 with offset 50
     * (850) becomes 771. Upper bounds are checked last, so a view larger than its bounds ends at a
     * negative margin.
     */
    public static void moveDragView(MirrorViewController controller, int x, int y) {
        if (controller.dragView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controller.dragView.getLayoutParams();
            params.leftMargin = x - controller.dragOffsetX;
            params.topMargin = y - controller.dragOffsetY;
            if (params.leftMargin < 0) {
                params.leftMargin = 0;
            }
            if (params.leftMargin > (controller.parentWidth - params.width) - controller.edgeMargin) {
                params.leftMargin = (controller.parentWidth - params.width) - controller.edgeMargin;
            }
            if (params.topMargin < 0) {
                params.topMargin = 0;
            }
            if (params.topMargin > controller.bottomBarTop - params.height) {
                params.topMargin = controller.bottomBarTop - params.height;
            }
            controller.dragView.setLayoutParams(params);
        }
    }

    /**
     * Compares the current layout with the Rect stored on press, whose right and bottom hold width
     * and height, not edges. Every difference must be under 15 px. Example: start 100,200 and end
     * 110,190 give 10 and 10, so the result is true.
     */
    public static boolean isNearOrigin(MirrorViewController controller) {
        if (controller.dragView == null || controller.dragView.getTag() == null || !(controller.dragView.getTag() instanceof Rect)) {
            return false;
        }
        RelativeLayout.LayoutParams current = (RelativeLayout.LayoutParams) controller.dragView.getLayoutParams();
        Rect origin = (Rect) controller.dragView.getTag();
        int diffX = Math.abs(current.leftMargin - origin.left);
        int diffY = Math.abs(current.topMargin - origin.top);
        int diffW = Math.abs(current.width - origin.right);
        int diffH = Math.abs(current.height - origin.bottom);
        return diffX < 15 && diffY < 15 && diffW < 15 && diffH < 15;
    }

    /**
     * Does nothing unless the mirror container is VISIBLE (0); it is then set GONE (8). With
     * false, only the mirror is hidden; with true, video playback is moved back to the normal
     * player view, through the stream controller when there is one, else by setting the primary
     * player. Navigation back to the live screen then happens for audio-only broadcasts or when a
     * primary player exists.
     */
    public void restoreMirror(boolean restoreToNormalView) {
        LiveStreamController liveStreamController;
        try {
            RelativeLayout mirrorContainer = (RelativeLayout) this.mainActivity.findViewById(R.id.broadcast_player_mirror_view_parent);
            if (mirrorContainer.getVisibility() == 0) {
                boolean isAudioOnly = this.liveActivity.screen.isAudioBroadcast();
                mirrorContainer.setVisibility(8);
                TextView broadcasterPlaceholder = (TextView) this.mainActivity.findViewById(R.id.broadcast_broadcaster_mirror_view);
                PlaybackController player = this.liveActivity.getFirstPlayer();
                if (isAudioOnly) {
                    broadcasterPlaceholder.setVisibility(8);
                } else {
                    PlayerView normalPlayerView = (PlayerView) this.liveActivity.findViewById(R.id.broadcast_player_view);
                    PlayerView mirrorPlayerView = (PlayerView) this.mainActivity.findViewById(R.id.broadcast_player_mirror_view);
                    // The mirror view drops its player before being hidden, also when playback is
                    // not moved back.
                    mirrorPlayerView.setPlayer(null);
                    mirrorPlayerView.setVisibility(8);
                    broadcasterPlaceholder.setVisibility(8);
                    if (restoreToNormalView && player != null && player.primaryPlayer != null && (liveStreamController = player.primaryPlayer.stream) != null) {
                        liveStreamController.moveToPlayerView(normalPlayerView);
                    } else if (restoreToNormalView && player != null && player.primaryPlayer != null) {
                        normalPlayerView.setPlayer(player.primaryPlayer.player);
                    }
                }
                if (restoreToNormalView && (isAudioOnly || (player != null && player.primaryPlayer != null))) {
                    SessionManager.getInstance().navigateTo(this.liveActivity, LiveVideoBroadcastActivity.class);
                    this.liveActivity.findViewById(R.id.broadcast_items_layout).setVisibility(0);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.reportError(e);
        }
    }

    /**
     * Consumes taps and double taps without acting; a fling shows the controls.
     */
    public static class MirrorGestureListener extends GestureDetector.SimpleOnGestureListener {
        public LiveVideoBroadcastActivity liveActivity;
        public int minDistanceX = 100;
        public int minDistanceY = 100;
        public int maxDistanceX = 1000;
        public int maxDistanceY = 1000;

        public MirrorGestureListener(LiveVideoBroadcastActivity liveActivity) {
            this.liveActivity = liveActivity;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float deltaX = e1.getX() - e2.getX();
                float deltaY = e1.getY() - e2.getY();
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);
                if (absDeltaX >= this.minDistanceX) {
                    float maxX = this.maxDistanceX;
                    int comparison = absDeltaX < maxX ? -1 : absDeltaX == maxX ? 0 : 1;
                }
                // deltaY is start minus end, so the controls appear only when the finger moves
                // down 100 to 1000 px. Example: y 300 to 500 gives 200.
                if (absDeltaY >= this.minDistanceY && absDeltaY <= this.maxDistanceY && !(deltaY > 0.0f) && this.liveActivity != null && this.liveActivity.screen != null) {
                    this.liveActivity.screen.setControlsVisible(true);
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
            }
            return true;
        }
    }

    public final class MirrorTouchListener implements View.OnTouchListener {

        public MirrorTouchListener() {
        }

        /**
         * Always consumes the event, so the view receives the whole gesture; an exception returns
         * false.
         */
        @Override // android.view.View.OnTouchListener
        public boolean onTouch(View v, MotionEvent event) {
            try {
                int touchX = (int) event.getRawX();
                int touchY = (int) event.getRawY();
                // Masked with ACTION_MASK (255): 0 is down, 1 up, 2 move.
                switch (event.getAction() & 255) {
                    case 0:
                        MirrorViewController.this.dragView = v;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        MirrorViewController.this.dragOffsetX = touchX - params.leftMargin;
                        MirrorViewController.this.dragOffsetY = touchY - params.topMargin;
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        Rect startPos = new Rect();
                        startPos.left = params2.leftMargin;
                        startPos.top = params2.topMargin;
                        // right and bottom hold width and height, as isNearOrigin expects.
                        startPos.right = params2.width;
                        startPos.bottom = params2.height;
                        v.setTag(startPos);
                        break;
                    case 1:
                        // A release within 15 px of the start, such as a tap, moves playback back
                        // to the normal view.
                        if (MirrorViewController.isNearOrigin(MirrorViewController.this)) {
                            MirrorViewController.this.restoreMirror(true);
                        }
                        if (MirrorViewController.this.dragView != null) {
                            // Clearing the tag leaves the next press to store a fresh start.
                            MirrorViewController.this.dragView.setTag(null);
                            MirrorViewController.this.dragView = null;
                            break;
                        }
                        break;
                    case 2:
                        MirrorViewController.moveDragView(MirrorViewController.this, touchX, touchY);
                        break;
                }
                return true;
            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
                return false;
            }
        }
    }
}
