/*
 * Handles a word-game reply result by playing the diamond reward on the first member view, and
 * records the winner only when that animation reports success. The outer onSuccesfull finds the
 * anchor view and starts showWordGameDiamond. The inner callback sends the reply when hosting,
 * shows the diamond count, adds the winner, refreshes the list and calls processNextReply. Both
 * onFailed methods are empty, so on failure neither callback calls processNextReply.
 */
package app.broadcast.ui;

import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.erra.dating.app.R;

import app.api.mapper.ResultCallback;
import app.image.LayoutUtils;
import app.support.CrashReporter;

public class DiamondRewardCallback implements ResultCallback {

    public final WordGameBase.Reply callback;
    public final WordGameBase owner;

    @Override
    public void onSuccesfull(Object... args) {
        try {
            if (owner.rootLayout != null) {
                LinearLayout memberLayout = owner.rootLayout.findViewById(R.id.broadcast_wordgame_members_layout);
                // Only the first child of the members layout serves as the animation anchor. With
                // an empty layout there is no animation and none of the follow-up steps run.
                View memberView = memberLayout.getChildCount() > 0 ? memberLayout.getChildAt(0) : null;
                if (memberView != null) {
                    Point viewCenter = owner.getViewPosition(memberView);
                    final View finalView = memberView;
                    // The animation is placed at the anchor's center, raised by 20dp. For a center
                    // at (300, 800) on a screen where 20dp is 60px, it targets (300, 740).
                    owner.gameHost.commandHandler.showWordGameDiamond(owner.state.diamonds,
                            viewCenter.x,
                            viewCenter.y - LayoutUtils.dpToPx(owner.activity, 20),
                            new ResultCallback() {
                                @Override
                                public void onSuccesfull(Object... results) {
                                    try {
                                        // The state is checked again because the animation
                                        // finishes later, and state can be null by then.
                                        if (owner.state != null) {
                                            if (owner.isHost) {
                                                owner.sendReply(callback);
                                            }
                                            TextView diamondText = finalView.findViewById(R.id.broadcast_wordgame_diamondcount);
                                            // Shows the reward as a plus sign followed by the
                                            // count, so 5 diamonds gives +5.
                                            diamondText.setText("+" + String.valueOf(owner.state.diamonds));
                                            diamondText.setVisibility(View.VISIBLE);
                                            owner.addWinner(callback);
                                            owner.refreshWinners(false);
                                            // Moving on to the next reply comes last, after this
                                            // winner has been added and the list refreshed.
                                            owner.processNextReply();
                                        }
                                    } catch (Exception e) {
                                        CrashReporter.instance.report(e, true);
                                    }
                                }

                                @Override
                                public void onFailed(Object... results) {
                                }
                            });
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onFailed(Object... args) {
    }

    public DiamondRewardCallback(WordGameBase controller, WordGameBase.Reply callback) {
        this.owner = controller;
        this.callback = callback;
    }
}
