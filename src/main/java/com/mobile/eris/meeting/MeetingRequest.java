package com.mobile.eris.meeting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;

import app.api.mapper.ActivityStack;
import app.model.UserProfile;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.StringUtils;

/**
 * Meeting request for a travel plan: after a confirmation the chat with the plan's owner opens, so
 * the meeting is arranged there.
 */
public class MeetingRequest {

    /**
     * travelType is 0 for a seeker and 1 for an offer; the question uses the same text as the
     * travel cell's button. Your own plan opens nothing.
     */
    public void showMeetingRequestDialog(final UserProfile item, int travelType) {
        try {
            final Activity activity = ActivityStack.instance.getCurrentActivity();
            if (activity == null || item == null || item.account == null || AppUtils.isCurrentUser(item.account.userId)) {
                return;
            }
            String question = StringUtils.getString(travelType == 0 ? R.string.travel_seeker_action : R.string.travel_offer_action);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            builder.setTitle(StringUtils.getString(R.string.general_confirmation))
                    .setMessage(question)
                    .setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(activity, ChatActivity.class);
                            intent.putExtra("PROFILE_ID", item.account.userId);
                            activity.startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            if (!activity.isFinishing()) {
                builder.create().show();
            }
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }
}
