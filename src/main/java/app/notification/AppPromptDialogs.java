/*
 * Builds and shows the app's modal prompts on the activity that ActivityStack reports as current.
 * These cover app updates, block confirmation, plain info, profile photo, broadcast warning, a new
 * app and a coloured action info box. One shared instance keeps the most recently built dialog of
 * each kind in public fields, so click handlers here and the listener classes in this package
 * dismiss it through those fields. Each method needs a non-null activity and shows nothing while
 * that activity is finishing. The show methods other than showActionInfoDialog catch failures and
 * pass them to CrashReporter instead of throwing. pendingAction holds a deferred "message|bgType"
 * string that showPendingAction turns into an action info dialog and then clears.
 */
package app.notification;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.erra.dating.app.R;
import com.mobile.eris.activity.TermsActivity;
import com.mobile.eris.activity.UpdateUserActivity;

import app.api.mapper.ActivityStack;
import app.account.ui.ProfileMenu;
import app.base.ui.BaseActivity;
import app.network.RequestHelper;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

public class AppPromptDialogs {
    /**
     * Shared instance used by callers and by the listener classes, so its dialog fields are global
     * state; building a new dialog of a kind overwrites the previous reference.
     */
    public static AppPromptDialogs instance = new AppPromptDialogs();
    public Dialog spareDialog;
    /**
     * Deferred action text in the form "message|bgType", consumed and cleared by
     * showPendingAction; null means nothing is pending.
     */
    public String pendingAction = null;
    /**
     * Assigned by both showAppUpdateDialog and showNewAppDialog and dismissed by
     * UpdateNowListener, DismissUpdateListener and DisableUpdatePromptListener, so it refers to
     * whichever of the two prompts was built last.
     */
    public Dialog appUpdateDialog;
    public Dialog verifyDialog;
    public Dialog profilePhotoDialog;
    public Dialog ratingDialog;
    public Dialog askRatingDialog;
    public Dialog blockConfirmDialog;
    public Dialog broadcastWarningDialog;

    public AppPromptDialogs() {
    }

    /**
     * Returns false only when there is no current activity; it returns true even if the activity
     * is finishing and nothing is shown, or if building the dialog threw.
     */
    public boolean showAppUpdateDialog() {
        try {
            final BaseActivity activity = ActivityStack.instance.getCurrentActivity();
            if (activity == null) return false;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The handlers dismiss through the field, which is assigned below before any
                    // click can arrive.
                    appUpdateDialog.dismiss();
                    openStorePage(activity);
                }
            }).setNegativeButton(StringUtils.getString(R.string.general_later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appUpdateDialog.dismiss();
                }
            });
            appUpdateDialog = builder.setTitle(StringUtils.getString(R.string.app_update_title))
                    .setMessage(StringUtils.getString(R.string.app_update_description)).create();
            // A finishing activity can no longer host a window, so the dialog is built but not
            // shown.
            if (!activity.isFinishing())
                appUpdateDialog.show();
            return true;
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
            return true;
        }
    }

    /**
     * Yes runs callback first, then ProfileMenu sends the block request for the account pair with
     * the flag set to true, passing errorCallback for failures; No only dismisses. A null callback
     * is skipped.
     */
    public void showBlockConfirmDialog(final Long accountId, final Long targetAccountId, RequestHelper.Callback callback, final RequestHelper.Callback errorCallback) {
        try {
            Activity activity = ActivityStack.instance.getCurrentActivity();
            if (activity == null) return;
            // Copied into final locals so the anonymous listener can capture the non-final
            // callback parameter.
            final RequestHelper.Callback thisCallback = callback;
            final RequestHelper.Callback thisErrorCallback = errorCallback;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (thisCallback != null)
                        thisCallback.onResult();
                    ProfileMenu.instance.sendBlockRequest(accountId, targetAccountId, true, thisErrorCallback);
                    blockConfirmDialog.dismiss();
                }
            }).setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    blockConfirmDialog.dismiss();
                }
            });
            blockConfirmDialog = builder.setTitle(StringUtils.getString(R.string.general_confirmation))
                    .setMessage(StringUtils.getString(R.string.block_confirm_msg)).create();
            if (!activity.isFinishing())
                blockConfirmDialog.show();
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * Dismisses through the click's own DialogInterface rather than a field, so several info
     * dialogs can be open without interfering.
     */
    public void showInfoDialog(String message) {
        try {
            Activity activity = ActivityStack.instance.getCurrentActivity();
            if (activity == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog infoDialog = builder.setTitle(StringUtils.getString(R.string.info_msg_title))
                    .setMessage(message).create();
            if (!activity.isFinishing())
                infoDialog.show();
        } catch(Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * Example: pendingAction "Saved|2" splits into message "Saved" and bgType 2, giving a pink box
     * with white text. Text without "|" is ignored, and a non-numeric type throws
     * NumberFormatException, which is reported. The finally block clears pendingAction in every
     * case, so a pending action is shown at most once.
     */
    public void showPendingAction(BaseActivity activity) {
        try {
            if (StringUtils.isBlank(pendingAction) || !pendingAction.contains("|")) return;
            String[] parts = pendingAction.split("\\|");
            showActionInfoDialog(activity, parts[0], Integer.parseInt(parts[1]));
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        } finally {
            pendingAction = null;
        }
    }

    /**
     * Yes opens UpdateUserActivity with activeTabIndex 2; Later only dismisses.
     */
    public void showProfilePhotoDialog() {
        try {
            final BaseActivity activity = ActivityStack.instance.getCurrentActivity();
            if (activity == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent updateProfile = new Intent(activity.getApplicationContext(), UpdateUserActivity.class);
                    updateProfile.putExtra("activeTabIndex", 2);
                    activity.startActivity(updateProfile);
                    profilePhotoDialog.dismiss();
                }
            }).setNegativeButton(StringUtils.getString(R.string.general_later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    profilePhotoDialog.dismiss();
                }
            });
            profilePhotoDialog = builder.setTitle(StringUtils.getString(R.string.verify_need_profile_photo_title)).setMessage(StringUtils.getString(R.string.verify_need_profile_photo_msg)).create();
            if (!activity.isFinishing())
                profilePhotoDialog.show();
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * Unless force is set, a stored SHOW_BROADCAST_WARNING of "No" skips the dialog and calls
     * dismissListener at once with a null dialog, so the caller's follow-up runs immediately. With
     * force, both that check and the "do not show again" button are left out.
     */
    public void showBroadcastWarning(final BaseActivity activity, boolean force, DialogInterface.OnDismissListener dismissListener) {
        try {
            final boolean askForBroadcast;
            if (!force) {
                SharedPreferences preferences = SessionManager.getInstance().activity.appManager.preferences.prefs;
                askForBroadcast = !"No".equals(preferences != null ? preferences.getString("SHOW_BROADCAST_WARNING", null) : null);
            } else {
                askForBroadcast = true;
            }
            if (!askForBroadcast) {
                dismissListener.onDismiss(null);
                return;
            }
            // A null activity returns without calling dismissListener.
            if (activity == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            View warningView = activity.getViewFromLayout(R.layout.broadcast_stream_warning, null);
            builder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    broadcastWarningDialog.dismiss();
                }
            });
            if (!force) {
                // Writes "No" to the preference read above, so later non-forced calls go straight
                // to the listener.
                builder.setNegativeButton(StringUtils.getString(R.string.general_donotshowagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences preferences = SessionManager.getInstance().activity.appManager.preferences.prefs;
                        if (preferences != null)
                            Util.putStringAndApply(preferences, "SHOW_BROADCAST_WARNING", "No");
                        broadcastWarningDialog.dismiss();
                    }
                });
            }
            TextView bottomLink = warningView.findViewById(R.id.stream_warning_bottom_link);
            // The link opens TermsActivity with the TYPE_BRODCASTING extra and leaves the dialog
            // open.
            bottomLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent toTerms = new Intent(activity, TermsActivity.class);
                    toTerms.putExtra("TYPE_BRODCASTING", true);
                    activity.startActivity(toTerms);
                }
            });
            builder.setView(warningView);
            broadcastWarningDialog = builder.create();
            if (!activity.isFinishing()) {
                // The listener is attached only when the dialog is really shown, so a finishing
                // activity gets neither the dialog nor the callback.
                broadcastWarningDialog.setOnDismissListener(dismissListener);
                broadcastWarningDialog.show();
            }
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * newAppDetails is "message|appId", so "Try it|com.example.app" gives the message "Try it" and
     * the store id "com.example.app". Returns false for no activity or blank input. Text without
     * "|" makes parts[1] throw, which is reported, and the method still returns true.
     */
    public boolean showNewAppDialog(String newAppDetails) {
        try {
            final BaseActivity activity = ActivityStack.instance.getCurrentActivity();
            if (activity == null) return false;
            if (StringUtils.isBlank(newAppDetails)) return false;
            String[] parts = newAppDetails.split("\\|");
            String appMessage = parts[0];
            final String appId = parts[1];
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Util.builderOf("https://play.google.com/store/apps/details?id=").append(appId).toString())));
                    }
                    // This dialog shares appUpdateDialog with showAppUpdateDialog and replaces
                    // that reference when created.
                    appUpdateDialog.dismiss();
                }
            }).setNegativeButton(StringUtils.getString(R.string.general_later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appUpdateDialog.dismiss();
                }
            });
            appUpdateDialog = builder.setTitle(StringUtils.getString(R.string.new_app))
                    .setMessage(appMessage).create();
            if (!activity.isFinishing())
                appUpdateDialog.show();
            return true;
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
            return true;
        }
    }

    /**
     * Tries the market: URI first; when no app handles it, ActivityNotFoundException falls back to
     * the web store URL for the same package name. A failure of the fallback start reaches the
     * caller.
     */
    public final void openStorePage(BaseActivity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Util.builderOf("https://play.google.com/store/apps/details?id=").append(activity.getPackageName()).toString())));
        }
    }

    /**
     * Uses the given activity, or the current one if null. bgType 1 gives light orange with black
     * text; 2 gives pink, 3 primary dark and 4 the primary colour, each with white text; any other
     * value keeps white with black text. Exceptions here reach the caller.
     */
    public void showActionInfoDialog(BaseActivity targetActivity, String message, int bgType) {
        View v;
        if (targetActivity == null) {
            targetActivity = ActivityStack.instance.getCurrentActivity();
        }
        if (targetActivity == null) return;
        int textColor = R.color.black;
        int bgColor = R.color.white;
        if (bgType == 1)
            bgColor = R.color.lightOrange;
        else if (bgType == 2) {
            bgColor = R.color.pinkColor;
            textColor = R.color.white;
        } else if (bgType == 3) {
            bgColor = R.color.primary_dark;
            textColor = R.color.white;
        } else if (bgType == 4) {
            bgColor = R.color.colorPrimary;
            textColor = R.color.white;
        }
        v = targetActivity.getLayoutInflater().inflate(R.layout.broadcast_action_info, null);
        LinearLayout info_block = (LinearLayout) v.findViewById(R.id.broadcast_action_info);
        TextView info_text = (TextView) v.findViewById(R.id.broadcast_action_info_text);
        AppCompatButton info_btn = (AppCompatButton)v.findViewById(R.id.broadcast_action_info_ok);
        info_block.setBackgroundColor(targetActivity.getResources().getColor(bgColor));
        info_text.setText(message);
        info_text.setTextColor(targetActivity.getResources().getColor(textColor));
        AlertDialog.Builder builder = new AlertDialog.Builder(targetActivity, R.style.RoundedDialogNoTitle);
        v.setTag(targetActivity);
        // The button's tag holds the created dialog so the click can dismiss it
        info_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parameter v shadows the inflated view and is the clicked button itself.
                if (v.getTag() != null)
                    ((AlertDialog)v.getTag()).dismiss();
            }
        });
        builder.setView(v);
        // The dialog is created and bound to the button only for a live activity.
        if (!targetActivity.isFinishing()) {
            AlertDialog infoDialog = builder.create();
            info_btn.setTag(infoDialog);
            infoDialog.show();
        }
    }
}
