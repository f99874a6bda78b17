/*
 * Checkbox handler for the travel creator form. It copies the checked state into the field of the
 * creator's travelData chosen by the checkbox name, asks the request helper to run task 39 for the
 * callback activity, and returns true. An unknown name changes no field but still runs the task.
 * If anything throws, the exception is reported and false is returned.
 */
package app.base.ui;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.TravelCreatorActivity;
import com.mobile.eris.custom.LabelWithCheckBox;

import app.support.CrashReporter;

public class TravelCheckboxListener implements LabelWithCheckBox.CheckedResultListener {
    public final TravelCreatorActivity creator;
    public final TravelCreatorActivity callbackActivity;

    public TravelCheckboxListener(TravelCreatorActivity creator, TravelCreatorActivity callbackActivity) {
        this.creator = creator;
        this.callbackActivity = callbackActivity;
    }

    @Override
    public boolean onResult(String viewName, boolean isChecked) {
        try {
            // Each name maps to exactly one travelData field as written; for example, checking
            // "checkbox_travel_has_car" sets emailOn to true.
            if ("checkbox_travel_payment_flight".equals(viewName)) {
                creator.travelData.verified = isChecked;
            } else if ("checkbox_travel_payment_passport_visa".equals(viewName)) {
                creator.travelData.online = isChecked;
            } else if ("checkbox_travel_living_alone".equals(viewName)) {
                creator.travelData.premium = isChecked;
            } else if ("checkbox_travel_can_send_passport_copy".equals(viewName)) {
                creator.travelData.blockedUser = isChecked;
            } else if ("checkbox_travel_sex_required".equals(viewName)) {
                creator.travelData.notifyOn = isChecked;
            } else if ("checkbox_travel_has_car".equals(viewName)) {
                creator.travelData.emailOn = isChecked;
            }
            // This runs after every toggle, so each change sends its own task 39 request.
            MainActivity.appManager.requestHelper.executeTask(callbackActivity, 39, true);
            return true;
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }
        return false;
    }

}
