/*
 * Collects a name, email, password, birth date and gender, checks them on the device and then
 * sends a create-account request as task code 5 through the main activity's request helper. The
 * signup button runs signup(), which reads the gender, calls validate() and shows a progress
 * dialog. It then waits for DeviceVerifier to complete before executing the task. The helper calls
 * onPreExecute to build the request URL from the five values plus device and app data, and
 * onPostExecute with the server result. On success the new user is logged in through the main
 * activity's state and the screen finishes; on failure an alert shows the server message.
 */
package com.mobile.eris.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.misc.ApplicationExt;

import app.api.mapper.AppState;
import app.api.mapper.DatePickerFragment;
import app.base.ui.BaseActivity;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.DateUtils;
import app.support.DeviceInfo;
import app.support.DeviceVerifier;
import app.support.CrashReporter;
import app.support.LogoHelper;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Timestamp;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Implements RequestListener so that the request helper calls back into this screen both to build
 * the URL and to deliver the result for task 5.
 */
public class SignupActivity extends BaseActivity implements RequestListener {
    private static final String TAG =  "SignupActivity" ;

    public EditText _nameText;
    public EditText _emailText;
    public EditText _passwordText;
    public EditText _birthDate;
    public Button _signupButton;
    public TextView _loginLink;
    public RadioGroup _radioGrpGender;
    /**
     * Holds the gender error, because a RadioGroup has no setError of its own; validate sets this
     * error or clears it.
     */
    public TextView _tvInvisibleError;

    /**
     * Replaced by a new dialog on each signup() call that passes validation. onPostExecute and the
     * verification failure callback both dismiss whatever dialog is stored here.
     */
    public ProgressDialog progressDialog;

    public MainActivity mainActivity;

    public DatePickerFragment pickerDialogs = new DatePickerFragment();

    /**
     * Set to "F" or "M" from the checked radio button. signup only overwrites it when one of the
     * two is checked, so between attempts it keeps its last value.
     */
    public String genderValue = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_signup);

            _nameText = findViewById(R.id.input_name);
            _emailText = findViewById(R.id.input_email);
            _passwordText = findViewById(R.id.input_password);
            _birthDate = findViewById(R.id.input_birthdate);
            _signupButton = findViewById(R.id.btn_signup);
            _loginLink = findViewById(R.id.link_login);
            _radioGrpGender = findViewById(R.id.radioGrpGender);
            _tvInvisibleError = findViewById(R.id.tvInvisibleError);

            // Taken once at creation; toasts, the snackbar and task execution all go through this
            // reference later.
            mainActivity = SessionManager.getInstance().activity;

            genderValue = null;

            _signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        signup();
                    } catch (Throwable e1) {
                        CrashReporter.instance.report(e1, true);
                    }
                }
            });

            // Looks up the picker's callback by name and parameter type. If setBirtDate is renamed
            // or its signature changes, this throws and the catch below skips the rest of the
            // setup.
            final Method method = getClass().getMethod("setBirtDate", String.class);

            // The picker starts -7200 days from now, roughly 19.7 years (7200 / 365.25).
            Timestamp defaultBirthDate = DateUtils.daysFromNow(-7200);
            pickerDialogs.selectedDate = defaultBirthDate;
            pickerDialogs.target = this;
            pickerDialogs.callbackMethod = method;
            pickerDialogs.ageRestricted = true;

            // With no key listener the keyboard cannot type into the field, so its text comes from
            // the picker through setBirtDate.
            _birthDate.setKeyListener(null);
            _birthDate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Opens only on ACTION_UP. The isAdded check keeps a second touch from showing
                    // the same fragment again while it is still open.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!pickerDialogs.isAdded()) {
                            pickerDialogs.show(getSupportFragmentManager(), "date_picker");
                        }
                    }
                    // Returning true consumes every touch, so the field never gets its normal
                    // touch handling.
                    return true;
                }
            });

            // Finishing returns to the screen that opened signup.
            _loginLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            final ImageView toggleIcon = findViewById(R.id.icon_password_showhide);
            toggleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null tag means the password is masked. A click shows plain text and tags
                    // the icon "show", and the next click masks the text again and clears the tag.
                    if(toggleIcon.getTag()==null) {
                        _passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        toggleIcon.setTag("show");
                        toggleIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_password_show));
                    } else {
                        _passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        toggleIcon.setTag(null);
                        toggleIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_password_hide));
                    }
                }
            });

            ImageView imgLogo = findViewById(R.id.icon_logo_text);
            imgLogo.setImageDrawable(LogoHelper.getLogo());

            SessionManager.getInstance().activity.reload();

    } catch (Throwable e1) {
        CrashReporter.instance.report(e1, true);
    }
    }

    /**
     * Re-enables the button and dismisses the progress dialog for any task code and either
     * outcome. On failure the alert body is the server's own message.
     */
    @Override
    public void onPostExecute(MainActivity activity, int taskCode, ServerResult result) {
        _signupButton.setEnabled(true);

        // 5: create account request
        if (taskCode == 5) {
            if (result.success) {
                onSignupSuccess(result);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder (this, R.style.RoundedDialog);
                builder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setTitle(StringUtils.getString(R.string.signup_failed));
                builder.setMessage(result.message);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        progressDialog.dismiss();
    }

    /**
     * parameters[0..4] must arrive in the order signup passes them to executeTask: name, email,
     * password, birth date, gender. Any other task code gets null.
     */
    @Override
    public String onPreExecute(MainActivity activity, int taskCode, Object... parameters) {
        // 5: create account request
        if (taskCode == 5) {
            // Runs before the sha1 parameter further down reads signatureHash from the same
            // object.
            ApplicationExt.getInstance().computeSignatureHash(this);

            StringBuilder sb = Util.builderOfTwoStrings(StringUtils.getString(R.string.server_auth_createaccount), "?name=");
            // The five user values are percent-encoded so that characters like & or spaces cannot
            // break the query; for example "a&b" is sent as "a%26b".
            sb.append(encodeQueryValue(parameters[0]));
            sb.append("&email=");
            sb.append(encodeQueryValue(parameters[1]));
            sb.append("&password=");
            sb.append(encodeQueryValue(parameters[2]));
            sb.append("&birthdate=");
            sb.append(encodeQueryValue(parameters[3]));
            sb.append("&sex=");
            sb.append(encodeQueryValue(parameters[4]));
            sb.append("&lang=");
            // From here on, values are appended without encoding.
            sb.append(ApplicationExt.getInstance().language);
            sb.append("&site=");
            // This call writes the site value and then the "&deviceId2=" key passed to it, which
            // is why the device id follows directly.
            Util.appendFormattedAndString(R.string.server_base_url, new Object[0], sb, "&deviceId2=");
            sb.append(DeviceInfo.instance.secondaryId);
            sb.append("&aiNotEm=");
            sb.append(DeviceInfo.instance.isRealDevice);
            sb.append("&aiFromSto=");
            sb.append(DeviceInfo.instance.installedFromStore);
            sb.append("&sha1=");
            sb.append(ApplicationExt.getInstance().signatureHash);
            sb.append("&aindata=");
            sb.append(ApplicationExt.getInstance().token);
            sb.append(activity.appManager.config.getParams());
            return sb.toString();
        }
        return null;
    }

    /**
     * String.valueOf turns a null value into the text "null", so a missing value is sent as those
     * four letters rather than left empty.
     */
    private static String encodeQueryValue(Object value) {
        return Uri.encode(String.valueOf(value));
    }

    /**
     * Marks the result OK for the caller and logs in without remember-me. It reads the email and
     * password fields as they are now, not the values captured when the request was sent.
     */
    public void onSignupSuccess(ServerResult result) {
        setResult(Activity.RESULT_OK, null);

        // Login of new user
        SessionManager.getInstance().activity.appManager.mainState.rememberMe = false;
        SessionManager.getInstance().activity.appManager.mainState.login(_emailText.getText().toString().trim(), _passwordText.getText().toString().trim(), null, true);

        finish();

    }

    /**
     * The order of steps matters: gender first, so validate can check it, then validation, then
     * the disabled button and the dialog, and only after the device check the request itself.
     */
    public void signup() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        RadioGroup rg = findViewById(R.id.radioGrpGender);
        int rbid = rg.getCheckedRadioButtonId();

        // With nothing checked, getCheckedRadioButtonId returns -1. That matches neither id, so on
        // a first attempt genderValue stays null and validate reports the gender error.
        if (rbid == R.id.radioFemale) {
            genderValue = "F";
        } else if (rbid == R.id.radioMale) {
            genderValue = "M";
        }

        if (!validate()) {
            onSignupFailed();
            return;
        }

        // Keeps a second tap from sending another request. onPostExecute and onFailed enable the
        // button again.
        _signupButton.setEnabled(false);

        progressDialog = new ProgressDialog(SignupActivity.this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(StringUtils.getString(R.string.signup_creating_account));
        progressDialog.show();

        // Read after validate has written the trimmed text back, so the trimmed name, email and
        // password are what get sent.
        final String name = _nameText.getText().toString();
        final String email = _emailText.getText().toString();
        final String password = _passwordText.getText().toString();
        final String birthdate = _birthDate.getText().toString();

        // The create-account request goes out only from completed(). A failed check dismisses the
        // dialog, re-enables the button and shows a toast instead.
        DeviceVerifier.instance.verify(this, AppState.instance.settings.baseUrl, email, new DeviceVerifier.VerifyCallback() {
            @Override
            public void completed() {
                try {
                    // genderValue is read here, when the callback runs, rather than captured with
                    // the other values above.
                    mainActivity.appManager.requestHelper.executeTask(SignupActivity.this, 5, false, name, email, password, birthdate, genderValue);
                } catch (Exception e1) {
                    CrashReporter.instance.report(e1, true);
                }

            }

            @Override
            public void onFailed() {
                progressDialog.dismiss();
                _signupButton.setEnabled(true);
                showToast("Please contact to info@support.example for information");
            }
        });
    }

    /**
     * Called after validation fails, before the button has been disabled; it shows a general
     * failure toast through the main activity.
     */
    public void onSignupFailed() {
        _signupButton.setEnabled(true);

        mainActivity.showToast(StringUtils.getString(R.string.signup_failed));
    }

    /**
     * Invoked by the date picker through the Method found in onCreate, so it must stay public and
     * keep this name and its single String parameter.
     */
    public void setBirtDate(String strDate) {
        _birthDate.setText(strDate);
    }

    /**
     * Trims the fields and checks each one in turn, setting or clearing its error. Focus goes to
     * the first invalid field only, because every later requestFocus is guarded by valid still
     * being true. Returns false if any check fails.
     */
    public boolean validate() {
        boolean valid = true;

        // Writing the trimmed text back means the user sees the trimmed value and signup reads it.
        if (_nameText.getText() != null) {
            _nameText.setText(_nameText.getText().toString().trim());
        }

        if (_emailText.getText() != null) {
            _emailText.setText(_emailText.getText().toString().trim());
        }

        if (_passwordText.getText() != null) {
            _passwordText.setText(_passwordText.getText().toString().trim());
        }

        String name = _nameText.getText().toString();
        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();
        String birthdate = _birthDate.getText().toString();

        // After trimming, fewer than three characters fails; "Al" is rejected and "Ali" passes.
        if (name.isEmpty() || name.length() < 3) {
            _nameText.setError(StringUtils.getString(R.string.signup_name_error));
            _nameText.requestFocus();
            valid = false;
        } else {
            _nameText.setError(null);
        }

        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError(StringUtils.getString(R.string.signup_email_error));
            if (valid) {
                _emailText.requestFocus();
            }
            valid = false;
        } else {
            _emailText.setError(null);
        }

        // Allowed lengths are 4 to 15 inclusive: "abc" fails, "abcd" passes and a 16-character
        // password fails.
        if (password.isEmpty() || password.length() < 4 || password.length() > 15) {
            _passwordText.setError(StringUtils.getString(R.string.signup_password_error));
            if (valid) {
                _passwordText.requestFocus();
            }
            valid = false;
        } else {
            _passwordText.setError(null);
        }


        // Only emptiness is checked; the text is whatever format the picker wrote.
        if (birthdate.isEmpty()) {
            _birthDate.setError(StringUtils.getString(R.string.signup_birthdate_error));
            if (valid) {
                _birthDate.requestFocus();
            }
            valid = false;
        } else {
            _birthDate.setError(null);
        }

        // The snackbar appears only when gender is the first failing check, together with the
        // focus change.
        if (genderValue == null) {
            _tvInvisibleError.setError(StringUtils.getString(R.string.signup_gender_error));
            if (valid) {
                mainActivity.showSnackBar(StringUtils.getString(R.string.signup_gender_error));
                _tvInvisibleError.requestFocus();
            }
            valid = false;
        } else {
            _tvInvisibleError.setError(null);
        }

        return valid;
    }
}
