/*
 * Handles sign-up data from the social network layer by first asking the device verifier to check
 * the email against the configured base URL. Only when that check completes does it queue request
 * task 54 with the sign-up fields tagged "google" and fill the login form's email and password. A
 * failed check shows a contact toast. Errors from starting the check or from submitting are
 * reported to the crash reporter rather than thrown.
 */
package app.base.ui;

import app.api.mapper.AppState;
import app.support.CrashReporter;
import app.support.DeviceVerifier;
import app.support.SessionManager;

import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.social.SocialNetwork;

import java.util.Objects;

/**
 * Class : GoogleLoginListener.
 */
public class GoogleLoginListener  implements SocialNetwork.SignUpListener {
    public final LoginActivity activity;

    @Override
    public void onSignUpDataReady(String email, String name, String password, String phone, String birthday, String gender, String notUsed) {
        try {
            // Nothing is submitted here directly; the callback below captures this method's
            // arguments and acts when the verifier reports back.
            DeviceVerifier.instance.verify(activity, AppState.instance.settings.baseUrl, email, new DeviceVerifier.VerifyCallback() {
                @Override
                public void completed() {
                    try {
                        // A missing session activity throws here, so neither the task nor the form
                        // fill runs and the catch reports it.
                        Objects.requireNonNull(SessionManager.getInstance().activity);
                        MainActivity.appManager.requestHelper.executeTask(activity, 54, true, email, name, password, phone, birthday, gender, notUsed, "google");
                        activity.emailInput.setText(email);
                        activity.passwordInput.setText(password);
                    } catch(Exception e) {
                        CrashReporter.instance.report(e, true);
                    }
                }

                @Override
                public void onFailed() {
                    activity.showToast("Please contact to info@support.example for information");
                }
            });
        } catch(Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public GoogleLoginListener(LoginActivity activity) {
        this.activity = activity;
    }

}
