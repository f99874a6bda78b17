/*
 * Reports a failed SafetyNet attestation task by showing the exception message prefixed with
 * "verifyDevice:" and calling onFailed on the caller's callback; the DeviceVerifier argument is
 * not kept.
 */
package app.support;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

import app.base.ui.BaseActivity;
import app.util.Util;

public class VerifyFailureListener implements OnFailureListener {
    public final BaseActivity activity;
    public final DeviceVerifier.VerifyCallback callback;

    public VerifyFailureListener(DeviceVerifier deviceVerifier, BaseActivity baseActivity, DeviceVerifier.VerifyCallback completionListener) {
        this.activity = baseActivity;
        this.callback = completionListener;
    }

    @Override
    public void onFailure(@NonNull Exception exc) {
        this.activity.showToast(Util.builderOf("verifyDevice:").append(exc.getMessage()).toString());
        this.callback.onFailed();
    }
}
