/*
 * Builds the account screen fragment. onCreateView inflates the account layout, keeps it in
 * rootView and passes it to bindAccountView. That method fills the profile photo, VIP, boost, coin
 * and diamond figures, the editable account rows, the language choice, delete, photo verification
 * and theme entries from AppState.instance.cache and settings. All editable rows share one
 * InputResultListener: it validates the entered value by key, then either switches the app
 * language and restarts, or sends the change through updateUserData. refreshAccountView reruns the
 * same binding on the stored rootView, so every listener is attached again. The static
 * confirmVipPurchase checks a diamond balance against a cost before asking for confirmation.
 */
package app.account.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.BoostUpProfileActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.PhotoValidatorActivity;
import com.mobile.eris.activity.ThemeActivity;
import com.mobile.eris.activity.TopUpCoinsActivity;
import com.mobile.eris.activity.VipActivity;
import com.mobile.eris.custom.InputDialog;
import com.mobile.eris.custom.TextWithLabel;
import com.mobile.eris.misc.ApplicationExt;
import com.mobile.eris.profile.UpdateUserFragment;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.api.mapper.CoinDialogs;
import app.base.ui.BaseActivity;
import app.model.Comment;
import app.model.FilterOption;
import app.network.RequestHelper;
import app.notification.AppPromptDialogs;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.LocaleManager;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends UpdateUserFragment, which supplies updateUserActivity, updateUserData, geyKeyFromType,
 * getDiamondAmount, getFormattedCoinAmount and the other unqualified helpers called below, since
 * none of them is declared in this class.
 */
public class DiamondDialog extends UpdateUserFragment {

    /**
     * Set from SessionManager at the start of onCreateView. It must be set before bindAccountView
     * runs, because the input listener, the preference lookups and loadVerificationPhoto all read
     * it.
     */
    public MainActivity hostActivity;
    /**
     * Holds the diamond details dialog once it is shown. It is only assigned when the activity is
     * not finishing, so it may stay null or point to an earlier dialog.
     */
    public Dialog payoutDialog;
    /**
     * Reassigned on every delete button press. Both dialog buttons dismiss through this field, so
     * it refers to the most recently created confirmation.
     */
    public Dialog deleteAccountDialog;
    /**
     * Root of the inflated layout, kept so refreshAccountView can bind the same views again. It
     * stays null until onCreateView has inflated the layout.
     */
    public View rootView;
    public String extractedId;

    /**
     * Returns with a toast when costValue is greater than diamondAmount; for example, a cost of 50
     * against 30 diamonds is refused, and a cost of 30 against 30 goes on. Otherwise it shows a
     * yes/no dialog. The yes listener receives both dialogs and cost, and the no listener receives
     * only parent. Only costValue takes part in the comparison. Any exception, including unboxing
     * a null Integer in the comparison, is reported rather than thrown.
     */
    public static void confirmVipPurchase(final DiamondDialog parent, final DialogInterface parentDialog, final DialogInterface priceDialog,
                                          final Integer diamondAmount,
                                          Integer costValue, final Integer cost
    ) {
        try {
            if (costValue > diamondAmount) {
                parent.updateUserActivity.showToast(R.string.account_diamond_vip_notenough);
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parent.updateUserActivity, R.style.RoundedDialog);
            dialogBuilder.setPositiveButton(StringUtils.getString(R.string.general_yes), new ConvertVipListener(parent, priceDialog, parentDialog, cost))
                    .setNegativeButton(StringUtils.getString(R.string.general_no), new ConvertVipDismissListener(parent));

            dialogBuilder.setMessage(R.string.account_diamond_vip_ask);
            // Creating and showing a dialog is skipped while the activity is finishing, because
            // its window is going away.
            if (!parent.updateUserActivity.isFinishing()) {
                dialogBuilder.create().show();
            }
        }catch(Exception e){
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Returns at once for a null view, which is what refreshAccountView passes when it runs before
     * onCreateView has set rootView.
     */
    public final void bindAccountView(final View parent) {

        if (parent == null) {
            return;
        }

        // Shared by every editable row; the key registered with each row selects the checks below.
        // A rejected value gets a toast and a false result. A value that passes returns true once
        // it has been applied or sent.
        InputDialog.InputResultListener inputResultListener = new InputDialog.InputResultListener() {
            @Override
            public boolean onResult(String key, String value, List<FilterOption> options) {
                BaseActivity parentActivity = DiamondDialog.this.hostActivity;
                // The blank check runs first and covers every key, including the language choice.
                if (StringUtils.isBlank(value)) {
                    parentActivity.showToast(StringUtils.getString(R.string.general_error_empty_value));
                    return false;
                }

                if ("text_email".equals(key)) {
                    Pattern p = Patterns.EMAIL_ADDRESS;

                    Matcher m = p.matcher(value);

                    if (!m.matches()) {
                        parentActivity.showToast(StringUtils.getString(R.string.signup_email_error));
                        return false;
                    }
                }
                if ("text_password".equals(key)) {
                    // Accepts 4 to 15 characters inclusive: a 3-character value is refused, and a
                    // 15-character value passes.
                    if (value.length() < 4 || value.length() > 15) {
                        parentActivity.showToast(StringUtils.getString(R.string.signup_password_error));
                        return false;
                    }
                }
                // The language row is applied locally and never goes through updateUserData. Every
                // other key, such as name, username, email and password, is sent as an "account"
                // update, with the row key mapped by geyKeyFromType.
                if ("combo_application_language".equals(key)) {
                    FilterOption selectedOption = getSelectedOption(options);
                    // With no selected option nothing changes, yet the listener still returns
                    // true.
                    if (selectedOption != null) {
                        LocaleManager.getInstance().updateLanguageSettings(selectedOption.name);

                        // The chosen language is written to the locale settings, the application
                        // object and the cached user before the restart, so all three hold the
                        // same value.
                        ApplicationExt.getInstance().language = selectedOption.name;
                        if (AppState.instance.cache != null) {
                            AppState.instance.cache.language = selectedOption.name;
                        }
                        SessionManager.getInstance().restartApp(SessionManager.getInstance().activity.getApplicationContext());
                    }
                } else {
                    updateUserData("account", geyKeyFromType(key), value, null);
                }
                return true;
            }
        };

        ImageView profilePhoto = parent.findViewById(R.id.account_profile_photo);
        RequestHelper requestHelper = SessionManager.getInstance().activity.appManager.requestHelper;
        // Loads the cached user's small image in circle style into the header photo.
        requestHelper.gifLoader.loadPersonImage(AppState.instance.cache, "smallImage=true", profilePhoto, "circle");

        RelativeLayout topUpButton = parent.findViewById(R.id.account_action_topup_coins);
        RelativeLayout earnButton = parent.findViewById(R.id.account_action_earncoins);
        RelativeLayout vipButton = parent.findViewById(R.id.account_action_activatevip);
        TextView vipStatusText = parent.findViewById(R.id.account_vip_status);
        // VIP counts as active only for a male cached user with a non-empty updatedAt; that date
        // is formatted into the status and the activate button is hidden. In every other case the
        // status text also opens VipActivity, like the button.
        if (AppState.instance.cache.isMale() && !StringUtils.isEmpty(AppState.instance.cache.updatedAt)) {
            vipStatusText.setText(StringUtils.getString(R.string.account_vip_status_active,
                    DateUtils.formatDate(AppState.instance.cache.updatedAt)));
            vipButton.setVisibility(View.GONE);
        } else {
            vipStatusText.setText(StringUtils.getString(R.string.account_vip_status_not_active));

            vipStatusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(parent.getContext(), VipActivity.class);
                    startActivity(i);
                }
            });
        }

        TextView boostStatusText = parent.findViewById(R.id.account_boostprofile_status);
        // When a boost record exists, its postedAt date fills the active text. Without one, the
        // status text opens BoostUpProfileActivity instead.
        Comment boostRecord = getBoostProfileCoinUsage();
        if (boostRecord != null) {
            boostStatusText.setText(StringUtils.getString(R.string.account_boostprofile_active,
                    DateUtils.formatDate(boostRecord.postedAt)));
        } else {
            boostStatusText.setText(StringUtils.getString(R.string.account_boostprofile_not_active));

            boostStatusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(parent.getContext(), BoostUpProfileActivity.class);
                    startActivity(intent);
                }
            });
        }

        TextView coinAmount = parent.findViewById(R.id.account_coin_amount);
        coinAmount.setText(StringUtils.getString(R.string.account_amount_coins, getFormattedCoinAmount()));

        topUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent.getContext(), TopUpCoinsActivity.class);
                startActivity(intent);
            }
        });
        earnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoinDialogs.instance.showCoinEarningDialog();
            }
        });
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(parent.getContext(), VipActivity.class);
                startActivity(i);
            }
        });


        TextView diamondAmount = parent.findViewById(R.id.account_diamond_amount);
        diamondAmount.setText(StringUtils.getString(R.string.account_amount_diamond, getDiamondAmount()));

        TextView detailText = parent.findViewById(R.id.account_diamond_viewdetails);
        // The details dialog is built afresh on each tap, so the amounts it shows are read from
        // the cache at that moment.
        detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View param1View) {
                try {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(updateUserActivity, R.style.RoundedDialog);
                    dialogBuilder.setTitle(StringUtils.getString(R.string.account_diamond_title));

                    dialogBuilder.setNegativeButton(StringUtils.getString(R.string.general_cancel), new DiamondDetailsDismissListener(DiamondDialog.this));
                    View dialogLayout = ActivityStack.instance.getCurrentActivity().getViewFromLayout(R.layout.diamonds_detail_view, null);
                    TextView textView = (TextView) dialogLayout.findViewById(R.id.account_diamond_d_amount);
                    // Both diamond rows in the dialog show the same getDiamondAmount value.
                    textView.setText(StringUtils.getString(R.string.account_amount_diamond, getDiamondAmount()));
                    textView = (TextView) dialogLayout.findViewById(R.id.account_diamond_d_amount2);
                    textView.setText(StringUtils.getString(R.string.account_amount_diamond, getDiamondAmount()));
                    textView = (TextView) dialogLayout.findViewById(R.id.account_diamond_d_coin_amount);
                    textView.setText(StringUtils.getString(R.string.account_amount_coins, getFormattedCoinAmount()));

                    dialogLayout.findViewById(R.id.account_diamond_d_coin_amount_wrapper).setOnClickListener(new CoinInfoClickListener(DiamondDialog.this));

                    View convertToCoin = dialogLayout.findViewById(R.id.diamond_converttocoin_layout);
                    convertToCoin.setOnClickListener(new ConvertCoinsClickListener(DiamondDialog.this));

                    View vipConvert = dialogLayout.findViewById(R.id.account_diamond_vip_viewdetails);
                    vipConvert.setOnClickListener(new VipConvertClickListener(DiamondDialog.this));

                    TextView cashExplain = (TextView) dialogLayout.findViewById(R.id.account_diamond_cash_explain);
                    // mediumLimit and ratio are passed with a "$" prefix, and largeLimit is passed
                    // bare, to fill the explanation string.
                    cashExplain.setText(StringUtils.getString(R.string.account_diamond_cash_explain,
                            "$" + AppState.instance.settings.getLimits().mediumLimit,
                            "$" + AppState.instance.settings.getLimits().ratio,
                            AppState.instance.settings.getLimits().largeLimit));

                    // Cash stays 0 when there is no stats record, or when reviewCount is null or
                    // not positive. Otherwise reviewCount is divided by largeLimit, multiplied by
                    // ratio and rounded to 2 places. For example, reviewCount 300, largeLimit 100
                    // and ratio 0.5 give 3 × 0.5 = 1.5.
                    double diamondsToCash = 0;
                    if (AppState.instance.cache.statsRecord != null && AppState.instance.cache.statsRecord.reviewCount != null && AppState.instance.cache.statsRecord.reviewCount > 0) {
                        // whole cash units only: integer division before applying the cash rate
                        diamondsToCash = AppState.instance.cache.statsRecord.reviewCount / AppState.instance.settings.getLimits().largeLimit;
                        diamondsToCash = AppUtils.roundTo(diamondsToCash * AppState.instance.settings.getLimits().ratio, 2);
                    }
                    TextView diamondsCashText = (TextView) dialogLayout.findViewById(R.id.account_diamond_d_cash_amount);
                    diamondsCashText.setText(" " + StringUtils.getString(R.string.account_diamond_earning) + ": $" + diamondsToCash);

                    dialogLayout.findViewById(R.id.account_diamond_payment_info).setOnClickListener(new PaymentClickListener(DiamondDialog.this));

                    TextView requestPayout = (TextView) dialogLayout.findViewById(R.id.account_diamond_request_payout);
                    TextView payoutStatus = (TextView) dialogLayout.findViewById(R.id.account_diamond_payout_status);
                    // The payout request starts visible. Status "P" (pending text) and "A"
                    // (approved text) hide it. "R" (rejected) and "T" (transferred) keep it beside
                    // the status line. Any other status, or a missing stats record, leaves the
                    // status line untouched.
                    requestPayout.setVisibility(View.VISIBLE);
                    // The amount in the status line is score rounded to 2 places, or 0 when score
                    // is null.
                    double amount = 0;
                    if (AppState.instance.cache.statsRecord != null) {
                        if (AppState.instance.cache.statsRecord.score != null)
                            amount = AppUtils.roundTo(AppState.instance.cache.statsRecord.score, 2);
                        String status = AppState.instance.cache.statsRecord.caption;
                        if ("P".equals(status)) {
                            payoutStatus.setText(StringUtils.getString(R.string.account_diamond_payout_status) + ": $" + amount + "  " + StringUtils.getString(R.string.account_diamond_payout_status_pending));
                            requestPayout.setVisibility(View.GONE);
                            payoutStatus.setVisibility(View.VISIBLE);
                        }
                        if ("A".equals(status)) {
                            payoutStatus.setText(StringUtils.getString(R.string.account_diamond_payout_status) + ": $" + amount + "  " + StringUtils.getString(R.string.account_diamond_payout_status_approved));
                            requestPayout.setVisibility(View.GONE);
                            payoutStatus.setVisibility(View.VISIBLE);
                        }
                        if ("R".equals(status)) {
                            payoutStatus.setText(StringUtils.getString(R.string.account_diamond_payout_status) + ": $" + amount + "  " + StringUtils.getString(R.string.account_diamond_payout_status_rejected));
                            payoutStatus.setVisibility(View.VISIBLE);
                        }
                        if ("T".equals(status)) {
                            payoutStatus.setText(StringUtils.getString(R.string.account_diamond_payout_status) + ": $" + amount + "  " + StringUtils.getString(R.string.account_diamond_payout_status_transferred));
                            payoutStatus.setVisibility(View.VISIBLE);
                        }
                    }
                    // The payout listener gets the cash value computed here. A later tap builds a
                    // new dialog with a freshly computed value.
                    final double cashAmount = diamondsToCash;
                    requestPayout.setOnClickListener(new CashConvertClickListener(DiamondDialog.this, cashAmount));


                    dialogBuilder.setView(dialogLayout);
                    // payoutDialog is only replaced when the dialog is actually shown.
                    if (!updateUserActivity.isFinishing()) {
                        payoutDialog = dialogBuilder.create();
                        payoutDialog.show();
                    }
                    return;
                } catch (Throwable throwable) {
                    // Any failure while building the dialog is reported and no dialog appears.
                    CrashReporter.instance.report(throwable, true);
                }
            }
        });
        parent.findViewById(R.id.account_coin_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoinDialogs.instance.showCoinStatusDialog();
            }
        });
        ((TextWithLabel) parent.findViewById(R.id.edit_name_group)).setValues(StringUtils.getString(R.string.signup_name), AppState.instance.cache.token)
                .registerOnclickListener("text_name", inputResultListener);
        // The username row shows the session id with an "@" prefix and registers the
        // "text_username" key, so edits go through the general update branch of the listener.
        extractedId = AppState.instance.cache.sessionId;
        if (!StringUtils.isBlank(extractedId)) {
            extractedId = "@" + extractedId;
        }
        ((TextWithLabel) parent.findViewById(R.id.edit_username_group))
                .setValues(StringUtils.getString(R.string.signup_username), extractedId, StringUtils.getString(R.string.account_username_description)).registerTextValidator(new Marker() {
        })
                .registerOnclickListener("text_username", inputResultListener);
        ((TextWithLabel) parent.findViewById(R.id.edit_email_group))
                .setValues(StringUtils.getString(R.string.login_email), AppState.instance.cache.avatar)
                .registerOnclickListener("text_email", inputResultListener);
        ((TextWithLabel) parent.findViewById(R.id.edit_password_group))
                .setValues(StringUtils.getString(R.string.login_password), AppState.instance.cache.nickname)
                .registerOnclickListener("text_password", inputResultListener);

        // Lists the available languages and shows the formatted default language as the current
        // value. Its "combo_application_language" key sends edits to the locale branch of the
        // listener.
        TextWithLabel languagesGroup = (TextWithLabel) parent.findViewById(R.id.account_language_group);
        languagesGroup.setSelectionList(LocaleManager.getInstance().getAvailableLanguages(getContext(), true))
                .setValues(StringUtils.getString(R.string.application_language), LocaleManager.getInstance().formatLanguageName(LocaleManager.getInstance().getDefaultLanguage(getContext(), true)))
                .registerOnclickListener("combo_application_language", inputResultListener);


        final TextView deleteAccountBtn = parent.findViewById(R.id.button_delete_account);
        deleteAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a new confirmation dialog on each press. Yes calls deleteAccount and then
                // dismisses; no only dismisses.
                deleteAccountDialog = new AlertDialog.Builder(deleteAccountBtn.getContext(), R.style.RoundedDialog)
                        .setTitle(StringUtils.getString(R.string.general_confirmation))
                        .setMessage(StringUtils.getString(R.string.account_delete_msg))
                        .setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAccount();
                                deleteAccountDialog.dismiss();
                            }
                        })
                        .setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAccountDialog.dismiss();
                            }
                        })
                        .create();

                deleteAccountDialog.show();
            }
        });


        // For "VE" the verified text is shown and the photo is loaded without a timestamp.
        // Otherwise a stored VERIFICATION_FILE_ID is removed when pronouns is "NV", and in any
        // other case it is parsed and loaded with a timestamp. A non-numeric stored id throws
        // NumberFormatException, which is caught by whichever caller ran the binding.
        if ("VE".equals(AppState.instance.cache.pronouns)) {
            ((TextView) parent.findViewById(R.id.verify_photo_text)).setText(StringUtils.getString(R.string.verified_photo));
            loadVerificationPhoto(parent, null);
        } else {
            String fileId = hostActivity.appManager.preferences.get("VERIFICATION_FILE_ID");
            if (fileId != null) {
                if ("NV".equals(AppState.instance.cache.pronouns)) {
                    hostActivity.appManager.preferences.remove("VERIFICATION_FILE_ID");
                } else {
                    fileId = hostActivity.appManager.preferences.get("VERIFICATION_FILE_ID");
                    loadVerificationPhoto(parent, Long.parseLong(fileId));
                }
            }
        }
        // When not logged in, the verification row is hidden. When logged in and not "VE", tapping
        // it opens the validator.
        if (!AppState.instance.settings.loggedIn) {
            View verifyPhotoLayout = parent.findViewById(R.id.verify_photo_layout);
            verifyPhotoLayout.setVisibility(View.GONE);
        } else {


            if (!"VE".equals(AppState.instance.cache.pronouns) && AppState.instance.settings.loggedIn) {
                View verifyPhotoLayout = parent.findViewById(R.id.verify_photo_layout);
                verifyPhotoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A user with no photos, whether the list is null or empty, gets the
                        // profile photo prompt instead of the validator.
                        if (AppState.instance.cache.photoList == null || AppState.instance.cache.photoList.length == 0) {
                            AppPromptDialogs.instance.showProfilePhotoDialog();
                        } else {
                            Intent photoActivityIntent = new Intent(DiamondDialog.this.updateUserActivity, PhotoValidatorActivity.class);
                            DiamondDialog.this.updateUserActivity.startActivity(photoActivityIntent);
                        }
                    }
                });
            }
        }

        // This row is the theme entry; a tap opens ThemeActivity from updateUserActivity.
        View verifyPhotoLayout = parent.findViewById(R.id.account_theme_layout);
        verifyPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent photoActivityIntent = new Intent(DiamondDialog.this.updateUserActivity, ThemeActivity.class);
                DiamondDialog.this.updateUserActivity.startActivity(photoActivityIntent);
            }
        });
    }


    /**
     * Always makes the verification image visible and loads it in circle style. A non-null fileId
     * adds the timestamp parameter and the two user notices below. A null fileId only loads the
     * image.
     */
    public final void loadVerificationPhoto(View parent, Long fileId) {
        ImageView verifyImage = parent.findViewById(R.id.verified_photo_img);
        verifyImage.setVisibility(View.VISIBLE);
        String extraParam = "";
        if (fileId != null) {
            // cache-busting timestamp so a freshly uploaded photo is reloaded
            extraParam = "&t=" + DateUtils.currentTimeMillis();
        }
        // For userId 42 and a null fileId this yields base +
        // "/image?personId=42&verificationPhoto=true&smallImage=true"; with a fileId, "&t=" and
        // the current millis are appended.
        String ref = AppUtils.getServerBaseUrl() + "/image?personId=" + AppState.instance.cache.userId + "&" + "verificationPhoto=true&" + "smallImage=true" + extraParam;
        if (fileId != null) {
            // The toast is shown when photoList is null, or when it is empty and
            // updateUserActivity is set.
            if (AppState.instance.cache.photoList == null || (AppState.instance.cache.photoList.length == 0 && this.updateUserActivity != null)) {
                this.updateUserActivity.showToast(StringUtils.getString(R.string.upload_photos_toverify));
            }
            if (!"VE".equals(AppState.instance.cache.pronouns)) {
                // The in-progress snackbar needs a user that is not "VE" and an activity that
                // holds a verificationFileId.
                if (this.updateUserActivity != null && this.updateUserActivity.verificationFileId != null) {
                    this.updateUserActivity.showSnackBar(StringUtils.getString(R.string.verify_photo_in_progress), 15000);
                }
            }
        }
        // Image loading goes through hostActivity's request helper, so hostActivity must already
        // be set.
        RequestHelper requestHelper = hostActivity.appManager.requestHelper;
        requestHelper.gifLoader.loadImageWithStyle(ref, verifyImage, "circle");

    }

    /**
     * Binds rootView again, which reattaches every listener and reloads every value. A null
     * rootView makes the binding return at once, and exceptions are reported instead of
     * propagated.
     */
    public void refreshAccountView() {
        try {
            bindAccountView(rootView);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Sets hostActivity before anything else, because the binding reads it. The layout is inflated
     * with attachToRoot false, so the fragment's container adds it. Earnings are updated only
     * after the views are bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        try {
            hostActivity = SessionManager.getInstance().activity;
            view = inflater.inflate(R.layout.update_user_account_fragment, container, false);

            rootView = view;
            bindAccountView(view);
            updateUserEarnings(this);
        } catch (Throwable throwable) {
            // Any failure is reported. If inflation itself failed, the method returns null.
            CrashReporter.instance.report(throwable, true);
        }
        return view;
    }
}
