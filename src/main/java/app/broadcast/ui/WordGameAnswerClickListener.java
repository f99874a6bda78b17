/*
 * Checks a typed word-game answer on click and either shows an error in the feedback view or
 * passes the answer on. An error is shown when the game is over, the input is empty, the number of
 * graphemes differs from the answer's letter count, or a revealed letter does not match the typed
 * grapheme at the same position. A valid answer goes to confirmReplyCost once retryCount has
 * reached 4, and to submitAnswer before that. Exceptions are reported to CrashReporter.
 */
package app.broadcast.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.support.CrashReporter;
import app.support.StringUtils;

import com.erra.dating.app.R;

import java.util.ArrayList;

public class WordGameAnswerClickListener implements View.OnClickListener {
    public final WordGameBroadcast wordGame;
    public final TextView feedbackView;
    public final AppCompatEditText answerInput;

    public WordGameAnswerClickListener(WordGameBroadcast wordGame, TextView feedbackView, AppCompatEditText answerInput) {
        this.wordGame = wordGame;
        this.feedbackView = feedbackView;
        this.answerInput = answerInput;
    }

    @Override
    public void onClick(View v) {
        try {
            //reset style
            feedbackView.setTypeface(null, Typeface.NORMAL);
            String errorText;
            if (wordGame.isGameOver()) {
                //signal game is over
                errorText = StringUtils.getString(R.string.broadcast_wordgame_over);
            } else {
                //validate only when game remains
                if ((answerInput.getText() == null) || (answerInput.getText().length() == 0)) {
                    errorText = StringUtils.getString(R.string.general_error_empty_value);
                } else {
                    //answer input is not null
                    String answer = answerInput.getText().toString().trim();
                    // The cast needs splitGraphemes to return an ArrayList; any other type throws,
                    // and the exception is only reported.
                    ArrayList<String> typedGraphemes = (ArrayList<String>) wordGame.splitGraphemes(answer);
                    // The grapheme count must equal the answer letters exactly before any letter is
                    // compared.
                    if (typedGraphemes.size() == wordGame.state.letters.size()) {
                        //same length as the expected len
                        errorText = null;
                        // Positions displayed as '*' accept any grapheme, while revealed letters
                        // must match ignoring case. For example, A,*,C accepts abc or axc but
                        // rejects abd.
                        for (int index = 0; index < wordGame.state.displayed.size(); index++) {
                            //for any letter at all that has empty values ignore it
                            String letter = wordGame.state.displayed.get(index);
                            if (!letter.equals(String.valueOf('*'))) {
                                //if we do not have letter
                                if ((index >= typedGraphemes.size()) ||
                                        (!letter.equalsIgnoreCase(typedGraphemes.get(index)))) {
                                    errorText = StringUtils.getString(R.string.broadcast_wordgame_error_wronginputanswer);
                                    break;
                                }
                            }
                        }
                    } else {
                        errorText = StringUtils.getString(R.string.broadcast_wordgame_error_wronginputanswer);
                    }
                }
            }
            if (errorText != null) {
                feedbackView.setText(errorText);
                feedbackView.setVisibility(View.VISIBLE);
            } else {
                // closed records whether this valid answer arrives at a retryCount of 4 or more,
                // which decides between the two calls below.
                wordGame.closed = (wordGame.retryCount >= 4);
                if (wordGame.closed) {
                    WordGameBroadcast.confirmReplyCost(wordGame, answerInput);
                } else {
                    WordGameBroadcast.submitAnswer(wordGame, answerInput);
                }
            }
        } catch (Exception ex) {
            // Any failure during validation or submission is reported instead of being thrown from
            // the click.
            CrashReporter.instance.report(ex, true);
        }
    }


}
