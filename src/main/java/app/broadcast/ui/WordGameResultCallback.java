/*
 * Handles a losing word-game reply. It marks the member's view with a cross, plays the loser
 * image, and then advances the game. If the loser is the current user, the game is closed for
 * them. After more than four tries it also sends a gift status request built from the game's
 * diamond count.
 */
package app.broadcast.ui;

import android.view.View;

import com.erra.dating.app.R;

import app.api.mapper.AppState;
import app.api.mapper.ResultCallback;
import app.support.CrashReporter;

public class WordGameResultCallback implements ResultCallback {
    @Override
    public void onSuccesfull(Object... params) {
        view.findViewById(R.id.broadcast_wordgame_member_cross).setVisibility(View.VISIBLE);
        controller.gameHost.commandHandler.showWordGameImage(R.drawable.icon_emoji_looser, null,
                new ResultCallback() {
                    @Override
                    public void onSuccesfull(Object... params) {
                        try {
                            // This compares the logged-in user's id with the reply's author. A
                            // null userId throws, and the next reply is then not processed.
                            if (AppState.instance.cache.userId.equals(member.item.userId)) {
                                controller.closed = true;
                                // More than four means five or more tries trigger the request,
                                // while exactly four does not.
                                if (member.tryCount > 4) {
                                    // For example, 50 diamonds give "50@/wordgame_gift.png".
                                    String giftCode = controller.state.diamonds + "@/wordgame_gift.png";
                                    controller.gameHost.apiClient.sendStatusRequest(controller.gameHost.currentUser.roomId, giftCode);
                                }
                            }

                            // This runs for every reply, whether or not it came from the current
                            // user, so the game keeps advancing.
                            controller.processNextReply();

                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }

                    @Override
                    public void onFailed(Object... errors) {
                    }
                });
    }

    @Override
    public void onFailed(Object... errors) {
    }

    public WordGameResultCallback(WordGameBase broadcastScreen2, View view, WordGameBase.Reply reply) {

        this.controller=broadcastScreen2;
        this.view=view;
        this.member=reply;
    }

    public final WordGameBase controller;
    public final View view;
    public final WordGameBase.Reply member;
}
