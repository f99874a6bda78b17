package app.support;

import app.base.ui.BaseActivity;

/**
 * Screen helpers shared by the controllers.
 */
public class UiHelper {

    public static UiHelper instance = null;

    public static UiHelper getInstance() {
        if (instance == null) {
            instance = new UiHelper();
        }
        return instance;
    }

    /** Closes the activity's snack bar and progress spinner, so a dialog can take the screen. */
    public void dismissPopups(BaseActivity activity) {
        activity.hideSnackBar();
        activity.showPopupProgressSpinner(false, false);
    }
}
