/*
 * Sets up MoPub ads inside an Ads container, picking a banner, an interstitial or a native ad from
 * the container's adType and the config's location. initSdk starts the SDK once per process
 * through the static initialized flag. setupAd builds the ad from a Profile whose bio holds the ad
 * unit id and whose photoUrl holds the size string, and findAdConfig looks up that Profile by
 * name. Loaded banner and native views reach the container through attachAdView. The interstitial
 * stays in a static field for loadInterstitial and showInterstitial, and the native loader is
 * shared statically and replaced on each native setup.
 */
package app.anim;

import android.view.View;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.PhotoActivity;
import com.mobile.eris.activity.PhotoStackActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.custom.Ads;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

import app.api.mapper.ResultCallback;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.model.Profile;
import app.network.SslCertificateManager;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.util.Util;

import java.util.List;

public class AdManager {

    /**
     * Set before the SDK call, so any later initSdk returns at once, even if the first attempt
     * threw.
     */
    public static boolean initialized;
    /**
     * Set true only from the SDK initialization listener; this class never reads it or resets it.
     */
    public static boolean interstitialReady;
    /**
     * Native loader shared across calls; setupAd destroys the previous one before making a new
     * one, and a failed load sets it back to null.
     */
    public static MoPubNative nativeAd;
    /**
     * Last interstitial created by setupAd for a popup container, used by loadInterstitial and
     * showInterstitial.
     */
    public static MoPubInterstitial interstitial;

    /**
     * Puts a loaded ad view into the container and makes the container visible; popup containers
     * never take a view. A view that already has a parent is detached first by emptying that
     * parent, which is cast to Ads, so a parent of any other type makes the cast throw and the
     * error is reported.
     */
    public static void attachAdView(final Ads ads, final View view) {
        if("popup".equals(ads.adType)) return;
        try {
            if(view.getParent() != null) ((Ads) view.getParent()).removeAllViews();
            ads.addView(view);
            ads.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Null-safe; a failing destroy is reported and not rethrown.
     */
    public static void destroyBanner(MoPubView adView) {
        if(adView == null) return;
        try {
            adView.destroy();
        }catch (Exception e)
        {
            CrashReporter.instance.reportError(e);
        }
    }

    /**
     * Returns the first Profile whose name equals adType, so duplicate names resolve to the
     * earliest entry. It returns null for a null or empty list, a null adType, or no match.
     */
    public static Profile findAdConfig(List<Profile> configs, String adType) {
        if(configs == null || configs.size() <= 0 || adType == null) return null;
        for (Profile profile: configs) {
            if(adType.equals(profile.name)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Starts the SDK with config.bio as the ad unit id. The callback runs only from the finished
     * listener, so a repeat call returns without calling it. A null config throws inside the try
     * and is reported, leaving initialized true.
     */
    public static void initSdk(BaseActivity activity, Profile config, ResultCallback callback) {
        try {
            if(initialized) return;
            initialized = true;
            MoPub.initializeSdk(activity, new SdkConfiguration.Builder(config.bio).build(), new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    //MoPub SDK initialized.
                    interstitialReady = true;
                    if(callback != null) callback.onSuccesfull();
                }
            });
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Builds the ad for one container: photoUrl gives the banner size, bio the ad unit id, and
     * adType picks banner or popup. For any other adType, a location of "native" picks a native
     * ad; otherwise nothing is built after the id is set.
     */
    public static void setupAd(BaseActivity activity, final Ads ads, Profile config) {
        SslCertificateManager.instance.applyDefaultSocketFactory();

        ads.setId(AppUtils.nextRequestId());
        AdSize adSize = null;
        String adSizeStr = config.photoUrl;
        // Known names map to constants. "320x50" gives 320 by 50 named "320x50_as", and "-1x-2" is
        // named "FULLxAUTO_as". Non-numeric parts throw NumberFormatException. An unknown string
        // leaves adSize null, and the banner branch then sets up no banner.
        if("BANNER".equals(adSizeStr)) adSize = AdSize.BANNER;
        else if("FULL_BANNER".equals(adSizeStr)) adSize = AdSize.FULL_BANNER;
        else if("BIG_RECTANGLE".equals(adSizeStr)) adSize = AdSize.BIG_RECTANGLE;
        else if("LARGE_BANNER".equals(adSizeStr)) adSize = AdSize.LARGE_BANNER;
        else if("LEADERBOARD".equals(adSizeStr)) adSize = AdSize.LEADERBOARD;
        else if("MEDIUM_RECTANGLE".equals(adSizeStr)) adSize = AdSize.MEDIUM_RECTANGLE;
        else if("WIDE_SKYSCRAPER".equals(adSizeStr)) adSize = AdSize.WIDE_SKYSCRAPER;
        else if("SMART_BANNER".equals(adSizeStr)) adSize = AdSize.SMART_BANNER;
        else if("FLUID".equals(adSizeStr)) adSize = AdSize.FLUID;
        else if(adSizeStr != null && adSizeStr.indexOf("x") != -1) {
            // Width is the text before the first x and height the text after it, so "300x250"
            // gives 300 and 250. The parse error is not caught here and leaves setupAd.
            int w = Integer.parseInt(adSizeStr.substring(0, adSizeStr.indexOf("x")));
            int h = Integer.parseInt(adSizeStr.substring(adSizeStr.indexOf("x") + 1));
            adSize = new AdSize(w,h, Util.appendTwoAndBuild(new StringBuilder().append(w == -1 ? "FULL" : String.valueOf(w)).append("x"),
                    (h == -2 ? "AUTO" : String.valueOf(h)), "_as"));
        }

        // Banner path, shared by chat, photo and profile containers.
        if("chat".equals(ads.adType) || "photo".equals(ads.adType) || "profile".equals(ads.adType)) {
            if(adSize == null) return;
            // Previous banners held by chat, photo and photo-stack screens are destroyed before
            // their fields are pointed at the new view.
            if(activity instanceof ChatActivity) destroyBanner(((ChatActivity) activity).adView);
            if(activity instanceof PhotoActivity) destroyBanner(((PhotoActivity) activity).adView);
            if(activity instanceof PhotoStackActivity) destroyBanner(((PhotoStackActivity) activity).mopubView);
            MoPubView adView = new MoPubView(activity);
            if(activity instanceof ChatActivity) ((ChatActivity) activity).adView = adView;
            if(activity instanceof ProfileActivity) ((ProfileActivity) activity).adView = adView;
            if(activity instanceof PhotoActivity) ((PhotoActivity) activity).adView = adView;
            if(activity instanceof PhotoStackActivity) ((PhotoStackActivity) activity).mopubView = adView;
            // The ad size is taken as dp and converted to pixels, giving the banner a fixed layout
            // size.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutUtils.dpToPx(activity, adSize.width), LayoutUtils.dpToPx(activity, adSize.height));
            adView.setLayoutParams(layoutParams);
            adView.setAdUnitId(config.bio);
            // With autorefresh off, each setupAd call performs a single banner load.
            adView.setAutorefreshEnabled(false);
            adView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                    try {
                        // The container changes only once a banner has loaded; until then it is
                        // left as it was.
                        attachAdView(ads, banner);
                    }catch (Exception e) {
                        CrashReporter.instance.report(e, false);
                    }
                }
                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    try {
                        // A failed banner is destroyed, but the screen's field still points to it
                        // until the next setupAd.
                        banner.destroy();
                    }catch (Exception e) {
                        CrashReporter.instance.report(e, false);
                    }
                }

                @Override
                public void onBannerClicked(MoPubView banner) {

                }

                @Override
                public void onBannerExpanded(MoPubView banner) {

                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {

                }
                });
            adView.loadAd();
        }
        else if("popup".equals(ads.adType)) {
            // Built on the session's stored activity rather than the activity passed in, and
            // loaded at once so showInterstitial can show it later.
            interstitial = new MoPubInterstitial(SessionManager.getInstance().activity, config.bio);
            // Every callback is empty, so readiness is checked only through isReady in
            // showInterstitial.
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {}

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {}

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {}

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {}

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {}
            });
            interstitial.load();
        }
        else if("native".equals(config.location)) {
            if(nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            nativeAd = new MoPubNative(activity, config.bio, new MoPubNative.MoPubNativeNetworkListener() {
                @Override
                public void onNativeLoad(final NativeAd nativeAd) {
                    try {
                        // AdapterHelper turns the loaded ad into a view through the renderer
                        // registered below, and the result goes into the container.
                        AdapterHelper helper = new AdapterHelper(ads.getContext(), 0, 3);
                        View view = helper.getAdView(null, null, nativeAd, new ViewBinder.Builder(0).build());
                        attachAdView(ads, view);
                    }catch (Exception e){
                        CrashReporter.instance.report(e, false);
                    }
                }
                @Override
                public void onNativeFail(final NativeErrorCode errorCode) {
                    try {
                        // Inside this listener, nativeAd names the static field, because the
                        // onNativeLoad parameter is not in scope here; the field is destroyed and
                        // cleared.
                        nativeAd.destroy();
                        nativeAd = null;
                    }catch (Exception e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
            });
            try {
                ViewBinder mopubBinder = new ViewBinder.Builder(R.layout.native_mopub_layout)
                        .mainImageId(R.id.native_ad_main_image)
                        .iconImageId(R.id.native_ad_icon_image)
                        .titleId(R.id.native_ad_title)
                        .textId(R.id.native_ad_text)
                        .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
                        .build();
                ViewBinder inmobiBinder = new ViewBinder.Builder(R.layout.native_inmobi_layout)
                        .mainImageId(R.id.native_ad_main_image)
                        .iconImageId(R.id.native_ad_icon_image)
                        .titleId(R.id.native_ad_title)
                        .textId(R.id.native_ad_text)
                        .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
                        .addExtra("primary_ad_view_layout", R.id.primary_ad_view_layout)
                        .build();
                // Only the static renderer with the MoPub layout is registered, and this happens
                // before makeRequest so the response can be rendered.
                MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(mopubBinder);
                nativeAd.registerAdRenderer(moPubStaticNativeAdRenderer);
                nativeAd.makeRequest();
            }catch (Exception e){
                CrashReporter.instance.report(e, true);
            }
        }

    }

    /**
     * Reloads the existing interstitial; does nothing before a popup container has been set up.
     */
    public static void loadInterstitial() {
        if(interstitial != null) interstitial.load();
    }

    /**
     * Shows the interstitial only if one exists and reports ready. Returns true when show was
     * called and false otherwise.
     */
    public static boolean showInterstitial() {
        if(interstitial != null) {
            if(interstitial.isReady()) {
                interstitial.show();
                return true;
            }
        }
        return  false;
    }
}
