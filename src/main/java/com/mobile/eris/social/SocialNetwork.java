/*
 * Collects the sign-up data from the Facebook flow and builds a share bar of installed social
 * apps. checkForSignUpMissingFields may call the SignUpListener at once. For logged-in sign-ups
 * missing a birthday or gender, it first shows a dialog that asks for them, using a
 * DatePickerFragment that reports back through setBirtDate by reflection. getSharableList adds an
 * icon for each launcher activity whose package is in popularNetworks, plus a 'more' icon. Tapping
 * an icon calls shareContent, which builds an ACTION_SEND intent for that package or for the
 * system chooser. One shared instance keeps the birth-date field and icon margin between calls.
 */
package com.mobile.eris.social;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.api.mapper.ActivityStack;
import app.api.mapper.DatePickerFragment;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SocialNetwork {
    /**
     * Receives the final sign-up values: gender is 'M', 'F', empty or null, and photos is the
     * pipe-terminated URL list.
     */
    public interface SignUpListener {
        void onSignUpDataReady(String email, String name, String regHandle, String bdate, String gender, String about, String photos);
    }

    /**
     * Set to 7dp in pixels when the first icon is built, then reused; 0 means it has not been
     * computed yet.
     */
    public int iconMargin = 0;
    /**
     * The birth-date input of the latest dialog, written by setBirtDate and read by the OK
     * handler, so only one dialog's field is tracked at a time.
     */
    public AppCompatEditText _birthDate;

    /**
     * The shared instance returned by getInstance; the date picker calls back on whichever
     * instance set itself as target.
     */
    public static SocialNetwork instance = new SocialNetwork();

    public static String FACEBOOK = "com.facebook.katana";
    public static String WHATSAPP = "com.whatsapp";
    public static String ISTAGRAM = "com.instagram.android";
    public static String TWITTER = "com.twitter.android";
    public static String SKYPE = "com.skype.raider";
    public static String VIBER = "com.viber.voip";
    public static String TELEGRAM = "org.telegram.messenger";
    public static String YOUTUBE = "com.google.android.youtube";
    public static String VKONTAKTE = "com.vkontakte.android";
    public static String SNAPCHAT = "com.snapchat.android";
    public static String TUMBLR = "com.tumblr";
    public static String TIKTOK = "com.ss.android.ugc.trill";
    public static String FLICKR = "com.yahoo.mobile.client.android.flickr";

    /**
     * This order sets the icon order in the share bar, because getSharableActivities walks this
     * array in its outer loop.
     */
    public static String[] popularNetworks = new String[] {FACEBOOK, WHATSAPP, ISTAGRAM, TWITTER, SKYPE, VIBER, TELEGRAM,
                                                            YOUTUBE, VKONTAKTE, SNAPCHAT, TUMBLR, TIKTOK, FLICKR };


    /**
     * Has three outcomes. If isLoggedIn is false, birth date and gender are sent as null. If true
     * and both are present, they pass straight through. If true and either is empty, a dialog
     * opens and the listener waits until valid values are entered. Any exception falls back to
     * calling the listener with the values as received.
     */
    public void checkForSignUpMissingFields(final BaseActivity currentActivity, boolean isLoggedIn, final SignUpListener listener,
                                     final String email, final String name, final String regHandle, final String bdate,
                                     final String gender, final String about, final String photos) {
        try {
            // Falls back to the activity on top of ActivityStack when the caller passes none.
            final BaseActivity activity = (currentActivity != null) ? currentActivity : ActivityStack.instance.getCurrentActivity();

            if (isLoggedIn) {
                if (StringUtils.isEmpty(bdate) || StringUtils.isEmpty(gender)) {
                    final View layout = activity.getViewFromLayout(R.layout.social_integration_fields, null);

                    final DatePickerFragment datePicker;
                    if (StringUtils.isEmpty(bdate)) {
                        layout.findViewById(R.id.input_birthdate_wrapper).setVisibility(View.VISIBLE);
                        _birthDate = layout.findViewById(R.id.input_birthdate);

                        datePicker = new DatePickerFragment();
                        // The picker calls back by reflection, so renaming setBirtDate makes
                        // getMethod throw; the outer catch then calls the listener with the
                        // original values.
                        final Method method = getClass().getMethod("setBirtDate", String.class);
                        // The picker opens 7200 days back, about 19.7 years (7200 / 365.25).
                        datePicker.selectedDate = DateUtils.daysFromNow(-7200);
                        datePicker.target = this;
                        datePicker.callbackMethod = method;
                        datePicker.ageRestricted = true;

                        // With no key listener, no keyboard appears; the touch handler opens the
                        // picker when the finger lifts, and isAdded stops a second copy while one
                        // is showing.
                        _birthDate.setKeyListener(null);      // no keyboard
                        _birthDate.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP && !datePicker.isAdded()) {
                                    datePicker.show(activity.getSupportFragmentManager(), "date_picker");
                                }
                                // Returning true consumes every touch, so the field's own touch
                                // handling never runs.
                                return true;
                            }
                        });
                    } else {
                        layout.findViewById(R.id.input_birthdate_wrapper).setVisibility(View.GONE);
                    }

                    if (StringUtils.isEmpty(gender)) {
                        layout.findViewById(R.id.input_gender_wrapper).setVisibility(View.VISIBLE);
                    } else {
                        layout.findViewById(R.id.input_gender_wrapper).setVisibility(View.GONE);
                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
                    alertDialogBuilder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            try {
                                boolean errorFound = false;
                                final TextView errorView = layout.findViewById(R.id.tvInvisibleError);

                                // Only values that came in empty are read from the form; values
                                // from the profile are kept as given.
                                String tmpBdate = bdate;
                                if (StringUtils.isEmpty(tmpBdate)) {
                                    tmpBdate = SocialNetwork.this._birthDate.getText().toString();
                                    if (StringUtils.isEmpty(tmpBdate)) {
                                        errorFound = true;
                                        errorView.setText(StringUtils.getString(R.string.signup_birthdate_error));
                                        activity.showSnackBar(StringUtils.getString(R.string.signup_birthdate_error));
                                    }
                                }

                                String tmpGender = gender;
                                // Gender is checked only after the birth date passes, so only one
                                // error message shows at a time.
                                if (!errorFound && StringUtils.isEmpty(tmpGender)) {
                                    final RadioGroup radioGroup = layout.findViewById(R.id.radioGrpGender);
                                    switch (radioGroup.getCheckedRadioButtonId()) {
                                        // default shares the -1 branch, so an unknown checked id
                                        // counts as no choice.
                                        default:
                                        case -1:
                                            tmpGender = "";
                                            break;
                                        case R.id.radioFemale:
                                            tmpGender = "F";
                                            break;
                                        case R.id.radioMale:
                                            tmpGender = "M";
                                            break;
                                    }

                                    if (StringUtils.isEmpty(tmpGender)) {
                                        errorFound = true;
                                        errorView.setText(StringUtils.getString(R.string.signup_gender_error));
                                        activity.showSnackBar(StringUtils.getString(R.string.signup_gender_error));
                                    }
                                }

                                if (!errorFound) {
                                    errorView.setText(null);
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onSignUpDataReady(email, name, regHandle, tmpBdate, tmpGender, about, photos);

                                } else {
                                    // The dialog closes after its OK button is pressed, so on
                                    // error it is shown again after 500 ms with the user's entries
                                    // still in the same view.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ((Dialog) dialog).show();

                                            } catch (Exception e) {
                                                CrashReporter.instance.report(e, true);
                                            }
                                        }
                                    }, 500);
                                }
                            } catch (Exception e) {
                                CrashReporter.instance.report(e, true);
                            }
                        }
                    });

                    alertDialogBuilder.setView(layout);
                    final AlertDialog dialog = alertDialogBuilder.create();
                    // Not cancelable, so OK with valid input is the only way to finish.
                    dialog.setCancelable(false);
                    dialog.show();

                } else if (listener != null) {
                    listener.onSignUpDataReady(email, name, regHandle, bdate, gender, about, photos);
                }

            } else {
                // In this branch, birth date and gender are sent as null whatever was fetched.
                listener.onSignUpDataReady(email, name, regHandle, null, null, about, photos);
            }

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
            if (listener != null)
                listener.onSignUpDataReady(email, name, regHandle, bdate, gender, about, photos);
        }
    }

    /**
     * Target of DatePickerFragment.callbackMethod; it must stay public with one String parameter
     * for getMethod to find it.
     */
    public void setBirtDate(String birthdate) {
        _birthDate.setText(birthdate);
    }

    /**
     * Returns the inflated share layout, or null if anything fails. The attach values are captured
     * by each icon's click handler and passed to shareContent unchanged.
     */
    public View getSharableList(final BaseActivity activity, String attachKey, String attachValue, String attachType) {
        try {
            final View layout = activity.getViewFromLayout(R.layout.social_media_share, null);
            final LinearLayout shareBar = (LinearLayout)layout.findViewById(R.id.social_media_share_layout);

            List<ActivityInfo> activities = getSharableActivities(activity);
            int dpIconSize = LayoutUtils.dpToPx(activity, 30);

            if (!CollectionUtils.isEmpty(activities)) {
                for (ActivityInfo actInfo : activities) {
                    Drawable activityIcon = actInfo.loadIcon(activity.getPackageManager());
                    shareBar.addView(getMediaIcon(activity, actInfo, activityIcon, dpIconSize, attachKey, attachValue, attachType));
                }
            }

            // The 'more' icon gets a null ActivityInfo, which makes shareContent open the system
            // chooser.
            Drawable drawableMore = activity.getResources().getDrawable(R.drawable.icon_view_more);
            shareBar.addView(getMediaIcon(activity, null, drawableMore, dpIconSize, attachKey, attachValue, attachType));
            TextView moreLabel = new TextView(activity);
            moreLabel.setText(R.string.social_share_more);
            shareBar.addView(moreLabel);

            return layout;

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
            return null;
        }
    }

    /**
     * attachValue may be 'imagePath|text'. Splitting with limit -1 keeps trailing empties, so
     * '/x/a.jpg|hi' gives path '/x/a.jpg' and text 'hi', and '/x/a.jpg|' gives empty text. For
     * EXTRA_TEXT, the whole attachValue is sent, pipe included; for EXTRA_STREAM, the path is sent
     * as a content URI with read access granted.
     */
    public void shareContent(final BaseActivity activity, final ActivityInfo activityInfo, String attachKey, String attachValue, String attachType) {
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);

            String imagePath = null;
            String text = null;

            if (attachValue != null && attachValue.contains("|")) {
                String[] strArr = attachValue.split("\\|", -1);
                imagePath = strArr[0];
                text = strArr[1];

            } else {
                imagePath = attachValue;
            }

            if (attachKey.equals(Intent.EXTRA_TEXT)) {
                sharingIntent.putExtra(attachKey, attachValue);
                sharingIntent.setType("text/plain");

            } else if (attachKey.equals(Intent.EXTRA_STREAM)) {
                sharingIntent.putExtra(attachKey, PhotoPicker.toContentUri(new File(imagePath)));
                if (text != null)
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

                sharingIntent.setType("*/*");
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // A non-null attachType overrides either MIME type set above.
            if (attachType != null)
                sharingIntent.setType(attachType);

            // A null activityInfo shows the chooser. Otherwise the intent is limited to that
            // package and started only if the package resolves it, so an unmatched intent does
            // nothing.
            if (activityInfo == null) {
                activity.startActivity(Intent.createChooser(sharingIntent, "Share"));
                return;

            } else {
                sharingIntent.setPackage(activityInfo.packageName);

                if (sharingIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(sharingIntent);
                }
            }

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public static SocialNetwork getInstance() {
        return instance;
    }

    private ImageView getMediaIcon(final BaseActivity activity, final ActivityInfo activityInfo, Drawable iconDrawable, int dpSize,
                                   final String attachKey, final String attachValue, final String attachType) {

        final ImageView icon = new ImageView(activity);
        int iconDpSize = dpSize;

        // Icons for the SKYPE and YOUTUBE packages are 1.5 times larger, e.g. 90 px becomes 135,
        // with the int cast truncating any fraction.
        if (activityInfo != null && (SKYPE.equals(activityInfo.packageName) || YOUTUBE.equals(activityInfo.packageName))) {
            iconDpSize = (int) Math.abs(iconDpSize * 1.5);
        }

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(iconDpSize, iconDpSize);

        // Computed once and cached in the field, so every icon gets the same left margin.
        if (iconMargin == 0) {
            iconMargin = LayoutUtils.dpToPx(activity, 7);
        }
        lParams.leftMargin = iconMargin;

        icon.setLayoutParams(lParams);
        icon.setImageDrawable(iconDrawable);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareContent(activity, activityInfo, attachKey, attachValue, attachType);
            }
        });

        return icon;
    }

    /**
     * Returns launcher activities whose package is in popularNetworks, in that array's order; a
     * package with several launcher activities adds each one, giving several icons.
     */
    private List<ActivityInfo> getSharableActivities(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);

        final List<ActivityInfo> activities = new ArrayList<>();

        for (String appName : popularNetworks) {
            for (ResolveInfo resInfo : pkgAppsList) {
                ActivityInfo activityInfo = resInfo.activityInfo;

                if (appName.equals(activityInfo.packageName)) {
                    activities.add(activityInfo);
                }
            }
        }

        return activities;
    }
}
