/*
 * When a word-game text animation ends, restyles the TextView with black text on the rounded
 * word-game background and shows the stored text upper-cased and parsed as HTML. It then asks the
 * owning game to refresh its bought letters.
 */
package app.broadcast.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.Html;
import android.widget.TextView;

import com.erra.dating.app.R;

public class WordGameAnimationListener extends AnimatorListenerAdapter {

    public final String text;
    public final WordGameBase owner;
    public final TextView textView;

    public WordGameAnimationListener(WordGameBase owner, TextView textView, String text) {
        this.owner = owner;
        this.textView = textView;
        this.text = text;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        textView.setTextColor(owner.activity.getResources().getColor(R.color.black));
        textView.setBackground(owner.activity.getResources().getDrawable(R.drawable.rounded_corners_wordgame));
        textView.setText(Html.fromHtml(text.toUpperCase()));
        owner.refreshBoughtLetters();
    }
}
