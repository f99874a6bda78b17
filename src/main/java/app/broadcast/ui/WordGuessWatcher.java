/*
 * Shows a live, colour-coded preview of the player's guess in a text view, letter by letter
 * against the puzzle's letters in owner.state. Each edit rereads the edit field, splits it into
 * graphemes and wraps each one in a font colour through owner.wrapInFont. The HTML result is then
 * rendered bold. Empty input hides the preview.
 */
package app.broadcast.ui;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

import app.support.CrashReporter;
import app.support.StringUtils;

public class WordGuessWatcher implements TextWatcher {
    public final WordGameBroadcast owner;
    public final TextView textView;
    public final AppCompatEditText editText;

    /**
     * {@inheritDoc}
     *
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
     *      int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    /**
     * {@inheritDoc}
     *
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
        try {
            // The text is read from the edit field rather than from the Editable argument, and a
            // null text counts as empty.
            String input = this.editText.getText() == null ? ""
                    : this.editText.getText().toString();
            if (!StringUtils.isEmpty(input)) {
                // Clearing first means a failure part-way through leaves a blank preview instead
                // of an old one.
                this.textView.setText("");
                StringBuffer builder = new StringBuffer();
                // splitGraphemes must return an ArrayList, or this cast throws. The catch below
                // then reports the error and the preview stays blank.
                ArrayList<String> letters = (ArrayList<String>) owner.splitGraphemes(input);
                // True only when the guess has exactly as many graphemes as the puzzle; every
                // letter's wrapInFont call receives this flag.
                boolean correctNodes = letters.size() == owner.state.letters
                        .size();
                for (int i = 0; i < letters.size(); i++) {
                    String letter = letters.get(i);
                    // Guess "cAtx" against puzzle letters c, *, t works like this. c matches and
                    // is green, A sits in a star slot and is blue, t matches and is green, and x
                    // is past the end and is grey. The lengths 4 and 3 differ, so correctNodes is
                    // false.
                    if (i < owner.state.letters.size()) {
                        if (!owner.state
                                .letters.get(i)
                                .equals(String.valueOf('*'))) {
                            // The comparison ignores case, so "C" counts as a match for "c".
                            if (letter
                                    .equalsIgnoreCase(owner.state
                                            .letters.get(i))) {
                                letter = owner
                                        .wrapInFont(
                                                letter,
                                                "#00C853",
                                                correctNodes);
                            } else {
                                letter = owner
                                        .wrapInFont(
                                                letter,
                                                "#ff0000",
                                                correctNodes);
                            }
                        } else {
                            letter = owner
                                    .wrapInFont(
                                            letter,
                                            "#0D47A1",
                                            correctNodes);
                        }
                    } else {
                        letter = owner
                                .wrapInFont(letter,
                                        "#D7CCC8",
                                        correctNodes);
                    }

                    builder.append(letter);
                }

                this.textView.setText(Html.fromHtml(builder.toString()));
                this.textView.setVisibility(View.VISIBLE);
                this.textView.setTypeface(null, Typeface.BOLD);
            } else {
                this.textView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public WordGuessWatcher(
            WordGameBroadcast owner,
            TextView textView, AppCompatEditText editText) {
        this.owner = owner;
        this.textView = textView;
        this.editText = editText;
    }

    /**
     * {@inheritDoc}
     *
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
     *      int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
