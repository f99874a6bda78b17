/*
 * Opens the gift dialog for the profile page's user, creating a fresh GiftDialog on each click.
 */
package app.account.ui;

import android.view.View;

public class PersonActionListener implements View.OnClickListener {
    public final ProfilePage holder;

    public PersonActionListener(final ProfilePage holder) {
        super();

        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        GiftDialog giftDialog = new GiftDialog(holder.activity, holder.userId);
        giftDialog.showGiftDialog();
    }
}
