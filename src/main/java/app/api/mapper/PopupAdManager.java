/*
 * Decides when a popup ad is due and reads a stored rewarded coin amount. A call counter in a
 * static field drives shouldShowPopupAd. The held Ads object is reused between calls and rebuilt
 * when it is missing or lacks config.
 */
package app.api.mapper;

import android.content.SharedPreferences;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.Ads;

import app.base.ui.BaseActivity;
import app.config.AppSettings;
import app.support.CrashReporter;
import app.support.DesCipher;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.Objects;

public class PopupAdManager {
    public static PopupAdManager instance = new PopupAdManager();

    /**
     * Static, so the count is shared across instances; in this class only shouldShowPopupAd
     * changes it.
     */
    public static int adCounter;
    public boolean popupAdPending = false;
    public Ads popupAd = null;

    public String getRewardedCoinAmount() {
        String result = null;
        try {
            // Gives null while a popup ad is pending. With no MainActivity recorded,
            // requireNonNull throws and the exception is reported, so the result is also null.
            if (!popupAdPending) {
                Objects.requireNonNull(SessionManager.getInstance().activity);
                SharedPreferences preferences = MainActivity.appManager.preferences.prefs;
                if (preferences != null) {
                    result = preferences.getString("REWARDED_COIN_AMOUNT", null);
                }
                if (result != null) {
                    // Plain amounts are stored with a "C" prefix, anything else is encrypted
                    if (result.startsWith("C")) {
                        String amount = result.substring(1);
                        // A "C" prefix followed by a non-numeric rest falls through, and the whole
                        // stored string is decrypted.
                        if (StringUtils.isNumeric(amount)) {
                            return amount;
                        }
                    }
                    result = DesCipher.decrypt(result, AppSettings.tag);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
        return result;
    }

    /**
     * Returns false for the MainActivity itself, for a male cached user, when settings or cache
     * are missing, and on any throwable such as a null recorded MainActivity; otherwise returns
     * true.
     */
    public boolean shouldShowPopupAd(BaseActivity activity) {
        try {
            MainActivity mainActivity = SessionManager.getInstance().activity;
            if (AppState.instance.settings != null && AppState.instance.settings.getCallsPanel() != null
                    && AppState.instance.cache != null && !mainActivity.getClass().getName().equals(activity.getClass().getName())) {
                if (AppState.instance.cache != null && !AppState.instance.cache.isMale()) {
                    if (popupAd == null || popupAd.isConfigMissing()) {
                        popupAd = new Ads(ActivityStack.instance.getCurrentActivity(), "popup", -1);
                    }
                    if (popupAd != null) {
                        if (MainActivity.appManager.preferences != null) {
                            // Example with count 3: release runs at counter values 2, 4, 6 and so
                            // on. At 3, 6 and so on, a disabled ad undoes the increment and is
                            // dropped so the next call rebuilds it. A count of zero makes the
                            // modulo throw, which is caught and gives false.
                            adCounter++;
                            if (AppState.instance.settings.getCallsPanel().count > 1
                                    && adCounter % (AppState.instance.settings.getCallsPanel().count - 1) == 0) {
                                popupAd.release();
                            }
                            if (adCounter % AppState.instance.settings.getCallsPanel().count == 0) {
                                if (!popupAd.isAdEnabled()) {
                                    adCounter--;
                                    popupAd = null;
                                }
                            }
                        }
                        // Reached whenever an ad object existed at the check above, including when
                        // it was dropped just before.
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
        return false;
    }
}
