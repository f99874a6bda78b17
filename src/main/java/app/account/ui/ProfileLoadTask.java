/*
 * ProfilePage.loadProfile starts this on a new thread, and it only queues BottomBarInflater on the
 * activity's UI thread so the bottom bar is built there.
 */
package app.account.ui;

import android.view.View;

public class ProfileLoadTask implements Runnable {

    public final ProfilePage profilePage;
    public final View rootView;

    public ProfileLoadTask(ProfilePage profilePage, View rootView) {
        this.profilePage = profilePage;
        this.rootView = rootView;
    }

    @Override
    public void run() {
        profilePage.activity.runOnUiThread(new BottomBarInflater(this));
    }
    
}
