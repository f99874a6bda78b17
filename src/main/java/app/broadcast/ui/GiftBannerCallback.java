/*
 * Image-load callback that shows a gift banner once its bitmap is ready. The banner is added to
 * the layout, then placed just above the bottom bar with a 40 dp gap. It enters from the right
 * edge and slides to the horizontal center. After three seconds it slides out past the left edge,
 * is removed from the layout, and has its observer's images released. The whole show starts only
 * when the bitmap arrives, so a load that never finishes never adds the banner.
 */
package app.broadcast.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import app.image.LayoutUtils;
import app.support.CrashReporter;

import com.erra.dating.app.R;
import com.mobile.eris.custom.ImageViewObserver;

public class GiftBannerCallback implements ImageViewObserver.BitmapLoadListener {

    private final BroadcastEffects effects;
    private final RelativeLayout banner;
    private final RelativeLayout layout;
    private final ImageViewObserver observer;

    public GiftBannerCallback(BroadcastEffects effects, RelativeLayout layout, RelativeLayout banner, ImageViewObserver observer) {
        this.effects = effects;
        this.layout = layout;
        this.banner = banner;
        this.observer = observer;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // The banner is added before any measuring. The posted block below then runs after it has
        // been laid out, so its measured width and height are known.
        layout.addView(banner);
        banner.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Point screenSize = LayoutUtils.getScreenSize(effects.activity);
                    View bottomLayout = effects.activity.findViewById(R.id.broadcast_bottom_layout);
                    // Example: bottom bar at y 1700, banner 200 px tall, and 40 dp equal to 120 px
                    // give y = 1700 - 200 - 120 = 1380.
                    float nameBoxY = bottomLayout.getY() - banner.getMeasuredHeight() - LayoutUtils.dpToPx(effects.activity, 40);
                    banner.setY(nameBoxY);

                    // start off-screen on the right, then slide to the center
                    banner.setX(screenSize.x);
                    banner.setVisibility(android.view.View.VISIBLE);
                    // This uses integer division on ints. On a 1080 px screen a 401 px banner gets
                    // x = 540 - 200 = 340.
                    ObjectAnimator yAnim = ObjectAnimator.ofFloat(banner, "x", screenSize.x / 2 - banner.getMeasuredWidth() / 2);
                    yAnim.setDuration(500);
                    yAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The hold is 3000 ms after the entry animation ends, so the banner
                            // stays centered for about three seconds.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The target of minus the measured width takes the banner
                                    // fully off the left edge, the side opposite to where it
                                    // entered.
                                    ObjectAnimator yAnim = ObjectAnimator.ofFloat(banner, "x", -banner.getMeasuredWidth());
                                    yAnim.setDuration(500);
                                    yAnim.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // The view is removed first, then images are released
                                            // with a null id, which differs from the gift row's
                                            // id-keyed release.
                                            effects.removeViewSafely(layout, banner);
                                            effects.releaseImages(null, observer);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                    yAnim.start();
                                }
                            }, 3000);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    yAnim.start();
                }catch (Exception e){
                    CrashReporter.instance.report(e, true);
                }
            }
        });
    }

}
