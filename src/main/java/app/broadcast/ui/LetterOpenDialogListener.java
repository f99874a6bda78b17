/*
 * Confirm handler that reveals one letter in the word game. It plays a sound and animates the
 * letter at the stored position, copies that letter into the displayed list, and rebuilds the
 * shown answer. If the result equals the answer, ignoring case, the game ends. An update is sent
 * either way.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

import app.support.CrashReporter;

public class LetterOpenDialogListener implements DialogInterface.OnClickListener {

    private final WordGameBroadcast game;
    private final int position;

    public LetterOpenDialogListener(WordGameBroadcast game, int position) {
        this.game = game;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try{
            // The dialog closes before the game work starts, so it is gone even if a later step
            // throws.
            dialog.dismiss();
            game.playSound("openletter", 9993, false);
            // position must be a valid index into both letters and displayed. Otherwise the index
            // error is caught and reported.
            game.animateLetter(position, game.state.letters.get(position), false);
            game.state.displayed.set(position, game.state.letters.get(position));
            game.state.answered = game.buildDisplayAnswer(game.state.letters, game.state.displayed);
            // Example: answer "Cat" and rebuilt answer "cat" count as complete, because the
            // comparison ignores case.
            boolean isComplete = game.state.answer.equalsIgnoreCase(game.state.answered);
            if (isComplete)
                game.endGame(false);
            // The update is sent after endGame, and its flag tells whether this reveal completed
            // the word.
            game.sendUpdate(isComplete);
        }catch (Exception e){
            CrashReporter.instance.report(e, true);
        }
    }

}
