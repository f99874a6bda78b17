package app.confetti;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import app.support.CrashReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Emits pieces from a trajectory over a layout and animates them until they have all lived out,
 * then removes its view and tells the callback. Velocities are in pixels per second,
 * accelerations in pixels per square millisecond, rotations in degrees (per second for speeds).
 */
public class ConfettiManager {

    public final Context context;
    public final ConfettiPieceFactory factory;
    public final ConfettiTrajectory trajectory;
    public final RelativeLayout layout;
    public final ConfettiView container;
    public final Random random = new Random();
    public final List<Particle> particles = new ArrayList<>();

    /**
     * How long pieces keep coming, in ms; 0 emits one burst of pieceDensity pieces.
     */
    public int emissionTime;
    /**
     * Pieces per second while emitting, or the size of the single burst.
     */
    public float pieceDensity = 1;
    public int delay;
    /**
     * Life of each piece in ms.
     */
    public long timeToLive;
    /**
     * Pieces that leave these bounds are dropped; null keeps them for their whole life.
     */
    public Rect bounds;
    public float velocityX;
    public float velocityDeviationX;
    public float velocityY;
    public float velocityDeviationY;
    public float accelerationX;
    public float accelerationY;
    /**
     * Velocity lost per second, in percent.
     */
    public int friction;
    /**
     * Opacity (0 to 1) lost per 10 ms after a piece's life; 0 removes it at once.
     */
    public float fadeSpeed;
    /**
     * Opacity over each piece's life fraction; null keeps pieces fully opaque.
     */
    public Interpolator interpolator;
    public int minRotation;
    public int maxRotation;
    public int rotationSpeed;
    public int offsetX;
    public int offsetY;
    public ConfettiCallback callback;

    public long startTime;
    public int emitted;
    public boolean finished;

    public ConfettiManager(Context context, ConfettiPieceFactory factory, ConfettiTrajectory trajectory, RelativeLayout layout) {
        this.context = context;
        this.factory = factory;
        this.trajectory = trajectory;
        this.layout = layout;
        this.container = new ConfettiView(context, this);
    }

    public void setXVelocity(int velocity, int deviation) {
        this.velocityX = velocity;
        this.velocityDeviationX = deviation;
    }

    public void setYVelocity(int velocity, int deviation) {
        this.velocityY = velocity;
        this.velocityDeviationY = deviation;
    }

    /**
     * Initial rotations fall in initial plus or minus deviation.
     */
    public void setRotation(int initial, int deviation) {
        this.minRotation = initial - deviation;
        this.maxRotation = initial + deviation;
    }

    /**
     * Each piece turns at a speed between -speed and speed degrees per second.
     */
    public void setRotationSpeed(int speed) {
        this.rotationSpeed = speed;
    }

    public void setPieceDensity(float density) {
        this.pieceDensity = density;
    }

    /**
     * Adds the confetti view over the layout after the delay and starts the animation.
     */
    public void start() {
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    layout.addView(container, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    startTime = SystemClock.elapsedRealtime();
                    if (callback != null)
                        callback.onAnimationStart(ConfettiManager.this);
                    container.postOnAnimation(new FrameTask());
                } catch (Exception e) {
                    CrashReporter.report(e, false);
                }
            }
        }, delay);
    }

    /**
     * Removes the view at once; the callback hears the end.
     */
    public void terminate() {
        if (finished)
            return;
        finished = true;
        layout.removeView(container);
        particles.clear();
        if (callback != null)
            callback.onAnimationEnd(this);
    }

    /**
     * Emits the pieces due by now and moves every piece to its place at that time.
     */
    public final void update(long now) {
        long elapsed = now - startTime;
        int due = emissionTime <= 0 ? (int) pieceDensity : (int) (pieceDensity * Math.min(elapsed, emissionTime) / 1000f);
        while (emitted < due) {
            emit(now);
            emitted++;
        }
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            if (!p.update(now))
                it.remove();
        }
        if (particles.isEmpty() && (emissionTime <= 0 || elapsed >= emissionTime))
            terminate();
    }

    public final void emit(long now) {
        float[] point = trajectory.nextPoint(random);
        Particle p = new Particle();
        p.piece = factory.create(random);
        p.bornAt = now;
        p.startX = point[0] + offsetX;
        p.startY = point[1] + offsetY;
        p.velocityX = (velocityX + velocityDeviationX * (random.nextFloat() * 2 - 1)) / 1000f;
        p.velocityY = (velocityY + velocityDeviationY * (random.nextFloat() * 2 - 1)) / 1000f;
        p.rotation = minRotation + random.nextFloat() * (maxRotation - minRotation);
        p.rotationSpeed = rotationSpeed * (random.nextFloat() * 2 - 1) / 1000f;
        particles.add(p);
    }

    /**
     * One emitted piece and its motion.
     */
    public class Particle {
        public ConfettiPieceBase piece;
        public long bornAt;
        public float startX;
        public float startY;
        public float velocityX;
        public float velocityY;
        public float rotation;
        public float rotationSpeed;
        public float x;
        public float y;
        public float angle;
        public float alpha = 1f;

        /**
         * Moves the piece to time now; false once it is gone.
         */
        public boolean update(long now) {
            float t = now - bornAt;
            float damping = friction > 0 ? (float) Math.pow(1 - friction / 100f, t / 1000f) : 1f;
            x = startX + velocityX * t * damping + accelerationX * t * t / 2;
            y = startY + velocityY * t * damping + accelerationY * t * t / 2;
            angle = rotation + rotationSpeed * t;
            if (bounds != null && !bounds.contains((int) x, (int) y) && t > 0)
                return false;
            if (t <= timeToLive) {
                alpha = interpolator != null ? interpolator.getInterpolation(t / (float) timeToLive) : 1f;
                return true;
            }
            if (fadeSpeed <= 0)
                return false;
            alpha = 1f - fadeSpeed * (t - timeToLive) / 10f;
            return alpha > 0;
        }
    }

    /**
     * Runs once per frame until the animation ends.
     */
    public class FrameTask implements Runnable {
        @Override
        public void run() {
            if (finished)
                return;
            try {
                update(SystemClock.elapsedRealtime());
                container.invalidate();
                if (!finished)
                    container.postOnAnimation(this);
            } catch (Exception e) {
                CrashReporter.report(e, false);
                terminate();
            }
        }
    }

    /**
     * The view the pieces are drawn on, laid over the whole layout.
     */
    public static class ConfettiView extends View {
        public final ConfettiManager manager;
        public final Matrix matrix = new Matrix();
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public boolean touchEnabled = true;

        public ConfettiView(Context context, ConfettiManager manager) {
            super(context);
            this.manager = manager;
        }

        /**
         * With touch disabled, touches go through to the views below.
         */
        public void setTouchEnabled(boolean enabled) {
            this.touchEnabled = enabled;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return touchEnabled && super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Particle p : manager.particles) {
                matrix.reset();
                paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, p.alpha))));
                p.piece.draw(canvas, matrix, paint, p.x, p.y, p.angle, 1f);
            }
        }
    }

    /**
     * Hears when an effect starts and ends; both do nothing unless overridden.
     */
    public interface ConfettiCallback {

        default void onAnimationStart(ConfettiManager manager) {
        }

        default void onAnimationEnd(ConfettiManager manager) {
        }
    }
}
