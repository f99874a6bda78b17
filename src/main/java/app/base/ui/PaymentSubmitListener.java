/*
 * Click handler that queues request task 94 for the payment activity, but only when that activity
 * has a main activity set. If the main activity is missing, or the submission throws, the
 * exception goes to the crash reporter instead.
 */
package app.base.ui;

import android.view.View;

import app.support.CrashReporter;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.PaymentMethodActivity;

import java.util.Objects;

/**
 *  Class : PaymentSubmitListener.
 */
public class PaymentSubmitListener implements View.OnClickListener {

    public final PaymentMethodActivity activity;

    @Override
    public void onClick(View switchpageView) {
        @SuppressWarnings("unused") int selectedTabIndex = PaymentMethodActivity.DEFAULT_VALUE;
        try {
            // A null main activity throws here, so the task is not queued.
            Objects.requireNonNull(activity.mainActivity);
            MainActivity.appManager.requestHelper.executeTask(activity, 94, true);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public PaymentSubmitListener(PaymentMethodActivity activity) {
        this.activity = activity;
    }
}
