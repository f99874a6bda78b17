package app.confetti;

import android.widget.RelativeLayout;

/**
 * Shared settings of one launch: the layout the confetti falls over and, once built, its manager.
 */
public class ConfettiSettings {

    /**
     * Speeds in pixels per second.
     */
    public static final int MIN_SPEED = 100;
    public static final int MAX_SPEED = 500;

    public final RelativeLayout layout;
    public ConfettiManager manager;

    public ConfettiSettings(RelativeLayout layout) {
        this.layout = layout;
    }
}
