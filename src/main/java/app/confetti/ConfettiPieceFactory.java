package app.confetti;

import java.util.Random;

/**
 * Makes the pieces a ConfettiManager emits.
 */
public abstract class ConfettiPieceFactory {

    public abstract ConfettiPieceBase create(Random random);
}
