/*
 * Runs a device check chosen by marker codes in a verify-type string. VDL and VDP codes use
 * SafetyNet attestation, VCL codes use a reCAPTCHA challenge, and any other type completes at
 * once. Attestation replies go to AttestationSuccessListener or VerifyFailureListener, and the
 * success listener may chain into verifyWithRecaptcha2. Results accumulate in the tokens object of
 * the shared instance.
 */
package app.support;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.SignupActivity;

import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.config.AppSettings;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DeviceVerifier {
    public interface VerifyCallback {
        void completed();

        void onFailed();
    }

    /**
     * Holds the outputs of a verification run: the attestation JWS payload and the reCAPTCHA
     * token.
     */
    public class VerifyResult {
        public String payload;
        public String recaptchaToken;

        public VerifyResult() {
        }
    }

    public static DeviceVerifier instance = new DeviceVerifier();
    /**
     * Shared across runs and overwritten field by field, so a value from an earlier run remains
     * until replaced.
     */
    public VerifyResult tokens = new VerifyResult();

    /**
     * str is the verify-type string and str2 the user name; an empty type completes at once.
     * Attestation codes take precedence, so "VDP1,VCL1" attests first and reaches reCAPTCHA only
     * through AttestationSuccessListener.
     */
    public void verify(BaseActivity baseActivity, String str, String str2, final VerifyCallback completionListener) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (StringUtils.isEmpty(str)) {
            completionListener.completed();
        } else if (str.contains("VDL1") || str.contains("VDL2") || str.contains("VDP1") || str.contains("VDP2")) {
            // nonce: encrypted user name plus current time
            byte[] bytes = (DesCipher.encrypt(str2, AppSettings.tag).trim() + DateUtils.currentTimeMillis()).getBytes();
            // The same byte array is sent to SafetyNet and kept in the success listener, so the
            // reply's nonce can be compared with it. Both listeners are registered against
            // baseActivity, so the Tasks API drops them when that activity stops.
            SafetyNet.getClient(baseActivity).attest(bytes, AppState.instance.settings.mapsKey).addOnSuccessListener(baseActivity, new AttestationSuccessListener(this, bytes, str, baseActivity, str2, completionListener)).addOnFailureListener(baseActivity, new VerifyFailureListener(this, baseActivity, completionListener));
        } else if (str.contains("VCL1") || str.contains("VCL2")) {
            verifyWithRecaptcha2(baseActivity, str, str2, completionListener);
        } else {
            // A type with none of the known codes needs no check.
            completionListener.completed();
        }
    }

    public final void verifyWithRecaptcha2(final BaseActivity baseActivity, final String str, final String str2, final VerifyCallback completionListener) {
        String userName = null;
        // For "VCL1" the challenge is skipped on the login screen when the stored USER_NAME
        // matches str2, or on the signup screen when no name is stored; "VCL2" without "VCL1"
        // always goes to reCAPTCHA.
        if (str.contains("VCL1")) {
            MainActivity activity = SessionManager.getInstance().activity;
            // Throws NullPointerException when no main activity is registered, although only the
            // preferences on appManager are read.
            Objects.requireNonNull(activity);
            SharedPreferences sharedPreferences = MainActivity.appManager.preferences.prefs;
            if (sharedPreferences != null) {
                userName = sharedPreferences.getString("USER_NAME", null);
            }
            if ((baseActivity instanceof LoginActivity) && userName != null && userName.equals(str2)) {
                completionListener.completed();
                return;
            } else if ((baseActivity instanceof SignupActivity) && userName == null) {
                completionListener.completed();
                return;
            }
        }
        SafetyNet.getClient(baseActivity).verifyWithRecaptcha(AppState.instance.settings.recaptchaKey).addOnSuccessListener(baseActivity, new OnSuccessListener() {

            @Override
            public void onSuccess(Object obj) {
                SafetyNetApi.RecaptchaTokenResponse recaptchaTokenResponse = (SafetyNetApi.RecaptchaTokenResponse) obj;
                String tokenResult = recaptchaTokenResponse.getTokenResult();
                // The token is stored on the shared tokens before completed() runs, so the
                // completion handler can read it.
                if (!tokenResult.isEmpty()) {
                    tokens.recaptchaToken = tokenResult;
                    completionListener.completed();
                }
            }
        }).addOnFailureListener(baseActivity, new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception exc) {
                baseActivity.showToast(exc.getMessage());
                completionListener.onFailed();
            }
        });
    }
}
