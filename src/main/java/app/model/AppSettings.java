/*
 * Settings model filled from the server config through its setters. It holds endpoints, display
 * texts, lists, session flags, numeric tuning values and limit strings. getCallsPanel,
 * getChatState and getLimits create their nested object on first use, so callers get a non-null
 * value even after a setter stored null. parseSetting and formatSetting convert between an Integer
 * and a string encrypted with DesCipher under AppConfig.settingsKey, and getLimitValue reads
 * defaultLimit through parseSetting.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

import app.config.AppConfig;
import app.support.CrashReporter;
import app.support.DesCipher;
import app.support.StringUtils;

public class AppSettings extends BaseModel implements Serializable {
    public String serverUrl;
    public String baseUrl;
    public String mainText;
    public String notifyText;
    public List<Profile> bannedItems;
    public List<LabelRecord> photoList;
    public List<AbuseReason> albumList;
    public List<IceServerInfo> extraItems;
    public User profileInfo;
    public String userAgent;
    public String deviceId;
    public String locale;
    public boolean debugMode;
    public boolean premium;
    public boolean activated;
    /**
     * autoRefresh, notifications and firstRun start true; the other boolean flags start false.
     */
    public boolean autoRefresh = true;
    public Integer pageSize;
    public Integer maxItems;
    public String token;
    public boolean loggedIn;
    public Integer retryCount;
    public List<Notice> sessionList;
    public Integer timeoutSec;
    public Integer delaySec;
    public Integer retryDelay;
    public Integer cacheSize;
    public Integer batchSize;
    /**
     * callsPanel starts non-null, but setCallsPanel can replace it with null, so read it through
     * getCallsPanel.
     */
    public FilterState callsPanel = new FilterState();
    public Boolean notifications = true;
    /**
     * chatState and limits start null and are created by their getters on first read.
     */
    public StreamConfig chatState = null;
    public LimitSettings limits = null;

    /**
     * Decrypts a stored value and then parses it. A value that StringUtils.isEmpty reports empty
     * skips decryption and goes straight to Integer.parseInt. Any exception on either branch is
     * reported and turned into 100, so the result is never null.
     */
    public final Integer parseSetting(String value) {
        try {
            return (!StringUtils.isEmpty(value) ? Integer.parseInt(DesCipher.decrypt(value, AppConfig.settingsKey)) : Integer.parseInt(value));
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
            return 100;
        }
    }

    /**
     * Inverse of parseSetting: encrypts the decimal text of value. If encryption throws, the plain
     * text is returned instead. A null value is encoded as the text "null".
     */
    public final String formatSetting(Integer value) {
        String result;

        try {
            result = DesCipher.encrypt(String.valueOf(value), AppConfig.settingsKey);
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
            result = String.valueOf(value);
        }

        return result;
    }

    public FilterState getCallsPanel() {
        if (null == callsPanel)
            callsPanel = new FilterState();

        return callsPanel;
    }

    public StreamConfig getChatState() {
        if (null == chatState)
            chatState = new StreamConfig();

        return chatState;
    }

    public LimitSettings getLimits() {
        if (null == limits)
            limits = new LimitSettings();

        return limits;
    }

    /**
     * defaultLimit is expected in the form formatSetting writes, and anything parseSetting cannot
     * read yields 100.
     */
    public Integer getLimitValue() {
        return parseSetting(this.defaultLimit);
    }

    public String recaptchaKey = "YOUR_RECAPTCHA_SITE_KEY";
    public String mapsKey = "YOUR_MAPS_API_KEY";
    public String analyticsKey = "YOUR_ANALYTICS_KEY";
    public String appKey = "YOUR_APP_ID";
    /**
     * Limit values are stored as strings. defaultLimit is the one this class reads back, through
     * getLimitValue and parseSetting.
     */
    public String pageLimit = "100";
    public String maxLimitValue = "200";
    public String defaultPage = "100";
    public String minLimit = "50";
    public String defaultLimit = "50";
    public boolean firstRun = true;


    // Setters used by ConfigLoader when it maps the server config.

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public void setNotifyText(String notifyText) {
        this.notifyText = notifyText;
    }

    public void setBannedItems(List<Profile> bannedItems) {
        this.bannedItems = bannedItems;
    }

    public void setPhotoList(List<LabelRecord> photoList) {
        this.photoList = photoList;
    }

    public void setAlbumList(List<AbuseReason> albumList) {
        this.albumList = albumList;
    }

    public void setExtraItems(List<IceServerInfo> extraItems) {
        this.extraItems = extraItems;
    }

    public void setProfileInfo(User profileInfo) {
        this.profileInfo = profileInfo;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public void setSessionList(List<Notice> sessionList) {
        this.sessionList = sessionList;
    }

    public void setTimeoutSec(Integer timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public void setDelaySec(Integer delaySec) {
        this.delaySec = delaySec;
    }

    public void setRetryDelay(Integer retryDelay) {
        this.retryDelay = retryDelay;
    }

    public void setCacheSize(Integer cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setBatchSize(Integer batchSize) {
        this.batchSize = batchSize;
    }

    public void setCallsPanel(FilterState callsPanel) {
        // Null is accepted here; getCallsPanel replaces it with a new FilterState on the next
        // read.
        this.callsPanel = callsPanel;
    }

    public void setNotifications(Boolean notifications) {
        // notifications is a Boolean, so null can be stored here, unlike the primitive flags.
        this.notifications = notifications;
    }

    public void setChatState(StreamConfig chatState) {
        // A null here is replaced by a new StreamConfig in getChatState.
        this.chatState = chatState;
    }

    public void setLimits(LimitSettings limits) {
        // A null here is replaced in getLimits by a fresh LimitSettings with its built-in
        // defaults.
        this.limits = limits;
    }

    public void setRecaptchaKey(String recaptchaKey) {
        this.recaptchaKey = recaptchaKey;
    }

    public void setMapsKey(String mapsKey) {
        this.mapsKey = mapsKey;
    }

    public void setAnalyticsKey(String analyticsKey) {
        this.analyticsKey = analyticsKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setPageLimit(String pageLimit) {
        this.pageLimit = pageLimit;
    }

    public void setMaxLimitValue(String maxLimitValue) {
        this.maxLimitValue = maxLimitValue;
    }

    public void setDefaultPage(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    public void setMinLimit(String minLimit) {
        this.minLimit = minLimit;
    }

    public void setDefaultLimit(String defaultLimit) {
        this.defaultLimit = defaultLimit;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }
}
