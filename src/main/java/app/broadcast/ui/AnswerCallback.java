/*
 * Handles the server's reply to a word-game answer by playing a matching sound and animation on
 * the owning game. A winning reply ends the game, shows the roulette result only to the player
 * whose cached id matches the reply item, and shows the diamond reward. A losing reply shows the
 * cross animation, and any other reply shows an emoji chosen by the try count, with a
 * RefreshCallback attached. Each handled reply then ends with the similarity popup, and any
 * exception goes to CrashReporter.
 */
package app.broadcast.ui;

import com.erra.dating.app.R;

import app.api.mapper.AppState;
import app.api.mapper.ResultCallback;
import app.support.CrashReporter;

public class AnswerCallback implements ResultCallback {

    /**
     * The reply whose winner and loser flags pick the branch, and whose tryCount picks the emoji
     * when neither is set.
     */
    public final WordGameBase.Reply answer;
    public final WordGameBase owner;

    @Override
    public void onSuccesfull(Object... data) {
        try{
            // Nothing happens once the game has no state or root layout; the similarity popup is
            // skipped too.
            if((owner.state != null) && (owner.rootLayout != null)) {
                if (answer.winner) {
                    owner.endGame(true);
                    // Other players skip the roulette result but still hear the winner sound and
                    // see the diamond reward.
                    if (AppState.instance.cache.userId.equals(answer.item.userId)) {
                        owner.showRouletteResult(true);
                    }
                    owner.playSound("winner", 9996, false);
                    WordGameBase.showDiamondReward(owner, answer);
                } else if (answer.loser) {
                    owner.playSound("loser", 9995, false);
                    WordGameBase.showCrossAnimation(owner, answer);
                } else {
                    owner.playSound("wronganswer", 9994, false);
                    // A single refresh callback is created per reply and handed to whichever emoji
                    // image gets shown.
                    RefreshCallback refreshCallback = new RefreshCallback(owner);
                    // failCount 1 to 4 picks the emoji. Any other value shows no emoji, but the
                    // sound still plays and the similarity popup still shows.
                    switch (answer.tryCount) {
                        case 1:
                            owner.gameHost.commandHandler.showWordGameImage(R.drawable.icon_emoji_failed1, null, refreshCallback);
                            break;
                        case 2:
                            owner.gameHost.commandHandler.showWordGameImage(R.drawable.icon_emoji_failed2, null, refreshCallback);
                            break;
                        case 3:
                            owner.gameHost.commandHandler.showWordGameImage(R.drawable.icon_emoji_failed3, null, refreshCallback);
                            break;
                        case 4:
                            owner.gameHost.commandHandler.showWordGameImage(R.drawable.icon_emoji_looser, null, refreshCallback);
                            break;
                    }
                }

                WordGameBase.showSimilarityPopup(owner, answer);
            }
        }catch (Exception ex){
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * A failed answer request does nothing: no sound, image or popup is shown.
     */
    @Override
    public void onFailed(Object... data) {

    }

    public AnswerCallback(WordGameBase owner, WordGameBase.Reply answer){
        this.owner = owner;
        this.answer = answer;
    }
}
