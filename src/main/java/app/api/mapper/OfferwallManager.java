/*
 * Singleton that joins three reward sources (IronSource offerwall, MoPub rewarded videos with
 * Tapjoy user sync, and Pollfish surveys) and turns the coins they report into a server earnings
 * refresh. Source callbacks add to pendingCoins. When a source closes, requestEarningsUpdate sends
 * request 108 through the main activity's request helper, and onPostExecute copies the returned
 * stats into the cache and shows a "+N" dialog. loadMediations wires all three sources and stores
 * the loading dialog that listeners dismiss once content is on screen. Ad placements are looked up
 * by the key in activePlacement.
 */
package app.api.mapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.UpdateUserActivity;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAdManager;
import com.mopub.mobileads.MoPubRewardedAds;
import com.pollfish.main.PollFish;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.Tapjoy;

import app.account.ui.DiamondDialog;
import app.anim.AdManager;
import app.base.ui.BaseActivity;
import app.model.Profile;
import app.model.ServerResult;
import app.model.User;
import app.network.RequestListener;
import app.network.SslCertificateManager;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferwallManager implements RequestListener {

    /**
     * Shared instance: listeners and the Pollfish handler classes read and write its public fields
     * directly.
     */
    public static OfferwallManager instance = new OfferwallManager();
    /**
     * Built by initPollfish, and stays null when the package name matches neither known app, which
     * makes showPollfish fail at once.
     */
    public PollFish.ParamsBuilder pollfishParams;
    public boolean autoShowEnabled = false;
    /**
     * Built in setupRewardedAds with the user id as its fourth argument and passed to every MoPub
     * load.
     */
    public MoPubRewardedAdManager.RequestParameters moPubRequest;
    /**
     * Running coin total from offerwall credits, rewarded completions and completed surveys; it
     * gates requestEarningsUpdate and is the number shown in the reward dialog.
     */
    public int pendingCoins = 0;
    /**
     * Set by showRewardedAd when it asks for an ad; a later load success shows the ad only while
     * this is still true, so loads started elsewhere are not shown.
     */
    public boolean rewardPending;
    /**
     * True once showOfferwall has asked; onOfferwallAvailable shows the wall only while this is
     * set, and onOfferwallOpened clears it.
     */
    public boolean offerwallPending = false;
    public AlertDialog loadingDialog = null;
    /**
     * Offerwall progress: 0 idle, 1 show requested, 2 opened; onOfferwallAvailable calls
     * showOfferwall only from 0, so a request in flight is not repeated.
     */
    public int offerwallState = 0;
    /**
     * Placement key used by currentPlacement; "rewarded" completions credit retryDelay coins,
     * while "rewarded2" completions query Tapjoy instead.
     */
    public String activePlacement = "rewarded";
    /**
     * Set by showPollfish; the not-available and not-eligible handlers report their messages
     * through it.
     */
    public ResultCallback callback = null;


    /**
     * Returns null when settings or its calls panel are missing; otherwise AdManager searches
     * settings.bannedItems for the config with this id, and the config's bio is then used as the
     * MoPub ad unit id.
     */
    public final Profile findPlacement(String id) {
        if(AppState.instance.settings != null && AppState.instance.settings.getCallsPanel() != null) {
            return AdManager.findAdConfig(AppState.instance.settings.bannedItems, id);
        }
        return null;
    }

    /**
     * Registers the offerwall listener before IronSource.init, so callbacks arriving during or
     * after init already reach it.
     */
    public final void initOfferwall(final BaseActivity activity) {
        IronSource.setOfferwallListener(new OfferwallListener() {
            @Override
            public void onOfferwallOpened() {
                // Moves the state to 2, which showOfferwall checks right after its own show call,
                // and closes any loading dialog.
                offerwallState = 2;
                offerwallPending = false;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
            @Override
            public void onOfferwallShowFailed(IronSourceError ironSourceError) {
                if(ironSourceError != null) {
                    // Shows the error as "code:message"; a null error shows nothing.
                    ActivityStack.instance.getCurrentActivity().showToast(ironSourceError.getErrorCode() + ":" + ironSourceError.getErrorMessage());
                }
            }
            @Override
            public boolean onOfferwallAdCredited(int credits, int total, boolean totalCreditsFlag) {
                // Each credit event adds to pendingCoins, and returning true acknowledges the
                // credit to IronSource; the server only hears about it when the wall closes.
                pendingCoins += credits;
                return true;
            }
            @Override
            public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {

            }
            @Override
            public void onOfferwallAvailable(boolean hasOfferwall) {
                // Example: showOfferwall finds the wall not yet available, leaving pending true
                // and state 0; when availability arrives, the state becomes 1 and the wall is
                // shown once, while a further availability event finds state 1 and does nothing.
                if(hasOfferwall) {
                    if (offerwallPending) {
                        if (offerwallState == 0) {
                            offerwallState = 1;
                            IronSource.showOfferwall();
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                }
            }
            @Override
            public void onOfferwallClosed() {
                // Closing the wall triggers the earnings update, which is skipped when no coins
                // were credited.
                requestEarningsUpdate();
            }
        });
        String appKey = null;
        // The app key depends on the package name; for any other package, appKey stays null and
        // IronSource is never initialised.
        if("com.mobile.android.eris".equals(SessionManager.getInstance().activity.getPackageName())) {
            appKey = "IRONSOURCE_APP_KEY_MAIN";
        }
        else if("com.erra.dating.app".equals(SessionManager.getInstance().activity.getPackageName())) {
            appKey = "IRONSOURCE_APP_KEY_DATING";
        }
        if (appKey != null) {
            // The user id is set before init so offerwall credits are tied to this account.
            IronSource.setUserId(String.valueOf(AppState.instance.cache.userId));
            IronSource.init(activity, appKey, IronSource.AD_UNIT.OFFERWALL);
        }
    }

    /**
     * Picks the Pollfish key by package name like initOfferwall; offer-wall mode follows the calls
     * panel's visible flag, so settings and its calls panel must already be loaded.
     */
    public final void initPollfish() {
        String key = null;
        if("com.mobile.android.eris".equals(SessionManager.getInstance().activity.getPackageName())) {
            key = "POLLFISH_API_KEY_MAIN";
        }
        else if("com.erra.dating.app".equals(SessionManager.getInstance().activity.getPackageName())) {
            key = "POLLFISH_API_KEY_DATING";
        }
        if(key != null) {
            pollfishParams = new PollFish.ParamsBuilder(key)
                    .requestUUID(String.valueOf(AppState.instance.cache.userId))
                    .offerWallMode(AppState.instance.settings.getCallsPanel().visible)
                    .rewardMode(true)
                    .releaseMode(true)
                    .pollfishReceivedSurveyListener(new SurveyReceivedListener(this))
                    .pollfishCompletedSurveyListener(new PollfishCompletedHandler(this))
                    .pollfishSurveyNotAvailableListener(new PollfishNotAvailableHandler(this))
                    .pollfishUserRejectedSurveyListener(new PollfishRejectedHandler(this))
                    .pollfishUserNotEligibleListener(new PollfishNotEligibleHandler(this))
                    .pollfishClosedListener(new PollfishClosedHandler(this))
                    .pollfishOpenedListener(new PollfishOpenedHandler(this))
                    .build();
        }
    }

    /**
     * Does nothing when no placement exists for activePlacement. The MoPub SDK is initialised only
     * while AdManager.interstitialReady is false, and on success both placements are loaded. The
     * rewarded listener is registered on every call.
     */
    public final void setupRewardedAds(final BaseActivity activity) {
        Profile placement = currentPlacement();
        if(placement != null) {
            moPubRequest = new MoPubRewardedAdManager.RequestParameters(null, null, null, String.valueOf(AppState.instance.cache.userId));
            if (!AdManager.interstitialReady) {
                AdManager.initSdk(activity, placement, new ResultCallback() {
                    @Override
                    public void onSuccesfull(Object... params) {
                        loadRewardedAd(true);
                    }
                    @Override
                    public void onFailed(Object... params) {

                    }
                });
            }
            MoPubRewardedAds.setRewardedAdListener(new MoPubRewardedAdListener() {
                @Override
                public void onRewardedAdStarted(String placementId) {

                }
                @Override
                public void onRewardedAdLoadSuccess(final String placementId) {
                    // Waits 200 ms on a Handler of the calling thread, then shows the ad only if a
                    // show is still pending and the loaded ad unit is the current placement's.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (rewardPending) {

                                    Profile placement = currentPlacement();
                                    if(placement != null && placement.bio.equals(placementId)) {
                                        if (MoPubRewardedAds.hasRewardedAd(placement.bio)) {
                                            // Cleared before showing, so a second load success
                                            // cannot show the ad again.
                                            rewardPending = false;
                                            MoPubRewardedAds.showRewardedAd(placement.bio);
                                            if (loadingDialog != null) {
                                                loadingDialog.dismiss();
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                CrashReporter.instance.report(e, true);
                            }
                        }
                    }, 200);
                }
                @Override
                public void onRewardedAdLoadFailure(String placementId, MoPubErrorCode mopubErrorCode) {

                }
                @Override
                public void onRewardedAdShowError(String placementId, MoPubErrorCode mopubErrorCode) {

                }
                @Override
                public void onRewardedAdCompleted(Set<String> placementId, MoPubReward reward) {
                    if("rewarded".equals(activePlacement)) {
                        // A "rewarded" completion credits the configured retryDelay value; when
                        // that is null, nothing is added.
                        Integer coins = AppState.instance.settings.retryDelay;
                        if(coins != null) {
                            pendingCoins += coins;
                        }
                    }
                    else if("rewarded2".equals(activePlacement)) {
                        // For "rewarded2", the Tapjoy balance is queried only when the calls
                        // panel's pending flag is false, which is the same condition syncUserId
                        // uses.
                        if(!AppState.instance.settings.getCallsPanel().pending) {
                            Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
                                @Override
                                public void onGetCurrencyBalanceResponse(String s, int i) {

                                }
                                @Override
                                public void onGetCurrencyBalanceResponseFailure(String s) {

                                }
                            });
                        }
                    }
                }
                @Override
                public void onRewardedAdClicked(String placementId) {

                }
                @Override
                public void onRewardedAdClosed(String placementId) {
                    // After an ad closes, pending coins are sent to the server, and only the
                    // current placement is reloaded.
                    requestEarningsUpdate();
                    loadRewardedAd(false);
                }
            });
        }
    }

    /**
     * Loads only after the SDK is ready, and only when the current placement has no ad cached.
     * With refreshAll, both "rewarded" and "rewarded2" are loaded with the same request; otherwise
     * only the current one is. Example: when activePlacement is "rewarded2" and its ad is already
     * cached, nothing is loaded, even with refreshAll.
     */
    public final void loadRewardedAd(boolean refreshAll) {
        try {
            if(AdManager.interstitialReady) {
                syncUserId();
                Profile placement = currentPlacement();
                if(placement != null && !MoPubRewardedAds.hasRewardedAd(placement.bio)) {
                    SslCertificateManager.instance.applyDefaultSocketFactory();
                    if(refreshAll) {
                        Profile mopubPlacement = findPlacement("rewarded");
                        if(mopubPlacement != null) {
                            MoPubRewardedAds.loadRewardedAd(mopubPlacement.bio, moPubRequest);
                        }
                        mopubPlacement = findPlacement("rewarded2");
                        if(mopubPlacement != null) {
                            MoPubRewardedAds.loadRewardedAd(mopubPlacement.bio, moPubRequest);
                        }
                    }
                    else {
                        MoPubRewardedAds.loadRewardedAd(placement.bio, moPubRequest);
                    }
                }
            }
        }
        catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public final void syncUserId() {
        // Tapjoy's user id and earned-currency listener are set only while the calls panel's
        // pending flag is false; this runs before every load and show.
        if(!AppState.instance.settings.getCallsPanel().pending) {
            Tapjoy.setUserID(String.valueOf(AppState.instance.cache.userId));
            Tapjoy.setEarnedCurrencyListener(new CurrencyListener(this));
        }
    }

    /**
     * Returns true only when an ad for the placement was ready and shown. Otherwise it returns
     * false with rewardPending left true, so the load-success listener shows the ad once the
     * reload below finishes. With no config for the placement, it returns false and nothing is
     * loaded.
     */
    public boolean showRewardedAd(String placement) {
        boolean result = false;
        try {
            rewardPending = true;
            syncUserId();
            // Stored before currentPlacement, so the lookup and any later completion crediting use
            // the new key.
            activePlacement = placement;
            Profile placementProfile = currentPlacement();
            if (placementProfile != null) {
                if (MoPubRewardedAds.hasRewardedAd(placementProfile.bio)) {
                    rewardPending = false;
                    MoPubRewardedAds.showRewardedAd(placementProfile.bio);
                    result = true;
                } else {
                    result = false;
                }
                loadRewardedAd(false);
            }
        }
        catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        return result;
    }

    public void requestEarningsUpdate() {
        try {
            // Nothing is sent while pendingCoins is zero or negative; this manager is passed as
            // the listener, so request 108 comes back to onPreExecute and onPostExecute.
            if (pendingCoins > 0) {
                MainActivity mainActivity = SessionManager.getInstance().activity;
                mainActivity.appManager.requestHelper.executeTask(this, 108, false);
            }
        }
        catch (Throwable throwable) {
            CrashReporter.instance.report(throwable, true);
        }
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestId, ServerResult result) throws JSONException {
        if (requestId == 108) {
            if(result != null && result.success) {
                User earningAccount = new User();
                JSONObject data = (JSONObject) result.response.get("data");
                ApiMapper.applyAccount(earningAccount, data);
                AppState.instance.cache.stats = earningAccount.stats;
                AppState.instance.cache.statsRecord = earningAccount.statsRecord;
                BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
                if (currentActivity instanceof UpdateUserActivity) {
                    DiamondDialog accountFragment = ((UpdateUserActivity) currentActivity).accountFragment;
                    if (accountFragment != null) {
                        accountFragment.refreshAccountView();
                    }
                }
                try {
                    Activity baseActivity = ActivityStack.instance.getCurrentActivity();
                    // Example: 25 pending coins show "+25"; pendingCoins is not reset here.
                    if (pendingCoins > 0) {
                        LayoutInflater inflater = baseActivity.getLayoutInflater();
                        // The view is inflated with no parent because the dialog supplies its own
                        // container.
                        @SuppressLint("InflateParams")
                        View dialogView = inflater.inflate(R.layout.rewarded_coins_view, null);
                        TextView textView = dialogView.findViewById(R.id.rewarded_coin_count);
                        textView.setText("+" + pendingCoins);
                        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity, R.style.RoundedDialog);
                        builder.setView(dialogView);
                        builder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DismissListener(this));
                        // A dialog cannot be shown on a finishing activity, so the dialog is
                        // skipped in that case.
                        if(!baseActivity.isFinishing()) {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
                catch (Exception e) {
                    CrashReporter.instance.report(e, true);
                }
            }
        }
    }

    /**
     * Gets the offer sources ready while the coin dialog is open: the IronSource offerwall, the
     * rewarded videos and the Pollfish survey. The dialog is closed once the offerwall opens.
     */
    public void loadMediations(BaseActivity activity, AlertDialog dialog) {
        try {
            // The dialog is stored first so that listeners firing during the init calls can
            // dismiss it; a throw in any step skips the steps after it.
            loadingDialog = dialog;
            initOfferwall(activity);
            setupRewardedAds(activity);
            initPollfish();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Asks for the offerwall. True when it opened at once; null when it is not available yet, in
     * which case onOfferwallAvailable shows it as soon as it is; false when asking failed.
     */
    public Boolean showOfferwall() {
        try {
            offerwallPending = true;
            offerwallState = 1;
            IronSource.showOfferwall();
            // onOfferwallOpened moves the state to 2 once the offerwall is on screen.
            if (offerwallState == 2) {
                return true;
            }
            // Reaching here means the open callback did not arrive during the call. Resetting to 0
            // while offerwallPending stays true lets onOfferwallAvailable show the wall later.
            offerwallState = 0;
            return null;
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
            return false;
        }
    }

    /**
     * Starts Pollfish for this user. The callback hears onSuccesfull when a survey was received
     * (it can then be shown), or onFailed with a message when none is available.
     */
    public void showPollfish(BaseActivity activity, ResultCallback callback) {
        try {
            // Stored before init so the Pollfish handlers report to this caller's callback rather
            // than an earlier one.
            this.callback = callback;
            if (pollfishParams == null) {
                initPollfish();
            }
            // When initPollfish found no key for the package, the callback gets the not-available
            // message at once.
            if (pollfishParams != null) {
                PollFish.initWith(activity, pollfishParams);
            } else if (callback != null) {
                callback.onFailed(StringUtils.getString(R.string.mon_survey_notavailable));
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Config for activePlacement, or null under the same conditions as findPlacement.
     */
    public final Profile currentPlacement() {
        return findPlacement(activePlacement);
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestId, Object... params) {
        if (requestId == 108) {
            return StringUtils.getString(R.string.server_load_userearnings);
        }
        return null;
    }
}
