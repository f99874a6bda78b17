package app.confetti;

import java.util.Random;

/**
 * Where pieces start: one point, or a random point on the line from (x, y) to (x2, y2).
 */
public class ConfettiTrajectory {

    public final int x;
    public final int y;
    public final int x2;
    public final int y2;

    public ConfettiTrajectory(int x, int y) {
        this(x, y, x, y);
    }

    public ConfettiTrajectory(int x, int y, int x2, int y2) {
        this.x = x;
        this.y = y;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * A start point for the next piece, as {x, y}.
     */
    public float[] nextPoint(Random random) {
        float t = random.nextFloat();
        return new float[]{x + (x2 - x) * t, y + (y2 - y) * t};
    }
}
