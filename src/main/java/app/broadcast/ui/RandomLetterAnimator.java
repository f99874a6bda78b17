/*
 * On each animation frame, shows a random uppercase letter on the given TextView over a background
 * chosen at random from owner.avatarColors, which holds color resource ids.
 */
package app.broadcast.ui;

import android.animation.ValueAnimator;
import android.widget.TextView;

import java.util.Random;

public class RandomLetterAnimator implements ValueAnimator.AnimatorUpdateListener {

    public final WordGameBase owner;
    public final TextView textView;

    public RandomLetterAnimator(WordGameBase owner, TextView letterView) {
        this.owner = owner;
        this.textView = letterView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        char letter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(new Random().nextInt(26));
        // avatarColors must not be empty, since nextInt(0) throws.
        int color = owner.avatarColors[new Random().nextInt(owner.avatarColors.length)];

        textView.setBackgroundColor(owner.activity.getResources().getColor(color));
        textView.setText(String.valueOf(letter));
    }
}
