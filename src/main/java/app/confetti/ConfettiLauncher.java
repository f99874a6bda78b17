/*
 * Starts one of four confetti effects over the activity's broadcast_gif_animation_view layout.
 * Each effect builds a ConfettiTrajectory and a piece source, then fills in the public fields and
 * setters of a ConfettiManager before calling start(). Spread and drop pass all given bitmaps, and
 * their count, to a ConfettiBitmapSource. Color-cycle and big confetti use a factory that builds
 * every piece from the first bitmap. Every effect uses delay 0, a 3000 ms lifetime and density 25,
 * turns off touch on the container, and passes on the caller's callback.
 */
package app.confetti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;

import java.util.List;
import java.util.Random;

public class ConfettiLauncher {
    /**
     * Created by getInstance on its first call.
     */
    public static ConfettiLauncher instance;

    /**
     * Layout size is read at call time, so the layout must already be measured. The burst starts
     * at the horizontal centre, two fifths down: a 1000x1500 layout gives (500, 600).
     */
    public void launchSpread(BaseActivity activity, List<Bitmap> confettiBitmaps, ConfettiManager.ConfettiCallback callback) {
        RelativeLayout layout = activity.findViewById(R.id.broadcast_gif_animation_view);
        int x = layout.getWidth() / 2;
        int y = (layout.getHeight() / 5) * 2; // two fifths down from the top
        ConfettiSettings settings = new ConfettiSettings(layout);
        Context context = layout.getContext();
        int totalPieces = confettiBitmaps.size();

        ConfettiBitmapSource confettiSource = new ConfettiBitmapSource(settings, confettiBitmaps, totalPieces);

        ConfettiTrajectory confettiTrajectory = new ConfettiTrajectory(x, y);
        ConfettiManager confettiManager = new ConfettiManager(context, confettiSource, confettiTrajectory, layout);

        confettiManager.emissionTime = 1000;
        // Bounds cover the whole layout at its current size.
        confettiManager.bounds = new Rect(0, 0, layout.getWidth(), layout.getHeight());
        confettiManager.setXVelocity(0, ConfettiSettings.MIN_SPEED);
        confettiManager.setYVelocity(0, ConfettiSettings.MIN_SPEED);
        // shared interpolator, created on first use
        if (ConfettiDefaults.interpolator == null) {
            ConfettiDefaults.interpolator = new ConfettiInterpolator();
        }
        confettiManager.interpolator = ConfettiDefaults.interpolator;
        confettiManager.minRotation = 180;
        confettiManager.maxRotation = 180;
        confettiManager.setRotation(360, 180);
        confettiManager.setRotationSpeed(360);
        // The settings object gets a reference to its manager only after the manager is built.
        settings.manager = confettiManager;
        confettiManager.delay = 0;
        confettiManager.timeToLive = 3000;
        confettiManager.callback = callback;
        confettiManager.setPieceDensity(25);
        // This replaces the 180 limits set above, so start() sees a rotation range of 0 to 0.
        confettiManager.minRotation = 0;
        confettiManager.maxRotation = 0;
        confettiManager.offsetX = 0;
        confettiManager.offsetY = 0;
        confettiManager.container.setTouchEnabled(false);
        confettiManager.start();
    }

    /**
     * Pieces start one confetti size up and left of the layout's top-left corner.
     */
    public void launchDrop(BaseActivity activity, List<Bitmap> confettiBitmaps, ConfettiManager.ConfettiCallback callback) {
        int defaultSize = activity.getResources().getDimensionPixelSize(R.dimen.default_confetti_size);
        int x = -defaultSize;
        int y = -defaultSize;
        ConfettiTrajectory confettiTrajectory = new ConfettiTrajectory(x, y);
        RelativeLayout layout = activity.findViewById(R.id.broadcast_gif_animation_view);
        ConfettiSettings settings = new ConfettiSettings(layout);
        Context context = layout.getContext();
        int totalPieces = confettiBitmaps.size();

        ConfettiBitmapSource confettiSource = new ConfettiBitmapSource(settings, confettiBitmaps, totalPieces);

        ConfettiManager confettiManager = new ConfettiManager(context, confettiSource, confettiTrajectory, layout);

        confettiManager.setXVelocity(0, ConfettiSettings.MAX_SPEED);
        confettiManager.setYVelocity(ConfettiSettings.MIN_SPEED, ConfettiSettings.MAX_SPEED);
        confettiManager.minRotation = 180;
        confettiManager.maxRotation = 180;
        confettiManager.setRotation(360, 180);
        confettiManager.setRotationSpeed(360);
        settings.manager = confettiManager;

        int slowSpeed = activity.getResources().getDimensionPixelOffset(R.dimen.default_velocity_slow);
        int normalSpeed = activity.getResources().getDimensionPixelOffset(R.dimen.default_velocity_normal);
        int fastSpeed = activity.getResources().getDimensionPixelOffset(R.dimen.default_velocity_fast);
        // cManager is the same object as confettiManager, which was stored in settings.manager
        // just above, so these setters apply to it again.
        ConfettiManager cManager = settings.manager;
        cManager.setXVelocity(fastSpeed, slowSpeed);
        // Dimension speeds become acceleration divided by 1,000,000 and fade speed divided by
        // 2000. A slow speed of 50 gives acceleration 0.00005 and fade 0.025, and X acceleration
        // is negative.
        cManager.accelerationX = -fastSpeed /1000000f;
        cManager.accelerationY = slowSpeed / 1000000f;
        cManager.friction = 0;
        cManager.fadeSpeed = slowSpeed / 2.0f / 1000.0f;
        cManager.callback = callback;
        cManager.setYVelocity(normalSpeed, slowSpeed/2);

        cManager.delay = 0;
        cManager.timeToLive = 3000L;
        cManager.setPieceDensity(25.0f);
        cManager.container.setTouchEnabled(false);
        cManager.start();

    }

    /**
     * Pieces start along a line one confetti size above the layout, from x 0 to the layout width.
     * Each piece blends from pink to light orange over a 1000 ms cycle.
     */
    public void launchColorCycle(BaseActivity activity, List<Bitmap> confettiBitmaps, ConfettiManager.ConfettiCallback callback) {
        RelativeLayout layout = activity.findViewById(R.id.broadcast_gif_animation_view);
        int confettiSize = activity.getResources().getDimensionPixelSize(R.dimen.default_confetti_size);
        int slowAcceleration = activity.getResources().getDimensionPixelOffset(R.dimen.default_velocity_slow);
        int normalVelocity = activity.getResources().getDimensionPixelOffset(R.dimen.default_velocity_normal);

        int startColor = activity.getResources().getColor(R.color.transparentPinkColor);
        int endColor =  activity.getResources().getColor(R.color.transparentLightOrange);

        int x = 0;
        int y = -confettiSize;
        int x2 = layout.getWidth();
        int y2 = y;
        ConfettiTrajectory confettiTrajectory = new ConfettiTrajectory(x, y, x2, y2);

        // The factory reads confettiBitmaps.get(0) for each piece, so an empty list throws when
        // the first piece is created.
        ConfettiPieceFactory factory = new ConfettiPieceFactory() {
            @Override
            public ConfettiPieceBase create(Random random) {
                return new ColorCyclingConfetti(confettiBitmaps.get(0), startColor, endColor, 1000, random);
            }
        };

        ConfettiManager confettiManager = new ConfettiManager(activity, factory, confettiTrajectory, layout);
        confettiManager.setXVelocity(0, slowAcceleration/2);
        confettiManager.setYVelocity(normalVelocity, slowAcceleration/2);
        confettiManager.minRotation = 180;
        confettiManager.maxRotation = 180;
        confettiManager.setRotation(360, 180);
        confettiManager.setRotationSpeed(360);
        confettiManager.delay = 0;
        confettiManager.timeToLive = 3000L;
        confettiManager.callback = callback;
        confettiManager.setPieceDensity(25);
        confettiManager.container.setTouchEnabled(false);
        confettiManager.start();
    }

    /**
     * Same line emitter as the color cycle, but it uses the larger size dimension and plain pieces
     * with rotation fixed at 0.
     */
    public void launchBigConfetti(BaseActivity activity, List<Bitmap> confettiBitmaps, ConfettiManager.ConfettiCallback callback) {
        RelativeLayout layout = activity.findViewById(R.id.broadcast_gif_animation_view);
        int confettiSize = activity.getResources().getDimensionPixelSize(R.dimen.big_confetti_size);
        int slowAcceleration = activity.getResources().getDimensionPixelOffset(R.dimen.default_velocity_slow);
        int normalVelocity = activity.getResources().getDimensionPixelOffset(R.dimen.default_velocity_normal);

        int x = 0;
        int y = -confettiSize;
        int x2 = layout.getWidth();
        int y2 = y;
        ConfettiTrajectory confettiTrajectory = new ConfettiTrajectory(x, y, x2, y2);

        ConfettiPieceFactory factory = new ConfettiPieceFactory() {
            @Override
            public ConfettiPieceBase create(Random random) {
                return new ConfettiPiece(confettiBitmaps.get(0));
            }
        };

        ConfettiManager confettiManager = new ConfettiManager(activity, factory, confettiTrajectory, layout);

        confettiManager.setXVelocity(0, slowAcceleration/2);
        confettiManager.setYVelocity(normalVelocity, slowAcceleration/2);
        confettiManager.callback = callback;

        confettiManager.container.setTouchEnabled(false);
        confettiManager.delay = 0;
        confettiManager.timeToLive = 3000L;
        confettiManager.setPieceDensity(25);
        confettiManager.minRotation = 0;
        confettiManager.maxRotation = 0;
        confettiManager.offsetX = 0;
        confettiManager.offsetY = 0;
        confettiManager.start();

    }

    /**
     * Creates the shared launcher on first use and returns the same one afterwards.
     */
    public static ConfettiLauncher getInstance() {
        if (instance == null)
            instance = new ConfettiLauncher();

        return instance;
    }
}
