package app.config;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;

/**
 * Base of the activity registry (ActivityStack): position lookups in its list.
 */
public class ConfigBase {

    /**
     * Index in ActivityStack.activities of the newest activity whose class has the given name,
     * leaving out skip; -1 when there is none.
     */
    public int getActivityIndex(String className, BaseActivity skip) {
        for (int i = ActivityStack.activities.size() - 1; i >= 0; i--) {
            BaseActivity activity = ActivityStack.activities.get(i);
            if (activity != skip && activity.getClass().getName().equals(className)) {
                return i;
            }
        }
        return -1;
    }
}
