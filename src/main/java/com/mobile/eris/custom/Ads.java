/*
 * Lays out an ad slot whose type comes from a layout attribute or from a constructor argument.
 * loadAd hides and empties the view. For any type other than profile, profileNative and chat,
 * requestAd then moves its work back onto the UI thread. There, a non-male cached user with a
 * verified config gets a custom ad: it is set up in this view, or the SDK is initialised first. Ad
 * state is kept in AdManager's static fields.
 */
package com.mobile.eris.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.anim.AdManager;
import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.AttributeIdGroups;
import app.base.ui.BaseActivity;
import app.model.Profile;
import app.model.User;
import app.network.SslCertificateManager;
import app.support.CrashReporter;

public class Ads extends RelativeLayout {

    public String adType = null;
    public boolean isCustomAd;

    public Ads(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute must be read first so that loadAd sees the adType from the layout.
        readAttributes(context, attrs);
        loadAd(-1);
    }

    public boolean isConfigMissing() {
        return AdManager.interstitial == null;
    }

    public boolean isAdEnabled() {
        return AdManager.showInterstitial();
    }
    public void loadAd(final int retries) {
        final BaseActivity activity = ActivityStack.instance.getCurrentActivity();
        // With no current activity there is no UI thread to post to, so nothing happens.
        if (activity == null) return;
        try {
            // With null settings the view is left exactly as it was. Otherwise it is hidden and
            // cleared before every request.
            if (AppState.instance.settings != null) {
                setVisibility(GONE);
                if (getChildCount() > 0) removeAllViews();
                if (!"profile".equals(adType) && !"profileNative".equals(adType) && !"chat".equals(adType)) {
                    requestAd(activity);
                }
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public Ads(BaseActivity activity, String adType, int retries) {
        super(activity);
        // adType is set before loadAd, so the type filter applies to it.
        this.adType = adType;
        loadAd(retries);
    }

    public void requestAd(final BaseActivity activity) {
        // The background thread only hands the work back to the UI thread, so all ad logic runs
        // there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            User user = AppState.instance.cache;
                            if (user != null && !user.isMale()) {
                                Profile profile = AdManager.findAdConfig(AppState.instance.settings.bannedItems, adType);
                                if (profile != null && profile.verified) {
                                    // A config bio starting with "ca-app" marks a non-custom ad,
                                    // and this path takes no further action for it.
                                    isCustomAd = !profile.bio.startsWith("ca-app");
                                    if(isCustomAd) {
                                        BaseActivity baseActivity = ActivityStack.instance.getCurrentActivity();
                                        // If the interstitial is ready, the ad is set up into this
                                        // view now; otherwise the SDK is initialised with the
                                        // profile instead.
                                        if (AdManager.interstitialReady) {
                                            try {
                                                AdManager.setupAd(baseActivity,Ads.this, profile);
                                            } catch (Exception e) {
                                                CrashReporter.instance.report(e, true);
                                            }
                                        } else {
                                            AdManager.initSdk(baseActivity, profile, null);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, false);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Restores the default socket factory, then starts loading the next interstitial.
     */
    public void release() {
        SslCertificateManager.instance.applyDefaultSocketFactory();
        AdManager.loadInterstitial();
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        // The first entry of attrSetA holds adType, which is null when the layout omits it. The
        // TypedArray must be recycled after use.
        TypedArray typedAArray = context.obtainStyledAttributes(attrs, AttributeIdGroups.attrSetA);
        this.adType = typedAArray.getString(0);
        typedAArray.recycle();
    }

}
