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
    public List<Option2> albumList;
    public List<Address2> extraItems;
    public User profileInfo;
    public String userAgent;
    public String deviceId;
    public String locale;
    public boolean debugMode;
    public boolean premium;
    public boolean activated;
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
     * Starts non-null; the getters below also rebuild it, chatState and limits if they are null.
     */
    public FilterState callsPanel = new FilterState();
    public Boolean notifications = true;
    public StreamConfig chatState = null;
    public LimitSettings limits = null;

    /**
     * Input that isEmpty accepts skips decryption and is parsed raw. Any failure, including a
     * failed decrypt, is reported and yields 100.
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
     * If encryption fails, the plain decimal text is returned, so a string always comes back; null
     * becomes "null".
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

    /**
     * Rebuilt if cleared, so callers never get null.
     */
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
     * On any parse or decrypt failure this returns 100, not the stored number.
     */
    public Integer getLimitValue() {
        return parseSetting(this.defaultLimit);
    }

    public String recaptchaKey = "YOUR_RECAPTCHA_SITE_KEY";
    public String mapsKey = "YOUR_MAPS_API_KEY";
    public String analyticsKey = "YOUR_ANALYTICS_KEY";
    public String appKey = "YOUR_APP_ID";
    public String pageLimit = "100";
    public String maxLimitValue = "200";
    public String defaultPage = "100";
    public String minLimit = "50";
    public String defaultLimit = "50";
    public boolean firstRun = true;



}
