/*
 * Keeps full value up to 0.9 input and then falls linearly to zero, so 0.95 gives 0.5.
 */
package app.confetti;

import android.view.animation.Interpolator;

public final class ConfettiInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        if (input >= 0.9f)
            return 1f - (input - 0.9f) * 10;
        return 1;
    }
}
