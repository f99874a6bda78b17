/*
 * Plays Lottie animations as overlay views inside a container supplied by the caller, and fetches
 * preview bitmaps for remote animations. showAnimation first cancels the looping views tracked in
 * the shared animations list. It then builds a LottieAnimationView with layout params that match
 * the container type, loads the composition from a URL or from the bundled lottie/ assets folder,
 * adds the view and starts playback on a posted task. When playback ends or is cancelled, the view
 * is removed through removeViewLater unless keepViewOnEnd is set. loadPreview first reads an image
 * from the on-disk zip cache, and only when none is found does it start a URL load, reading the
 * cache again once the composition has loaded.
 */
package app.api.mapper;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieOnCompositionLoadedListener;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.support.CrashReporter;
import app.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LottieOverlayManager {

    /**
     * Shared instance. newInstance gives a separate manager with its own animations list, so
     * cancelAnimations on one manager does not touch views started by another.
     */
    public static LottieOverlayManager instance = new LottieOverlayManager();
    /**
     * Holds only views started with repeatCount equal to LottieDrawable.INFINITE, because those
     * never end by themselves; cancelAnimations empties it.
     */
    public List<LottieAnimationView> animations = new ArrayList<>();

    public static LottieOverlayManager newInstance() {
        return new LottieOverlayManager();
    }

    public final Bitmap loadCachedBitmap(final BaseActivity activity, String tag) {
        Bitmap e;

        e = null;
        try {

            String cacheDir = activity.getCacheDir() + "/lottie_network_cache";
            String fileName = "lottie_cache_" + tag.replaceAll("\\W+", "") + ".zip";
            File zipFile = new File(cacheDir, fileName);
            if (zipFile.exists()) {
                // The finally below closes this stream whether or not an image is found.
                ZipInputStream fis = new ZipInputStream(new FileInputStream(zipFile));
                try {
                ZipEntry entry;

                // the first image entry of the cached archive is decoded
                while ((entry = fis.getNextEntry()) != null) {
                    String name = entry.getName();
                    // The test matches substrings, so an entry whose name merely contains one of
                    // these extensions is also decoded.
                    if (name.contains(".png") || name.contains(".webp") || name.contains(".jpg") || name.contains(".jpeg")) {
                        String[] sc = name.split("/");
                        String imageName = sc[sc.length - 1];
                        // Decodes from the stream while it is positioned at this entry's data. If
                        // decodeStream returns null, the caller sees a cache miss.
                        e = BitmapFactory.decodeStream(fis);
                        break;
                    }
                    // Skips to the next entry when this one is not an image.
                    fis.closeEntry();
                }
                } finally {
                    fis.close();
                }
            }

        } catch (Exception e1) {
            CrashReporter.report(e1, true);
        }

        return e;
    }

    /**
     * Delivers a preview bitmap through callback.onSuccesfull: synchronously on a cache hit,
     * otherwise after the URL load. On a miss, nothing is delivered if the load fails or the cache
     * still holds no image afterwards, and onFailed is never called here.
     */
    public void loadPreview(final BaseActivity activity, final String tag, final ResultCallback callback) {

        Bitmap cached = loadCachedBitmap(activity, tag);

        if (cached != null) {
            callback.onSuccesfull(cached);
            return;
        }

        // This view is never added to a layout; it only starts the URL load, and its composition
        // listener then rereads the cache.
        final LottieAnimationView downloadTask = new LottieAnimationView(activity);

        // Load failures are only logged, and the callback receives nothing.
        downloadTask.setFailureListener(new LottieListener<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                try {
                    Log.e("LottieErrorPreview", "Memo:" + result.getMessage());

                } catch (Exception e1) {
                    CrashReporter.report(e1, false);
                }
            }
        });

        downloadTask.addLottieOnCompositionLoadedListener(new LottieOnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {

                try {
                    // Rereads the disk cache instead of using composition, so a preview arrives
                    // only if an image entry is on disk by the time the composition has loaded.
                    final Bitmap cached = loadCachedBitmap(activity, tag);
                    if (cached != null && callback != null) {
                        callback.onSuccesfull(cached);
                    }

                } catch (Exception e1) {
                    CrashReporter.report(e1, true);
                }
            }
        });

        // Starts the load, which ends in one of the two listeners registered above.
        downloadTask.setAnimationFromUrl(tag);
    }

    /**
     * Stops every tracked looping view and removes it through the iterator, which avoids a
     * concurrent modification error while the list is changed during iteration. Cancelling
     * triggers the onAnimationCancel listener set in showAnimation, which schedules removal of the
     * view unless keepViewOnEnd was set.
     */
    public void cancelAnimations() {
        try {
            if (animations != null && animations.size() > 0) {
                Iterator<LottieAnimationView> iterator = animations.iterator();
                while (iterator.hasNext()) {
                    LottieAnimationView next = iterator.next();
                    next.cancelAnimation();
                    iterator.remove();
                }
            }

        } catch (Exception e1) {
            CrashReporter.report(e1, true);
        }
    }

    /**
     * Only one set of looping overlays per manager survives, because earlier infinite animations
     * are cancelled before the new view is created. config.activity, config.container and
     * config.animationName must be non-null; the boxed fields are optional.
     */
    public void showAnimation(final AnimationConfig config) {

        cancelAnimations();

        final LottieAnimationView animationView = new LottieAnimationView(config.activity);

        animationView.setFailureListener(new LottieListener<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                try {
                    Log.e("LottieErrorAnimate", "Memo:" + result.getMessage());

                } catch (Exception e1) {
                    CrashReporter.report(e1, false);
                }
            }
        });

        // Missing sizes default to WRAP_CONTENT and are written back into config, so this call
        // changes the config object.
        if (config.width == null) {
            config.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        if (config.height == null) {
            config.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        // In a LiveVideoBroadcastActivity the view is centred only horizontally, so the
        // composition listener can push it down with a top margin.
        final boolean isLiveVideo = config.activity instanceof LiveVideoBroadcastActivity;

        // Params are set only for RelativeLayout and LinearLayout containers; any other ViewGroup
        // receives the view with whatever params addView gives it.
        if (config.container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(config.width, config.height);
            params.addRule(!isLiveVideo ? RelativeLayout.CENTER_IN_PARENT : RelativeLayout.CENTER_HORIZONTAL);
            animationView.setLayoutParams(params);

            // These params are already attached to the view, so margins added afterwards still
            // take effect.
            if ("FA".equals(config.style)) {
                int margin = LayoutUtils.dpToPx(config.activity, 10);
                params.setMargins(margin, 0, margin, 0);
            }

        } else if (config.container instanceof LinearLayout) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(config.width, config.height);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            animationView.setLayoutParams(params);
        }

        animationView.addLottieOnCompositionLoadedListener(new LottieOnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                try {
                    // scale the height to the screen width and limit it to half the screen plus a margin
                    if (isLiveVideo && "FA".equals(config.style)) {
                        Point p = LayoutUtils.getScreenSize(config.activity);
                        float cWidth = p.x;
                        int   cHeight = (p.y / 2) + LayoutUtils.dpToPx(config.activity, 50);

                        // For example, on a 1080x1920 screen where 50dp is 150px, cHeight is
                        // 960+150=1110. A composition 540 wide and 800 tall gives ratioWidth 2.0
                        // and preferredHeight 1600, which is capped to 800; because 800 < 1110,
                        // the view gets height 800 and topMargin 310.
                        float ratioWidth = cWidth / (composition.getBounds().right - composition.getBounds().left);
                        int preferredHeight = Math.round((composition.getBounds().bottom - composition.getBounds().top) * ratioWidth);
                        // The height never exceeds the composition's own height, so the animation
                        // can be scaled down to fit the width but is never scaled up.
                        int calcHeight = (preferredHeight > (composition.getBounds().bottom - composition.getBounds().top) ? (composition.getBounds().bottom - composition.getBounds().top) : preferredHeight);

                        // When the height would reach cHeight, the params set earlier are left
                        // unchanged.
                        if (calcHeight < cHeight) {
                            animationView.getLayoutParams().height = calcHeight;

                            // Sets the top margin so that the view's bottom edge sits exactly
                            // cHeight from the top.
                            if (animationView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                ((RelativeLayout.LayoutParams) animationView.getLayoutParams()).topMargin = cHeight - calcHeight;
                            }
                        }
                    }

                } catch (Exception e1) {
                    CrashReporter.report(e1, true);
                }
            }
        });

        // Names that start with "http" load from the network; any other name is an asset path
        // under lottie/, so "confetti.json" becomes "lottie/confetti.json".
        if (config.animationName.startsWith("http")) {
            animationView.setAnimationFromUrl(config.animationName);

        } else {
            animationView.setAnimation(Util.builderOf("lottie/").append(config.animationName).toString());
        }

        config.container.addView(animationView);

        // Without a repeatCount the view is not tracked, so cancelAnimations cannot stop it.
        if (config.repeatCount != null) {
            if (config.repeatCount.equals(LottieDrawable.INFINITE)) {
                // Only infinite loops are tracked, because finite animations end and remove
                // themselves through onAnimationEnd.
                animations.add(animationView);
            }
            animationView.setRepeatCount(config.repeatCount);
        }

        if (config.speed != null) {
            animationView.setSpeed(config.speed);
        }

        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removal is posted to the main looper instead of being done inside the animator
                // callback.
                if (!config.keepViewOnEnd) {
                    removeViewLater(LottieOverlayManager.this, config.container, animationView);
                }

                if (config.listener != null) {
                    // The listener is called only on a normal end; a cancelled animation does not
                    // notify it.
                    config.listener.onSuccesfull();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (!config.keepViewOnEnd) {
                    removeViewLater(LottieOverlayManager.this, config.container, animationView);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Posting defers playback until the view just added to the container can run its queued
        // tasks.
        animationView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    animationView.playAnimation();

                } catch (Exception e1) {
                    CrashReporter.report(e1, true);
                }
            }
        });
    }

    /**
     * Does nothing if container or view is null; manager is only passed through to ViewRemover.
     */
    public static void removeViewLater(LottieOverlayManager manager, final ViewGroup container, final View view) {
        if (container != null && view != null) {
            new Handler(Looper.getMainLooper()).post(new ViewRemover(manager, container, view));
        }
    }

    /**
     * Options for one showAnimation call. A null boxed field means not set, and showAnimation
     * fills in width and height.
     */
    public static class AnimationConfig {

        public BaseActivity activity;
        public String animationName;
        public ViewGroup container;
        public Integer repeatCount;
        public Integer width;
        public Integer height;
        public boolean keepViewOnEnd;
        public Float speed;
        public ResultCallback listener;
        public String style;
    }
}
