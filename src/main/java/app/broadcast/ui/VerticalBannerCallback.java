/*
 * Image-load callback that shows a banner in the middle of the screen. The banner is added,
 * centered horizontally, and dropped from just above the top edge to the vertical center. It holds
 * for five seconds, then rises back off the top. At the end it is removed and its observer's
 * images are released. Both moves take 600 ms, slower than the 500 ms of the sideways banner.
 */
package app.broadcast.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.widget.RelativeLayout;

import app.image.LayoutUtils;
import app.support.CrashReporter;

import com.mobile.eris.custom.ImageViewObserver;

public class VerticalBannerCallback implements ImageViewObserver.BitmapLoadListener{

    private final BroadcastEffects effects;
    private final RelativeLayout banner;
    private final RelativeLayout layout;
    private final ImageViewObserver observer;

    public VerticalBannerCallback(BroadcastEffects effects, RelativeLayout layout, RelativeLayout banner, ImageViewObserver observer) {
        this.effects = effects;
        this.layout = layout;
        this.banner = banner;
        this.observer = observer;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // The banner is added first. The posted block below then runs after it has been laid out,
        // so its measured size is known.
        layout.addView(banner);
        banner.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Point screenSize = LayoutUtils.getScreenSize(effects.activity);
                    // Integer division applies. On a 1080 px screen a 300 px banner gets x = 540 -
                    // 150 = 390.
                    banner.setX(screenSize.x / 2 - banner.getMeasuredWidth() / 2);
                    // A y of minus the measured height places the banner entirely above the screen
                    // before it becomes visible.
                    banner.setY(-banner.getMeasuredHeight());
                    banner.setVisibility(android.view.View.VISIBLE);
                    // Example: a 1920 px screen and a 400 px banner give a target y of 960 - 200 =
                    // 760.
                    ObjectAnimator yAnim = ObjectAnimator.ofFloat(banner, "y", screenSize.y / 2 - banner.getMeasuredHeight() / 2);
                    yAnim.setDuration(600);
                    yAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The 5000 ms hold starts when the drop ends, so the banner sits
                            // centered for five seconds.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The banner goes back to the same y above the top that it
                                    // started from, leaving upward.
                                    ObjectAnimator yAnim = ObjectAnimator.ofFloat(banner, "y", -banner.getMeasuredHeight());
                                    yAnim.setDuration(600);
                                    yAnim.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Removal comes before images are released with a null
                                            // id, the same cleanup order as the sideways banner.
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
                            }, 5000);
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
