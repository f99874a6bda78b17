/*
 * Loads the image named by effectName as a bitmap and launches a confetti effect built from that
 * one bitmap. run hops to the UI thread, creates an off-screen 40 dp ImageViewObserver and
 * registers a listener on it. It then asks the shared gif loader to load effectName into that
 * view. When the observer reports a bitmap, a substring of effectName picks the confetti style.
 * Failures at either stage are reported without rethrowing.
 */
package app.broadcast.ui;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.ImageViewObserver;

import app.confetti.ConfettiLauncher;
import app.confetti.ConfettiManager;
import app.image.LayoutUtils;
import app.support.CrashReporter;
import app.support.SessionManager;

import java.util.ArrayList;
import java.util.Objects;

public class ConfettiEffectTask implements Runnable {
    
    public final String effectName;
    public final BroadcastEffects owner;
    
    public ConfettiEffectTask(BroadcastEffects owner, String effectName) {
        this.owner = owner;
        this.effectName = effectName;
    }
    
    @Override
    public void run() {
        // run may be called from any thread; creating and loading the view is posted to the UI
        // thread.
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This view is never added to a layout here; it only serves as the target that
                    // receives the loaded bitmap.
                    ImageViewObserver imageView = new ImageViewObserver(owner.activity);
                    int size = LayoutUtils.dpToPx(owner.activity, 40);
                    imageView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
                    // set listener and wait for callback(onImageChanged)
                    imageView.setImageChangeListener(new ImageViewObserver.ImageChangeListener() {
                        @Override
                        public void onImageChanged(Bitmap bitmap) {
                            // A null bitmap is ignored, so no effect is launched for it.
                            if (bitmap != null) {
                                try {
                                    ArrayList<Bitmap> bitmaps = new ArrayList<>();
                                    bitmaps.add(bitmap);
                                    
                                    // The callback overrides nothing, so the launch is
                                    // fire-and-forget.
                                    ConfettiManager.ConfettiCallback callback = new ConfettiManager.ConfettiCallback() {
                                    };
                                    
                                    // The first matching marker wins, checked in the order point,
                                    // touch, exp, shim. A name containing none of them loads the
                                    // image but launches nothing.
                                    if (effectName.contains("_confetto-point")) {
                                        ConfettiLauncher.getInstance().launchDrop(owner.activity, bitmaps, callback);
                                    } else if (effectName.contains("_confetto-touch")) {
                                        ConfettiLauncher.getInstance().launchBigConfetti(owner.activity, bitmaps, callback);
                                    } else if (effectName.contains("_confetto-exp")) {
                                        ConfettiLauncher.getInstance().launchSpread(owner.activity, bitmaps, callback);
                                    } else if (effectName.contains("_confetto-shim")) {
                                        ConfettiLauncher.getInstance().launchColorCycle(owner.activity, bitmaps, callback);
                                    }
                                } catch (Exception e) {
                                    CrashReporter.instance.report(e, false);
                                }
                            }
                        }
                    });
                    Objects.requireNonNull(SessionManager.getInstance().activity);
                    // The "loadAsBitmap" style makes the load finish through the observer's
                    // onImageChanged callback registered above.
                    MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(effectName, imageView, new String[]{"loadAsBitmap"});
                } catch (Exception e) {
                    CrashReporter.instance.report(e, false);
                }
            }
        });
    }
    
}
