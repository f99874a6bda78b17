/*
 * Turns a server reply into UI effects and builds a query string describing the cached user.
 * handleServerResponse picks its action from the reply code, the action id and the current
 * activity on ActivityStack: code 1012 asks for payment, 1009 disables RequestHelper, other
 * failure codes open InfoActivity, and 1014 or 1015 show update prompts. A toast with the server
 * message follows unless a branch has turned it off; any exception is reported to CrashReporter.
 */
package app.network;

import android.content.Intent;

import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.InfoActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.PhotoStackActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.activity.SignupActivity;
import com.mobile.eris.activity.UpdateUserActivity;
import com.mobile.eris.activity.VipActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.chat.photo.ChatInputController;
import app.model.ServerResult;
import app.notification.AppPromptDialogs;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

public class ResponseHandler {

    public static ResponseHandler instance = new ResponseHandler();

    /**
     * Requires AppState.instance.cache to be set, otherwise it throws NullPointerException. Values
     * are appended without URL encoding and null fields appear as the text "null"; each parameter
     * takes the field written beside it, e.g. c_name carries token and c_lang carries bio.
     */
    public String buildUserQuery() {
        String creds = "c_id=" + AppState.instance.cache.userId
                + "&c_sex=" + AppState.instance.cache.sex
                + "&c_name=" + AppState.instance.cache.token
                + "&c_birthDate=" + DateUtils.toMillis(AppState.instance.cache.birthDate)
                + "&c_suspendMinutes=" + AppState.instance.cache.heightCm;

        // The two date parameters are added only when present, each as milliseconds, e.g.
        // "&c_dueSuspendDate=" followed by createdAt in millis.
        if (AppState.instance.cache.createdAt != null) {
            creds = creds + "&c_dueSuspendDate=" + DateUtils.toMillis(AppState.instance.cache.createdAt);
        }

        if (AppState.instance.cache.updatedAt != null) {
            creds = creds + "&c_dueMembershipDate=" + DateUtils.toMillis(AppState.instance.cache.updatedAt);
        }

        creds = creds
                + "&c_countryCode=" + AppState.instance.cache.countryCode
                + "&c_membership=" + AppState.instance.cache.gender
                + "&c_verified=" + AppState.instance.cache.firstName
                + "&c_phoneVerified=" + AppState.instance.cache.hobby
                + "&c_photoVerified=" + AppState.instance.cache.pronouns
                + "&c_lang=" + AppState.instance.cache.bio
                + "&c_lat=" + AppState.instance.cache.lat
                + "&c_lng=" + AppState.instance.cache.lng
                + "&c_token=" + AppState.instance.cache.authToken;

        return creds;
    }

    /**
     * activity is used to start screens and show toasts, while mainActivity from ActivityStack
     * decides which rule applies; the two can differ.
     */
    public void handleServerResponse(MainActivity activity, ServerResult resources, int actionId) {

        try {
            BaseActivity mainActivity = ActivityStack.instance.getCurrentActivity();

            boolean showMessage = false;
            boolean isFromPhotoStackActivity = mainActivity instanceof PhotoStackActivity;

            // Failure handling runs only when a code is present; a failure without a code takes
            // the else branch and shows its message like a success.
            if (!resources.success && resources.code != null) {
                // Not Successful...

                if (resources.code.equals(1012)) {
                    //User needs to pay first

                    if (actionId == 27) {
                        // For action 27 the paid-filter prompt goes to the chat input of a
                        // ChatActivity or to a ProfileActivity's current chat; on any other screen
                        // nothing is shown.
                        final ChatInputController bottom;
                        if (mainActivity instanceof ChatActivity) {
                            ChatActivity current = (ChatActivity) mainActivity;
                            bottom = current.bottomBar;
                        } else if (mainActivity instanceof ProfileActivity) {
                            ProfileActivity current = (ProfileActivity) mainActivity;
                            bottom = current.getCurrentChat();
                        } else {
                            bottom = null;
                        }

                        if (bottom != null) {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // memberSetText holds the server message only for the
                                    // handlePaidFilter call and is cleared right after.
                                    bottom.memberSetText = resources.message;
                                    bottom.handlePaidFilter(bottom.lastMessage, true);
                                    bottom.memberSetText = null;
                                }
                            });
                        }
                    } else {
                        //Handle message
                        if (!(mainActivity instanceof LiveVideoBroadcastActivity)) {
                            // The payment screen is not opened over a live broadcast, but the
                            // toast below still shows.
                            Intent paymentScreen = new Intent(activity.getApplicationContext(), VipActivity.class);
                            paymentScreen.putExtra("fromVipRequired", true);
                            activity.startActivity(paymentScreen);
                        }
                        if (!StringUtils.isEmpty(resources.message)) {
                            //show only if we have an acompanying message with this response.
                            activity.showToast(resources.message);
                        }
                    }

                } else if (resources.code.equals(1009)) {
                    // From now on RequestHelper.executeTask refuses every request until
                    // setEnabled(true) is called.
                    MainActivity.appManager.requestHelper.setEnabled(false);

                } else {

                    if (!(mainActivity instanceof LiveVideoBroadcastActivity)) {

                        // Show the info screen
                        if (mainActivity != null && !InfoActivity.class.getName().equals(mainActivity.getClass().getName())) {

                            // Skip it for inactive-account codes on UpdateUserActivity and for all other codes on PhotoStackActivity
                            boolean isInactive = resources.code.intValue() == 1010 || resources.code.intValue() == 1011;

                            // e.g. code 1010 on UpdateUserActivity is skipped, while code 1005 on
                            // the same screen opens InfoActivity; on PhotoStackActivity only 1010
                            // and 1011 open it.
                            boolean shouldIgnore = false;
                            if (isInactive) {
                                boolean isFromUpdateUserActivity = mainActivity instanceof UpdateUserActivity;
                                if (isFromUpdateUserActivity) {
                                    shouldIgnore = true;
                                }
                            } else if (isFromPhotoStackActivity) {
                                shouldIgnore = true;
                            }

                            if (!shouldIgnore) {
                                Intent intent = new Intent(activity, InfoActivity.class);
                                intent.putExtra("INFO_ID", resources.code);
                                intent.putExtra("SERVER_MSG", resources.message);
                                activity.startActivity(intent);
                            }

                        }
                    }
                }

            } else if (!StringUtils.isEmpty(resources.message)) {
                showMessage = true;
            }

            // These checks run whether or not the reply succeeded, and replace the message toast
            // with a prompt.
            if (resources.code != null) {
                if (resources.code.equals(1014)) {
                    showMessage = false;
                    AppPromptDialogs.instance.showAppUpdateDialog();
                } else if (resources.code.equals(1015)) {
                    showMessage = false;
                    AppPromptDialogs.instance.showNewAppDialog(resources.message);
                }
            }

            // On the live broadcast screen, replies to actions 97, 16, 33 and 34 show no toast.
            if ((mainActivity instanceof LiveVideoBroadcastActivity) &&
                    (actionId == 97 || actionId == 16 || actionId == 33
                            || actionId == 34)) {
                showMessage = false;
            }

            // Failed replies never toast on the signup and login screens.
            if (!resources.success && (mainActivity instanceof SignupActivity || mainActivity instanceof LoginActivity)) {
                showMessage = false;
            }

            // show info msg toast
            if (showMessage) {
                // Uses whichever activity is current now; if none is, the NullPointerException is
                // caught and reported below.
                ActivityStack.instance.getCurrentActivity().showToast(resources.message);
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

}
