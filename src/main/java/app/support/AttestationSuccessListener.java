/*
 * Checks a SafetyNet attestation reply against the nonce that DeviceVerifier.verify sent and
 * against the integrity field the verify type asks for. On a match it stores the JWS payload in
 * the shared verifier's tokens. It then either chains to the reCAPTCHA step or reports completion.
 * On a mismatch or any exception it shows a toast and reports failure.
 */
package app.support;

import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWSObject;

import java.util.Arrays;

import net.minidev.json.JSONObject;

import app.base.ui.BaseActivity;
import app.util.Util;

public class AttestationSuccessListener implements OnSuccessListener {
    public final byte[] nonce;
    public final String verifyType;
    public final DeviceVerifier verifier;
    public final BaseActivity activity;
    public final String userName;
    public final DeviceVerifier.VerifyCallback callback;

    @Override
    public void onSuccess(Object obj) {
        SafetyNetApi.AttestationResponse attestationResponse = (SafetyNetApi.AttestationResponse) obj;
        try {
            JOSEObject jSONObject = JWSObject.parse(attestationResponse.getJwsResult());
            JSONObject jsonPayload = new JSONObject(jSONObject.getPayload().toJSONObject());
            // The payload's nonce is Base64 text and must equal, byte for byte, the nonce handed
            // over from verify.
            boolean equals = Arrays.equals(this.nonce, Base64.decode(jsonPayload.getAsString("nonce"), 0));
            String str = null;
            if (equals) {
                // "VDP1" requires basicIntegrity and "VDP2" ctsProfileMatch, with VDP1 checked
                // first; other types such as "VDL1" name no field, so a nonce match alone passes.
                if (verifyType.contains("VDP1")) {
                    str = "basicIntegrity";
                } else {
                    if (verifyType.contains("VDP2")) {
                        str = "ctsProfileMatch";
                    }
                }
                equals = true;
                if (str != null) {
                    equals = "true".equals(jsonPayload.getAsString(str));
                }
            } else {
                equals = false;
            }
            if (equals) {
                // Kept on the shared verifier so later code can read the payload; the chained
                // reCAPTCHA step may add recaptchaToken to the same object.
                this.verifier.tokens.payload = jSONObject.getPayload().toString();
                if (this.verifyType.contains("VCL1") || this.verifyType.contains("VCL2")) {
                    this.verifier.verifyWithRecaptcha2(activity, this.verifyType, this.userName, this.callback);
                } else {
                    this.callback.completed();
                }
            } else {
                activity.showToast("device verification failed." + jsonPayload.get("advice"));
                this.callback.onFailed();
            }
        } catch (Exception e) {
            activity.showToast(Util.builderOf("verifyDevice:").append(e.getMessage()).toString());
            this.callback.onFailed();
        }
    }

    public AttestationSuccessListener(DeviceVerifier deviceVerifier, byte[] bArr, String str, BaseActivity baseActivity, String str2, DeviceVerifier.VerifyCallback completionListener) {
        this.verifier = deviceVerifier;
        this.nonce = bArr;
        this.verifyType = str;
        this.activity = baseActivity;
        this.userName = str2;
        this.callback = completionListener;
    }
}
