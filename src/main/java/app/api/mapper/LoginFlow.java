/*
 * Runs the login life cycle for the main screen. checkSession loads cached server and user
 * configs, builds the main screen early from them, then either fetches the config or starts an
 * auto-login. tryAutoLogin reads stored credentials and either calls login or opens LoginActivity;
 * login sends request id 1 through the request helper with this object as listener, and
 * retryConnect sends id 50. onPreExecute builds the URL for ids 1, 49 and 50, and onPostExecute
 * handles their responses. After a successful login it stores the user, counts logins in
 * preferences and may show rating, photo, policy and update prompts.
 */
package app.api.mapper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.anupcowkur.reservoir.Reservoir;
import com.erra.dating.app.R;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.SignupActivity;
import com.mobile.eris.misc.ApplicationExt;

import app.base.ui.BaseActivity;
import app.chat.photo.ChatPhotoManager;
import app.model.AppSettings;
import app.model.ServerResult;
import app.model.User;
import app.network.RequestListener;
import app.notification.AppPromptDialogs;
import app.notification.DeclineClickListener;
import app.notification.DisableUpdatePromptListener;
import app.notification.DismissAlertListener;
import app.notification.DismissUpdateListener;
import app.notification.DismissVerifyListener;
import app.notification.DisableRatingPromptListener;
import app.notification.OpenProfileUpdateListener;
import app.notification.RatingPromptListener;
import app.notification.UpdateNowListener;
import app.support.CrashReporter;
import app.support.DeviceInfo;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginFlow implements RequestListener {
    /**
     * Set when login sends a request and cleared at the start of the id 1 response, success or
     * failure; while true, login and tryAutoLogin do nothing, so only one login request is
     * outstanding.
     */
    public boolean loginInProgress = false;
    /**
     * The login screen that started the current request, or null when the login came from
     * tryAutoLogin; onPostExecute uses it to finish the screen or show an error dialog, and
     * onPreExecute sends autoLogin=false when it is set.
     */
    public LoginActivity loginActivity = null;
    /**
     * Filled from the Reservoir cache by loadCachedConfigs only while null, and mirrored into
     * AppState settings.
     */
    public AppSettings serverConfig = null;
    /**
     * Loaded from cache while null, then replaced by the first parsed profile after each
     * successful login; mirrored into AppState cache.
     */
    public User userConfig = null;
    /**
     * Read by checkSession to choose between fetching the config and attempting an auto-login.
     */
    public boolean alreadyLoggedIn = false;
    /**
     * Set after a successful login; checkSession then neither sets up the screen early nor retries
     * auto-login.
     */
    public boolean loginSucceeded = false;
    /**
     * loadRequested records that the main screen was set up from cached data, so onPostExecute
     * rebuilds it only when needed; forceReload holds the value from the last login call.
     */
    public boolean loadRequested, forceReload = false;
    /** Sent as the autoLogin parameter of the next login; cleared by a login the user types in. */
    public boolean autoLogin = true;
    /** False when the next login's user name and password are not to be kept for auto-login. */
    public boolean rememberMe = true;

    /**
     * Caches are loaded first so that the early setupScreen check can see them; the loadRequested
     * flag keeps that early setup to a single run while the flags stay as they are.
     */
    public void checkSession() {
        try {
            loadCachedConfigs();

            // Early setup needs both cached configs and no login result yet, so the user sees
            // cached content while the network work runs.
            if (this.serverConfig != null && this.userConfig != null && !this.loginSucceeded && !this.alreadyLoggedIn && !this.loadRequested) {
                this.loadRequested = true;
                this.getMainActivity().setupScreen();
            }

            // Without alreadyLoggedIn the config is fetched; with it, an auto-login is tried
            // unless one has already succeeded.
            if (!this.alreadyLoggedIn) {
                ConfigLoader.instance.fetch(MainActivity.appManager.requestHelper);
            } else if (!this.loginSucceeded) {
                this.tryAutoLogin(true);
            }

        } catch (Throwable ex) {
            // Errors are reported instead of thrown, so a failed session check leaves the caller
            // running.
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * forceReload is stored even when the call is ignored because a login is already running, so
     * it affects the response of the request already in flight.
     */
    public void login(String userName, String password, LoginActivity loginActivity, boolean forceReload) {
        try {
            this.forceReload = forceReload;

            if (!this.loginInProgress) {
                this.loginInProgress = true;
                this.loginActivity = loginActivity;
                // Request id 1 carries userName and password as requestData[0] and [1], which
                // onPreExecute encodes into the URL.
                MainActivity.appManager.requestHelper.executeTask(this, 1, false, userName, password);

                // The last contacts layout is cleared when a reload is forced or the user typed
                // the login.
                if (forceReload || loginActivity != null)
                    getMainActivity().setLastContactsLayout(null);
            }
        }
        catch (Throwable e) { CrashReporter.instance.log(e); }
    }

    /**
     * Acts only when some screen is current, it is not the login or signup screen, and no login is
     * running. The screen check compares exact class names, so a subclass of LoginActivity would
     * not be excluded.
     */
    public void tryAutoLogin(boolean closeLiveChat) {
        try {
            BaseActivity activeScreen = ActivityStack.instance.getCurrentActivity();

            if (activeScreen != null &&
                !activeScreen.getClass().getName().equals(LoginActivity.class.getName()) &&
                !activeScreen.getClass().getName().equals(SignupActivity.class.getName()) &&
                !this.loginInProgress) {

                // Chat timers are stopped only when closeLiveChat is false; checkSession passes
                // true, so it leaves them running.
                if (!closeLiveChat && MainActivity.appManager.chatState != null)
                    MainActivity.appManager.chatState.stopTimers();

                if (MainActivity.appManager.preferences != null) {
                    SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
                    String userName = prefs != null ? prefs.getString("USER_NAME", null) : null;
                    String password = prefs != null ? prefs.getString("PASSWORD", null) : null;
                    String autoLoginPref = prefs != null ? prefs.getString("AUTO_LOGIN", null) : null;
                    // Any AUTO_LOGIN value other than "false", including a missing one, allows
                    // auto-login, but both stored credentials must be non-empty. Example:
                    // AUTO_LOGIN missing, USER_NAME "x" and PASSWORD empty gives false, so the
                    // login screen opens.
                    boolean autoLogin = !"false".equals(autoLoginPref) &&
                            !StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password);

                    if (!autoLogin) {
                        // Request code 5 is the same one onPostExecute uses when it opens the
                        // login screen.
                        Intent loginIntent = new Intent(this.getMainActivity().getApplicationContext(), LoginActivity.class);
                        this.getMainActivity().startActivityForResult(loginIntent, 5);
                    }
                    else
                        this.login(userName, password, null, false);
                }
            }
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Sends the timeout request with id 50; on success onPostExecute reloads the activity and then
     * opens the login screen.
     */
    public void retryConnect() {
        try {
            MainActivity.appManager.requestHelper.executeTask(this, 50, true);
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    public MainActivity getMainActivity() {
        return SessionManager.getInstance().activity;
    }

    /**
     * Each config is read only while its field is null, so later calls keep a config set by a
     * login. A failed read is reported without the flag and leaves null, and null is also copied
     * into AppState.
     */
    public final void loadCachedConfigs() {
        if (this.serverConfig == null) {
            ReservoirCache cache = ReservoirCache.getInstance();
            AppSettings cachedServerConfig;
            try {
                // The cache must be initialized before contains or get is used; a missing key
                // yields null rather than an error.
                if (cache.ensureInitialized() && Reservoir.contains("serverConfigData")) {
                    cachedServerConfig = Reservoir.get("serverConfigData", AppSettings.class);
                } else {
                    cachedServerConfig = null;
                }
            } catch (Exception ex) {
                CrashReporter.instance.report(ex, false);
                cachedServerConfig = null;
            }
            this.serverConfig = cachedServerConfig;
            AppState.instance.settings = cachedServerConfig;
        }

        if (this.userConfig == null) {
            ReservoirCache cache = ReservoirCache.getInstance();
            User cachedUserConfig = null;
            try {
                if (cache.ensureInitialized() && Reservoir.contains("userConfigData")) {
                    cachedUserConfig = Reservoir.get("userConfigData", User.class);
                }
            } catch (Exception ex) {
                CrashReporter.instance.report(ex, false);
            }
            this.userConfig = cachedUserConfig;
            AppState.instance.cache = cachedUserConfig;
        }
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestId, ServerResult response) throws JSONException {
        if (requestId == 1) {
            // Cleared before the result is examined, so a failed login or a JSONException thrown
            // below still allows the next login.
            this.loginInProgress = false;

            if (response.success) {

                // Only the first profile in the response is used as the current user; it is cached
                // in AppState and saved through ReservoirCache.
                this.userConfig = ApiMapper.parseProfiles(response.response)[0];
                AppState.instance.cache = this.userConfig;
                ReservoirCache.getInstance().saveUserConfig(this.userConfig, true);

                this.loginSucceeded = true;
                SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
                // Credentials are kept only when rememberMe is set, and rememberMe is reset to
                // true afterwards, so an opt-out covers just one login.
                if (prefs != null && this.rememberMe) {
                    prefs.edit().putString("USER_NAME", userConfig.avatar).apply();
                    prefs.edit().putString("PASSWORD", userConfig.nickname).apply();
                }
                this.rememberMe = true;
                // getJSONObject throws when "state" is missing; the exception leaves the method
                // after the user was saved but before the screen is finished or rebuilt.
                ApiMapper.updateCurrentUser(response.response.getJSONObject("state"));
                ChatPhotoManager.photosLoaded = false;

                if (this.loginActivity != null) {
                    this.loginActivity.finish();
                }

                // The screen is rebuilt when no cached setup happened, when the user typed the
                // login, or when a reload was forced. Example: a cached start set loadRequested,
                // and an auto-login without forceReload leaves the existing screen in place.
                if (!this.loadRequested || this.loginActivity != null || this.forceReload) {
                    activity.setupScreen();
                }

                // Any login or signup screen still on top is closed; this check uses instanceof,
                // unlike the class-name check in tryAutoLogin.
                BaseActivity activeScreen = ActivityStack.instance.getCurrentActivity();
                if (activeScreen != null && (activeScreen instanceof LoginActivity || activeScreen instanceof SignupActivity))
                    activeScreen.finish();

                // LOGIN_TIMES is stored as a string and counts successful logins; a missing value
                // starts at 0, so the first login stores "1".
                String loginTimes = prefs != null ? prefs.getString("LOGIN_TIMES", null) : null;
                int loginCount = (loginTimes != null) ? Integer.parseInt(loginTimes) : 0;
                loginCount++;

                if (prefs != null)
                    prefs.edit().putString("LOGIN_TIMES", String.valueOf(loginCount)).apply();

                boolean showVerifyDia = true;

                String askForRating = prefs != null ? prefs.getString("ASK_FOR_RATING", null) : null;
                // The rating prompt appears on every tenth login (10, 20, ...) until
                // ASK_FOR_RATING holds any value. On those logins the other prompts are skipped,
                // even if the dialog could not be shown.
                if (askForRating == null && (loginCount % 10) == 0) {
                    AppPromptDialogs prompts = AppPromptDialogs.instance;
                    try {
                        Activity currentActivity = ActivityStack.instance.getCurrentActivity();
                        if (currentActivity != null) {
                            // The rating dialog is built once and reused, so it keeps the activity
                            // that was current when it was first built.
                            if (prompts.askRatingDialog == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.RoundedDialog);
                                builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new RatingPromptListener(prompts))
                                        .setNegativeButton(StringUtils.getString(R.string.general_no), new DisableRatingPromptListener(prompts));
                                builder.setMessage(StringUtils.getString(R.string.app_like_question));
                                prompts.askRatingDialog = builder.create();
                            }
                            // Showing a dialog on a finishing activity is skipped to avoid a
                            // window error.
                            if (!currentActivity.isFinishing()) {
                                prompts.askRatingDialog.show();
                            }
                        }
                    } catch (Throwable ex) {
                        CrashReporter.instance.report(ex, true);
                    }
                    showVerifyDia = false;
                }

                // showVerifyDia == rating dialog is not shown
                if (showVerifyDia) {
                    AppPromptDialogs prompts = AppPromptDialogs.instance;

                    // ask for a profile photo when the user has none
                    try {
                        // Asks for a photo when the user stored above has no photos; any failure
                        // here is reported, and the later prompts still run.
                        if (AppState.instance.cache.photoList == null || AppState.instance.cache.photoList.length == 0) {
                            BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.RoundedDialog);
                            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new OpenProfileUpdateListener(prompts, currentActivity))
                                    .setNegativeButton(StringUtils.getString(R.string.general_later), new DismissVerifyListener(prompts));
                            prompts.verifyDialog = builder.setTitle(StringUtils.getString(R.string.verify_need_profile_photo_title))
                                    .setMessage(StringUtils.getString(R.string.profile_add_photo_info)).create();
                            if (!currentActivity.isFinishing()) {
                                prompts.verifyDialog.show();
                            }
                        }
                    } catch (Throwable ex) {
                        CrashReporter.instance.report(ex, true);
                    }

                    // The policy warning appears after each such login unless POLICY_WARNING
                    // equals "No"; the do-not-show button hands that key to DeclineClickListener.
                    final String POLICY_TITLE = StringUtils.getString(R.string.policy_warning_title);
                    final String POLICY_MSG = StringUtils.getString(R.string.policy_warning_msg);
                    try {
                        SharedPreferences policyPrefs = MainActivity.appManager.preferences.prefs;
                        if (!"No".equals(policyPrefs != null ? policyPrefs.getString("POLICY_WARNING", null) : null)) {
                            BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
                            if (currentActivity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.RoundedDialog);
                                // The info_dialog layout supplies the title and message views,
                                // which are filled by hand instead of through setTitle.
                                View dialogView = currentActivity.getViewFromLayout(Integer.valueOf(R.layout.info_dialog), null);
                                ((TextView) dialogView.findViewById(R.id.info_dialog_title)).setText(POLICY_TITLE);
                                ((TextView) dialogView.findViewById(R.id.info_dialog_msg)).setText(POLICY_MSG);
                                builder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DismissAlertListener(prompts))
                                        .setNegativeButton(StringUtils.getString(R.string.general_donotshowagain),
                                                new DeclineClickListener(prompts, "POLICY_WARNING"));
                                builder.setView(dialogView);
                                prompts.broadcastWarningDialog = builder.create();
                                if (!currentActivity.isFinishing()) {
                                    prompts.broadcastWarningDialog.show();
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        CrashReporter.instance.report(ex, true);
                    }

                    // The update prompt is checked every fifth login but only when the rating
                    // prompt did not run. Example: with ASK_FOR_RATING unset, login 15 can offer
                    // an update and login 10 cannot; once it is set, login 10 can too.
                    if ((loginCount % 5) == 0) {
                        // offer an update when the server reports a newer version code
                        try {
                            BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
                            if (currentActivity != null) {
                                SharedPreferences updatePrefs = MainActivity.appManager.preferences.prefs;
                                if (!"No".equals(updatePrefs != null ? updatePrefs.getString("ASK_FOR_APP_UPDATE", null) : null)) {
                                    AppSettings serverSettings = AppState.instance.settings;
                                    if (serverSettings != null) {
                                        // The prompt appears only when serverSettings.retryCount
                                        // is non-null and greater than the installed versionCode;
                                        // a package lookup failure is caught below.
                                        Integer latestVersionCode = serverSettings.retryCount;
                                        if (latestVersionCode != null && latestVersionCode.intValue()
                                                > currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionCode) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.RoundedDialog);
                                            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new UpdateNowListener(prompts, currentActivity))
                                                    .setNegativeButton(StringUtils.getString(R.string.general_later), new DismissUpdateListener(prompts))
                                                    .setNeutralButton(StringUtils.getString(R.string.general_donotshowagain),
                                                            new DisableUpdatePromptListener(prompts));
                                            prompts.appUpdateDialog = builder.setTitle(StringUtils.getString(R.string.app_update_title))
                                                    .setMessage(StringUtils.getString(R.string.app_update_description)).create();
                                            if (!currentActivity.isFinishing()) {
                                                prompts.appUpdateDialog.show();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ex) {
                            CrashReporter.instance.report(ex, true);
                        }
                    }
                }

            } else {
                // A failed typed login closes the progress dialog and shows the server's message;
                // a failed automatic login opens the login screen instead.
                if (this.loginActivity != null) {
                    if (this.loginActivity.progressDialog != null && this.loginActivity.progressDialog.isShowing())
                        this.loginActivity.progressDialog.dismiss();

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.loginActivity, R.style.RoundedDialog);
                    alertDialogBuilder.setPositiveButton(StringUtils.getString(R.string.general_okay),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialogBuilder.setTitle(StringUtils.getString(R.string.login_failed));
                    alertDialogBuilder.setMessage(response.message);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else {
                    Intent loginIntent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                    activity.startActivityForResult(loginIntent, 5);
                }
            }

        } else if (requestId == 49 || requestId == 50) {
            if (response.success) {
                activity.reload();

                if (requestId == 50) {
                    Intent loginIntent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                    activity.startActivityForResult(loginIntent, 5);
                }
            }
        }
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestId, Object... requestData) {
        String url = null;

        if (requestId == 1) {
            // A LocationTracker is created when getConfig returns null, before the location
            // parameters are read below.
            if (MainActivity.appManager.getConfig() == null) {
                MainActivity.appManager.setConfig(new LocationTracker());
            }

            // The signature hash is computed before signatureHash is read into the URL.
            ApplicationExt.getInstance().computeSignatureHash(activity);
            // Only the user name and password are URL-encoded; the other values are appended as
            // they are.
            url = StringUtils.getString(R.string.server_auth_dologin) + "?" +
                    "userName=" + encodeQueryValue(requestData[0]) +
                    "&password=" + encodeQueryValue(requestData[1]) +
                    "&lang=" + ApplicationExt.getInstance().language +
                    "&autoLogin=" + String.valueOf(this.autoLogin && this.loginActivity == null) +
                    "&deviceId2=" + DeviceInfo.instance.secondaryId +
                    "&aiNotEm=" + DeviceInfo.instance.isRealDevice + // aiInNotEmulator
                    "&aiFromSto=" + DeviceInfo.instance.installedFromStore + // aiInstalledFromStore
                    "&sha1=" + ApplicationExt.getInstance().signatureHash +
                    "&aindata=" + ApplicationExt.getInstance().token;
            // Reset after every login URL, so setting autoLogin false affects only the next
            // request.
            this.autoLogin = true;

            LocationTracker locationTracker = MainActivity.appManager.config;
            locationTracker.requestLocation(true);
            // Requests a location update and appends the tracker's parameter string unchanged.
            url += locationTracker.params.toString();

        } else if (requestId == 49 || requestId == 50) {
            url = StringUtils.getString(R.string.server_auth_dotimeout);
        }

        return url;
    }

    /**
     * String.valueOf turns null into "null" before encoding; Java always supports UTF-8, so the
     * checked exception is only rewrapped.
     */
    private static String encodeQueryValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
