/*
 * Confirm handler for a join request from the broadcast list. It works on the fragment's selected
 * member. It sends a "request" membership action for the current user with the member's group
 * startId. It then shows a toast and closes the dialog.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.support.CrashReporter;
import app.support.StringUtils;

import com.erra.dating.app.R;

public class GroupJoinDialogListener implements android.content.DialogInterface.OnClickListener {

    private final BroadcastListFragment fragment;
    private final BaseActivity activity;

    public GroupJoinDialogListener(BroadcastListFragment fragment, BaseActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // With no selected member nothing happens, and dismiss is called only in this branch.
            if (fragment.selectedMember != null) {
                // The helper is created on first use and stored on the fragment, so later clicks
                // reuse the same GroupListLoader.
                if (fragment.groupAdapterItemClickHelper == null)
                    fragment.groupAdapterItemClickHelper = new GroupListLoader();
                // The group id comes from the member's settings.startId, not from a Group object
                // as in the list adapter's join handler.
                fragment.groupAdapterItemClickHelper.processMember(fragment.selectedMember.settings.startId, AppState.instance.cache.userId, "request");
                String requestMsg = StringUtils.getString(R.string.broadcast_group_join_requested);
                activity.showToast(requestMsg);
                dialog.dismiss();
            }
        }catch (Exception e){
            CrashReporter.instance.report(e, true);
        }
    }

}
