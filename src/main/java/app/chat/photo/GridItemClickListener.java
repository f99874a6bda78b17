/*
 * Handles taps on the message and people grids, choosing what to do from the controller's mode and
 * the type of the tapped row. In modes 0 to 2 an Account row either opens ChatActivity or, for a
 * user whose gender code is "R" or "D" outside mode 2, only shows a toast and may clear the unread
 * state in place. In modes 3 and 4 a TimedRef row opens ProfileActivity for its target unless the
 * target is the current user. Both paths put the person into the SessionManager cache under
 * "PERSON" before starting the activity, so the screen that opens can read it from there.
 */
package app.chat.photo;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import app.api.mapper.AppState;
import app.model.Account;
import app.model.TimedRef;
import app.support.AppUtils;
import app.support.SessionManager;
import app.support.StringUtils;

/**
 * Reads the mode and adapter from the shared controller on each click, so a mode change is picked
 * up without rebuilding the listener.
 */
public class GridItemClickListener implements AdapterView.OnItemClickListener {

    public final MessageGridController presenter;
    public final MainActivity activity;

    public GridItemClickListener(MessageGridController presenter, MainActivity activity) {
        this.presenter = presenter;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (presenter.mode == 0 || presenter.mode == 1|| presenter.mode == 2) {
            Object rowObj = presenter.adapter.getItem(i);
            if(rowObj!=null && rowObj instanceof Account){
                Account account = (Account) rowObj;
                // Mode 2 always goes to the chat screen, even for users with these codes; for "R"
                // the toast text is profile_deleted, for "D" it is profile_suspended.
                if(account.user !=null && presenter.mode != 2 && ("R".equals(account.user.gender) || "D".equals(account.user.gender))){
                    this.activity.showToast("R".equals(account.user.gender)?StringUtils.getString(R.string.profile_deleted):StringUtils.getString(R.string.profile_suspended));
                    // Only rows whose bio is "C" get their unread state cleared here; other rows
                    // with these codes show the toast and nothing else.
                    if("C".equals(account.bio)) {
                        Long profileId = account.userId;
                        // Picks the other party's id: if userId is the cached current user,
                        // profileId is used instead.
                        if(AppState.instance.cache.userId.equals(profileId)) profileId = account.profileId;
                        Account[] accounts = new Account[]{account};
                        ChatPanel.getInstance().markRead(accounts, profileId, true);
                        if(account.getBalance()>0) account.balance = 0L;
                        view.setBackgroundColor(0);
                        // Assumes the row view was tagged with a MessageViewHolder by
                        // ConversationGridAdapter; any other tag fails the cast.
                        final ConversationGridAdapter.MessageViewHolder holder = (ConversationGridAdapter.MessageViewHolder) view.getTag();
                        holder.circledCountView.setVisibility(View.GONE);
                    }
                }else {
                    // In mode 2 the unread count comes from ChatPanel by profileId and is
                    // converted to a Long through its string form; other modes use the account
                    // balance.
                    Long messageBalance = presenter.mode == 2 ? Long.parseLong(String.valueOf(ChatPanel.getInstance().getUnreadCount(account.profileId))) : account.getBalance();
                    Intent intent = new Intent(this.activity, ChatActivity.class);
                    intent.putExtra("LAST_MSG_ID", account.accountId);
                    intent.putExtra("LAST_MSG_UNREADCOUNT", messageBalance);
                    intent.putExtra("MSG_TAB_INDEX", presenter.mode);
                    // The person object goes through the session cache, not the Intent, so it must
                    // be put there before startActivity.
                    SessionManager.getInstance().cache.put("PERSON", account.user);
                    this.activity.startActivity(intent);
                    // Clears the badge, balance and background once the chat has been launched;
                    // clicks arrive on the UI thread, so runOnUiThread runs this at once.
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (account.getBalance() > 0) account.balance = 0L;
                            view.setBackgroundColor(0);
                            final ConversationGridAdapter.MessageViewHolder holder = (ConversationGridAdapter.MessageViewHolder) view.getTag();
                            holder.circledCountView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }else if(presenter.mode == 3 || presenter.mode == 4 ) {
            if (presenter.adapter.getItem(i) instanceof TimedRef) {
                TimedRef interest = (TimedRef) presenter.adapter.getItem(i);
                // Tapping your own entry does nothing.
                if (!AppUtils.isCurrentUser(interest.toId)) {
                    Intent intent = new Intent(this.activity, ProfileActivity.class);
                    intent.putExtra("PROFILE_ID", interest.toId);
                    SessionManager.getInstance().cache.put("PERSON", interest.target);
                    this.activity.startActivity(intent);
                }
            }
        }
    }
}
