/*
 * Opens the profile of user.buyer on the word game activity's screen when the clicked view is
 * tapped.
 */
package app.broadcast.ui;

import android.view.View;

public class UserClickListener implements View.OnClickListener {
    public final WordGameBroadcast owner;
    public final WordGameBase.Buyer user;

    public UserClickListener(WordGameBroadcast owner, WordGameBase.Buyer user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        owner.activity.screen.openProfile(user.buyer);
    }

}
