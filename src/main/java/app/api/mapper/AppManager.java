/*
 * Holds the app's shared managers in public fields that start null and are filled by initDefaults
 * or by the setter, while each getter returns the current field whether or not it has been created
 * yet.
 */
package app.api.mapper;

import app.network.RequestHelper;
import app.notification.NotificationQueue;
import app.support.PreferenceStore;

public class AppManager {
    public RequestHelper requestHelper = null;
    public NotificationQueue adManager = null;
    public LocationTracker config = null;
    public PreferenceStore preferences = null;
    public TaskScheduler chatState = null;
    public MessageSelectionController userState = null;
    public LoginFlow mainState = null;
    /** Guards work that several threads may run at once on the shared managers. */
    public final Object lock = new Object();

    public LocationTracker getConfig() {
        return this.config;
    }

    public LoginFlow getMainState() {
        return this.mainState;
    }

    public TaskScheduler getChatState() {
        return this.chatState;
    }

    public MessageSelectionController getUserState() {
        return this.userState;
    }

    /**
     * Creates only the managers that are still null, so calling it again keeps any already
     * assigned; the MessageSelectionController is attached with two nulls only when it is newly
     * created here.
     */
    public void initDefaults() {
        if (this.requestHelper == null) {
            this.requestHelper = new RequestHelper();
        }
        if (this.config == null) {
            this.config = new LocationTracker();
        }
        if (this.preferences == null) {
            this.preferences = new PreferenceStore();
        }
        if (this.mainState == null) {
            this.mainState = new LoginFlow();
        }
        if (this.adManager == null) {
            this.adManager = new NotificationQueue();
        }
        if (this.userState == null) {
            this.userState = new MessageSelectionController();
            this.userState.attach(null, null);
        }
        if (this.chatState == null) {
            this.chatState = new TaskScheduler();
        }
    }

    public void setConfig(LocationTracker localizationConfig) {
        this.config = localizationConfig;
    }

    /**
     * Nulls the scheduler field, so getChatState returns null until the next initDefaults creates
     * a fresh TaskScheduler.
     */
    public void clearChatState(TaskScheduler taskScheduler) {
        this.chatState = null;
    }
}
