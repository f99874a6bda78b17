/*
 * Loads the server configuration and maps it into shared app state. fetch sends request code 14
 * through a RequestHelper unless an earlier request is still outstanding and younger than
 * maxAgeMillis. onPreExecute builds the URL for that code. onPostExecute turns the JSON "data"
 * object into an AppSettings, publishes it on the LoginFlow and on AppState, writes it to the
 * Reservoir cache, saves one value to preferences and reloads the activity. The loading flag and
 * lastFetchTime are the state that fetch and onPostExecute share, and loading is cleared in a
 * finally block once code 14 is handled.
 */
package app.api.mapper;

import android.content.SharedPreferences;

import com.anupcowkur.reservoir.Reservoir;
import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.misc.ApplicationExt;

import app.model.IceServerInfo;
import app.model.AppSettings;
import app.model.FilterState;
import app.model.LabelRecord;
import app.model.LimitSettings;
import app.model.Notice;
import app.model.AbuseReason;
import app.model.Placeholder;
import app.model.Profile;
import app.model.ServerResult;
import app.network.RequestHelper;
import app.network.RequestListener;
import app.support.CacheSaveNoOp;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.PreferenceStore;
import app.support.ReservoirCache;
import app.support.StringUtils;
import app.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader implements RequestListener {
    /**
     * Set to true when a request is sent and cleared after onPostExecute handles code 14; while it
     * stays true, fetch sends nothing new unless the outstanding request has gone stale.
     */
    public boolean loading = false;
    /**
     * Time in milliseconds, from DateUtils.currentTimeMillis, at which the last request was sent;
     * null until the first fetch.
     */
    public Long lastFetchTime = null;
    /**
     * How long in milliseconds a request may stay marked as loading before fetch sends another one
     * anyway.
     */
    public Long maxAgeMillis = 15000L;
    /**
     * Single shared listener, so every caller that fetches through instance shares one loading
     * flag and one timestamp.
     */
    public static ConfigLoader instance = new ConfigLoader();

    /**
     * Example with maxAgeMillis at 15000: a fetch at 0 ms sends and sets loading; a fetch at 10000
     * ms while still loading does nothing; a fetch at 16000 ms sends again because 16000 exceeds
     * 15000. A Throwable from executeTask is reported and not rethrown, and loading is already
     * true by then, so a failed send is retried only after maxAgeMillis has passed.
     */
    public void fetch(RequestHelper queue) {
        try {
            // a request still marked as loading is retried once it is older than maxAgeMillis
            if (!loading || lastFetchTime == null || DateUtils.currentTimeMillis() - lastFetchTime > maxAgeMillis) {
                // Both fields are set before the request is queued, so a second fetch arriving
                // meanwhile sees the request as outstanding.
                loading = true;
                lastFetchTime = DateUtils.currentTimeMillis();
                // The code 14 ties this request to the case 14 branches of onPreExecute and
                // onPostExecute.
                queue.executeTask(this, 14, false);
            }
        } catch (Throwable e) {
            CrashReporter.instance.reportError(e);
        }
    }

    /**
     * Handles only request code 14; any other code falls to default and leaves loading untouched.
     * Mapping runs only when the response reports success and carries a body; otherwise AppState,
     * the cache and the activity are left as they were, and the finally block just clears loading.
     */
    @Override
    public void onPostExecute(MainActivity activity, int requestCode, ServerResult serverResponse) throws JSONException {
        AppSettings config;
        JSONObject dataObj;
        switch (requestCode) {
            case 14:
                try {
                // A failed response skips everything below, including the reload and the
                // preference write.
                if (serverResponse.success && serverResponse.response != null) {
                    // This LoginFlow from the activity's AppManager receives the new config as
                    // serverConfig further down.
                    LoginFlow appState = activity.appManager.getMainState();
                    JSONObject json = serverResponse.response;
                    // A missing or JSON-null data key skips all mapping, and a null config is then
                    // published and cached in place of settings.
                    if (!json.isNull("data")) {
                        dataObj = json.getJSONObject("data");
                        // Each optional key is read only when present and not JSON null, so an
                        // absent key leaves the matching AppSettings field at whatever the new
                        // object starts with.
                        config = new AppSettings();
                        if (!dataObj.isNull("time")) {
                            dataObj.getLong("time");
                        }
                        if (!dataObj.isNull("timeZoneOffset")) {
                            dataObj.getInt("timeZoneOffset");
                        }
                        if (!dataObj.isNull("contextPath")) {
                            String contextPath = dataObj.getString("contextPath");
                            config.setToken(contextPath);
                        }
                        if (!dataObj.isNull("mediaAudioRecordingTime")) {
                            int mediaAudioRecordingTime = dataObj.getInt("mediaAudioRecordingTime");
                            config.setPageSize(mediaAudioRecordingTime);
                        }
                        if (!dataObj.isNull("mediaVideoRecordingTime")) {
                            int mediaVideoRecordingTime = dataObj.getInt("mediaVideoRecordingTime");
                            config.setMaxItems(mediaVideoRecordingTime);
                        }
                        if (!dataObj.isNull("verifyPhoto")) {
                            boolean verifyPhoto = dataObj.getBoolean("verifyPhoto");
                            config.setLoggedIn(verifyPhoto);
                        }
                        if (!dataObj.isNull("verifyPhone")) {
                            dataObj.getBoolean("verifyPhone");
                        }
                        if (!dataObj.isNull("sMode")) {
                            boolean sMode = dataObj.getBoolean("sMode");
                            config.setDebugMode(sMode);
                        }
                        if (!dataObj.isNull("googleLogin")) {
                            boolean googleLogin = dataObj.getBoolean("googleLogin");
                            config.setFirstRun(googleLogin);
                        }
                        if (!dataObj.isNull("lastAppVersionCode")) {
                            int lastAppVersionCode = dataObj.getInt("lastAppVersionCode");
                            config.setRetryCount(lastAppVersionCode);
                        }
                        if (!dataObj.isNull("streamFreeGiftCount")) {
                            int streamFreeGiftCount = dataObj.getInt("streamFreeGiftCount");
                            config.setDelaySec(streamFreeGiftCount);
                        }
                        if (!dataObj.isNull("streamFreeBelowCoin")) {
                            int streamFreeBelowCoin = dataObj.getInt("streamFreeBelowCoin");
                            config.setTimeoutSec(streamFreeBelowCoin);
                        }
                        if (!dataObj.isNull("streamRewardedCoins")) {
                            int streamRewardedCoins = dataObj.getInt("streamRewardedCoins");
                            config.setRetryDelay(streamRewardedCoins);
                        }
                        if (!dataObj.isNull("broadcastingPingInterval")) {
                            int broadcastingPingInterval = dataObj.getInt("broadcastingPingInterval");
                            config.setCacheSize(broadcastingPingInterval);
                        }
                        if (!dataObj.isNull("msgFilterCoinAmount")) {
                            int msgFilterCoinAmount = dataObj.getInt("msgFilterCoinAmount");
                            config.setBatchSize(msgFilterCoinAmount);
                        }
                        if (!dataObj.isNull("useWebsocketForMessaging")) {
                            boolean useWebsocket = dataObj.getBoolean("useWebsocketForMessaging");
                            config.setNotifications(useWebsocket);
                        }
                        if (!dataObj.isNull("giphyApiKey")) {
                            String giphyApiKey = dataObj.getString("giphyApiKey");
                            config.setAnalyticsKey(giphyApiKey);
                        }
                        // These two keys are required: they are read without an isNull check, so a
                        // response missing either makes getString throw JSONException. Every key
                        // after them is then left unmapped, nothing is published or cached, and
                        // the exception leaves the method after the finally block has cleared
                        // loading.
                        String webSocketUrl = dataObj.getString("webSocketUrl");
                        config.setDeviceId(webSocketUrl);
                        String liveStreamUrl = dataObj.getString("liveStreamUrl");
                        config.setUserAgent(liveStreamUrl);
                        if (!dataObj.isNull("broadcastUrl")) {
                            String broadcastUrl = dataObj.getString("broadcastUrl");
                            config.setLocale(broadcastUrl);
                        }
                        // adsInfoList may be a JSONArray or a single JSONObject. An array of three
                        // elements gives three Profiles from ApiMapper.parseAdUnit, in order; a
                        // lone object gives one; an empty array leaves ads null, so setBannedItems
                        // is skipped. Any other JSON type fails the cast to JSONObject with
                        // ClassCastException.
                        if (!dataObj.isNull("adsInfoList")) {
                            Object adsObj = dataObj.get("adsInfoList");
                            Profile[] ads = null;
                            if (adsObj instanceof JSONArray) {
                                JSONArray adsUnitsArray = (JSONArray) adsObj;
                                if (adsUnitsArray != null && adsUnitsArray.length() > 0) {
                                    ads = new Profile[adsUnitsArray.length()];
                                    for (int i = 0; i < adsUnitsArray.length(); i++) {
                                        // Elements are parsed one by one, so an element that is
                                        // not a JSON object throws here and abandons every key
                                        // mapped after this one.
                                        ads[i] = ApiMapper.parseAdUnit(adsUnitsArray.getJSONObject(i));
                                    }
                                }
                            } else {
                                ads = new Profile[1];
                                Profile unit = ApiMapper.parseAdUnit((JSONObject) adsObj);
                                ads[0] = unit;
                            }
                            // ads is null only for an empty array; the elements are copied into a
                            // new ArrayList in array order before being handed to setBannedItems.
                            if (ads != null) {
                                List<Profile> vadImpl = new ArrayList<Profile>();
                                for (int j = 0; j < ads.length; j++) {
                                    vadImpl.add(ads[j]);
                                }
                                config.setBannedItems(vadImpl);
                            }
                        }
                        // adsSetting must be a JSON object when present. It is mapped into a
                        // FilterState, which is attached through setCallsPanel even when none of
                        // its keys are present, so the settings then carry an all-default
                        // FilterState.
                        if (!dataObj.isNull("adsSetting")) {
                            JSONObject adsSetting = dataObj.getJSONObject("adsSetting");
                            FilterState adsSettings = new FilterState();
                            if (!adsSetting.isNull("fullscreenActionCount")) {
                                int fullscreenActionCount = adsSetting.getInt("fullscreenActionCount");
                                adsSettings.setCount(fullscreenActionCount);
                            }
                            if (!adsSetting.isNull("fullscreenAdsType")) {
                                adsSetting.getInt("fullscreenAdsType");
                            }
                            if (!adsSetting.isNull("fullscreenEnabled")) {
                                adsSetting.getBoolean("fullscreenEnabled");
                            }
                            if (!adsSetting.isNull("nativeEnabled")) {
                                adsSetting.getBoolean("nativeEnabled");
                            }
                            if (!adsSetting.isNull("bannerEnabled")) {
                                adsSetting.getBoolean("bannerEnabled");
                            }
                            if (!adsSetting.isNull("rectangleEnabled")) {
                                adsSetting.getBoolean("rectangleEnabled");
                            }
                            if (!adsSetting.isNull("smartBannerEnabled")) {
                                adsSetting.getBoolean("smartBannerEnabled");
                            }
                            if (!adsSetting.isNull("initAdsType")) {
                                adsSetting.getInt("initAdsType");
                            }
                            if (!adsSetting.isNull("pollfishDisabled")) {
                                boolean pollfishDisabled = adsSetting.getBoolean("pollfishDisabled");
                                adsSettings.setEnabled(pollfishDisabled);
                            }
                            if (!adsSetting.isNull("offerWallMode")) {
                                boolean offerWallMode = adsSetting.getBoolean("offerWallMode");
                                adsSettings.setVisible(offerWallMode);
                            }
                            if (!adsSetting.isNull("disabledIrcOW")) {
                                boolean disabledIrcOW = adsSetting.getBoolean("disabledIrcOW");
                                adsSettings.setActive(disabledIrcOW);
                            }
                            if (!adsSetting.isNull("disabledTapOW")) {
                                boolean disabledTapOW = adsSetting.getBoolean("disabledTapOW");
                                adsSettings.setPending(disabledTapOW);
                            }
                            config.setCallsPanel(adsSettings);
                        }
                        // giftImages follows the same array-or-single-object rule as adsInfoList,
                        // with each entry mapped by ApiMapper.parseFileEntry and the resulting
                        // list passed to setPhotoList.
                        if (!dataObj.isNull("giftImages")) {
                            Object giftsObj = dataObj.get("giftImages");
                            LabelRecord[] gifts = null;
                            if (giftsObj instanceof JSONArray) {
                                JSONArray phototreeArray = (JSONArray) giftsObj;
                                if (phototreeArray != null && phototreeArray.length() > 0) {
                                    gifts = new LabelRecord[phototreeArray.length()];
                                    for (int i = 0; i < phototreeArray.length(); i++) {
                                        gifts[i] = ApiMapper.parseFileEntry(phototreeArray.getJSONObject(i));
                                    }
                                }
                            } else {
                                gifts = new LabelRecord[1];
                                LabelRecord giftItem = ApiMapper.parseFileEntry((JSONObject) giftsObj);
                                gifts[0] = giftItem;
                            }
                            if (gifts != null) {
                                List<LabelRecord> photoTree = new ArrayList<LabelRecord>();
                                for (int j = 0; j < gifts.length; j++) {
                                    photoTree.add(gifts[j]);
                                }
                                config.setPhotoList(photoTree);
                            }
                        }
                        // chatFaceList uses the same array-or-object rule, and each entry becomes
                        // a new Placeholder. Every entry must carry accessKey, fileName and
                        // filePath, because getString throws JSONException on a missing key and
                        // that would abort the rest of the mapping.
                        if (!dataObj.isNull("chatFaceList")) {
                            Object stickerObj = dataObj.get("chatFaceList");
                            Placeholder[] stickerMap = null;
                            if (stickerObj instanceof JSONArray) {
                                JSONArray stickerArr = (JSONArray) stickerObj;
                                if (stickerArr != null && stickerArr.length() > 0) {
                                    stickerMap = new Placeholder[stickerArr.length()];
                                    for (int i = 0; i < stickerArr.length(); i++) {
                                        Placeholder aVal = null;
                                        if (stickerArr.get(i) != null) {
                                            JSONObject sObj = stickerArr.getJSONObject(i);
                                            Placeholder chatSticker = new Placeholder();
                                            if (sObj != null) {
                                                sObj.getString("accessKey");
                                                sObj.getString("fileName");
                                                sObj.getString("filePath");
                                            }
                                            aVal = chatSticker;
                                        }
                                        stickerMap[i] = aVal;
                                    }
                                }
                            } else {
                                stickerMap = new Placeholder[1];
                                JSONObject sObj = (JSONObject) stickerObj;
                                Placeholder sticker = new Placeholder();
                                if (sObj != null) {
                                    sObj.getString("accessKey");
                                    sObj.getString("fileName");
                                    sObj.getString("filePath");
                                }
                                stickerMap[0] = sticker;
                            }
                            if (stickerMap != null) {
                                List<Placeholder> stickers = new ArrayList<Placeholder>();
                                for (int j = 0; j < stickerMap.length; j++) {
                                    stickers.add(stickerMap[j]);
                                }
                            }
                        }
                        // abuseReasons follows the same array-or-object rule, with entries mapped
                        // by ApiMapper.parseAbuseReport and the list passed to setAlbumList.
                        if (!dataObj.isNull("abuseReasons")) {
                            Object abuseObj = dataObj.get("abuseReasons");
                            AbuseReason[] abuseReasonsArr = null;
                            if (abuseObj instanceof JSONArray) {
                                JSONArray abuseReasonsArray = (JSONArray) abuseObj;
                                if (abuseReasonsArray != null && abuseReasonsArray.length() > 0) {
                                    abuseReasonsArr = new AbuseReason[abuseReasonsArray.length()];
                                    for (int i = 0; i < abuseReasonsArray.length(); i++) {
                                        abuseReasonsArr[i] = ApiMapper.parseAbuseReport(abuseReasonsArray.getJSONObject(i));
                                    }
                                }
                            } else {
                                abuseReasonsArr = new AbuseReason[1];
                                AbuseReason abReason = ApiMapper.parseAbuseReport((JSONObject) abuseObj);
                                abuseReasonsArr[0] = abReason;
                            }
                            if (abuseReasonsArr != null) {
                                List<AbuseReason> analysis = new ArrayList<AbuseReason>();
                                for (int j = 0; j < abuseReasonsArr.length; j++) {
                                    analysis.add(abuseReasonsArr[j]);
                                }
                                config.setAlbumList(analysis);
                            }
                        }
                        // coinPrices follows the same array-or-object rule, with entries mapped by
                        // ApiMapper.parsePromotion and the list passed to setSessionList.
                        if (!dataObj.isNull("coinPrices")) {
                            Object coinArrayObj = dataObj.get("coinPrices");
                            Notice[] promotions = null;
                            if (coinArrayObj instanceof JSONArray) {
                                JSONArray promotionArray = (JSONArray) coinArrayObj;
                                if (promotionArray != null && promotionArray.length() > 0) {
                                    promotions = new Notice[promotionArray.length()];
                                    for (int i = 0; i < promotionArray.length(); i++) {
                                        promotions[i] = ApiMapper.parsePromotion(promotionArray.getJSONObject(i));
                                    }
                                }
                            } else {
                                promotions = new Notice[1];
                                Notice promoItem = ApiMapper.parsePromotion((JSONObject) coinArrayObj);
                                promotions[0] = promoItem;
                            }
                            if (promotions != null) {
                                List<Notice> promoList = new ArrayList<Notice>();
                                for (int j = 0; j < promotions.length; j++) {
                                    promoList.add(promotions[j]);
                                }
                                config.setSessionList(promoList);
                            }
                        }
                        // iceServers follows the same array-or-object rule, with entries mapped by
                        // ApiMapper.parseServerCredentials; an empty array leaves setExtraItems
                        // uncalled.
                        if (!dataObj.isNull("iceServers")) {
                            Object iceObj = dataObj.get("iceServers");
                            IceServerInfo[] iceServers = null;
                            if (iceObj instanceof JSONArray) {
                                JSONArray iceArray = (JSONArray) iceObj;
                                if (iceArray != null && iceArray.length() > 0) {
                                    iceServers = new IceServerInfo[iceArray.length()];
                                    for (int i = 0; i < iceArray.length(); i++) {
                                        iceServers[i] = ApiMapper.parseServerCredentials(iceArray.getJSONObject(i));
                                    }
                                }
                            } else {
                                iceServers = new IceServerInfo[1];
                                IceServerInfo iceServer = ApiMapper.parseServerCredentials((JSONObject) iceObj);
                                iceServers[0] = iceServer;
                            }
                            if (iceServers != null) {
                                List<IceServerInfo> iceServerList = new ArrayList<IceServerInfo>();
                                for (int j = 0; j < iceServers.length; j++) {
                                    iceServerList.add(iceServers[j]);
                                }
                                config.setExtraItems(iceServerList);
                            }
                        }
                        // adminUser must be a JSON object when present, since getJSONObject throws
                        // JSONException for any other type; it is mapped by
                        // ApiMapper.parseProfile.
                        if (!dataObj.isNull("adminUser")) {
                            JSONObject uObj = dataObj.getJSONObject("adminUser");
                            config.setProfileInfo(ApiMapper.parseProfile(uObj));
                        }
                        if (!dataObj.isNull("translatorEnabled")) {
                            boolean translatorEnabled = dataObj.getBoolean("translatorEnabled");
                            config.setPremium(translatorEnabled);
                        }
                        if (!dataObj.isNull("storeErrorMessages")) {
                            boolean storeErrorMessages = dataObj.getBoolean("storeErrorMessages");
                            config.setActivated(storeErrorMessages);
                        }
                        if (!dataObj.isNull("reportUncaught")) {
                            boolean reportUncaught = dataObj.getBoolean("reportUncaught");
                            config.setAutoRefresh(reportUncaught);
                        }
                        // broadcastConfig must likewise be a JSON object; it is mapped by
                        // ApiMapper.parseStreamConfig and stored through setChatState.
                        if (!dataObj.isNull("broadcastConfig")) {
                            JSONObject broadcastObj = dataObj.getJSONObject("broadcastConfig");
                            config.setChatState(ApiMapper.parseStreamConfig(broadcastObj));
                        }
                        // diamondConfig is mapped into a LimitSettings. unitPrice is the only
                        // value read with getDouble, so a fractional price is kept; the others go
                        // through getInt, which would turn a value such as 2.5 into 2.
                        if (!dataObj.isNull("diamondConfig")) {
                            JSONObject diamondConfigObj = dataObj.getJSONObject("diamondConfig");
                            LimitSettings limits = new LimitSettings();
                            if (!diamondConfigObj.isNull("minimumPayout")) {
                                int minimumPayout = diamondConfigObj.getInt("minimumPayout");
                                limits.setMediumLimit(minimumPayout);
                            }
                            if (!diamondConfigObj.isNull("conversionPercentage")) {
                                int conversionPercentage = diamondConfigObj.getInt("conversionPercentage");
                                limits.setSmallLimit(conversionPercentage);
                            }
                            if (!diamondConfigObj.isNull("unitCount")) {
                                int unitCount = diamondConfigObj.getInt("unitCount");
                                limits.setLargeLimit(unitCount);
                            }
                            if (!diamondConfigObj.isNull("unitPrice")) {
                                double unitPrice = diamondConfigObj.getDouble("unitPrice");
                                limits.setRatio(unitPrice);
                            }
                            if (!diamondConfigObj.isNull("monthlyVipAmount")) {
                                int monthlyVipAmount = diamondConfigObj.getInt("monthlyVipAmount");
                                limits.setMaxLimit(monthlyVipAmount);
                            }
                            // Attached whether or not any of the five keys were present.
                            config.setLimits(limits);
                        }
                        if (!dataObj.isNull("facebookAppId")) {
                            String facebookAppId = dataObj.getString("facebookAppId");
                            config.setAppKey(facebookAppId);
                        }
                        if (!dataObj.isNull("logSafetyCfg")) {
                            String logSafetyCfg = dataObj.getString("logSafetyCfg");
                            config.setServerUrl(logSafetyCfg);
                        }
                        if (!dataObj.isNull("regSafetyCfg")) {
                            String regSafetyCfg = dataObj.getString("regSafetyCfg");
                            config.setBaseUrl(regSafetyCfg);
                        }
                        if (!dataObj.isNull("captchaSiteKey")) {
                            String captchaSiteKey = dataObj.getString("captchaSiteKey");
                            config.setRecaptchaKey(captchaSiteKey);
                        }
                        if (!dataObj.isNull("safetyApiKey")) {
                            String safetyApiKey = dataObj.getString("safetyApiKey");
                            config.setMapsKey(safetyApiKey);
                        }
                        // Each price integer is first converted by config.formatSetting on the new
                        // settings object, and that result is what the matching setter receives.
                        if (!dataObj.isNull("storeGiftPrice")) {
                            int storeGiftPrice = dataObj.getInt("storeGiftPrice");
                            config.setPageLimit(config.formatSetting(storeGiftPrice));
                        }
                        if (!dataObj.isNull("faceGiftPrice")) {
                            int faceGiftPrice = dataObj.getInt("faceGiftPrice");
                            config.setMaxLimitValue(config.formatSetting(faceGiftPrice));
                        }
                        if (!dataObj.isNull("bamPrice")) {
                            int bamPrice = dataObj.getInt("bamPrice");
                            config.setDefaultPage(config.formatSetting(bamPrice));
                        }
                        if (!dataObj.isNull("bvmPrice")) {
                            int bvmPrice = dataObj.getInt("bvmPrice");
                            config.formatSetting(bvmPrice);
                        }
                        if (!dataObj.isNull("nextMatchPrice")) {
                            int nextMatchPrice = dataObj.getInt("nextMatchPrice");
                            config.setMinLimit(config.formatSetting(nextMatchPrice));
                        }
                        if (!dataObj.isNull("topMsgPrice")) {
                            int topMsgPrice = dataObj.getInt("topMsgPrice");
                            config.setDefaultLimit(config.formatSetting(topMsgPrice));
                        }
                        // crt is stored as mainText and is what gets saved under MEMBER_PHONE_INFO
                        // after the reload.
                        if (!dataObj.isNull("crt")) {
                            String crt = dataObj.getString("crt");
                            config.setMainText(crt);
                        }
                        if (!dataObj.isNull("photoUrl")) {
                            String photoUrl = dataObj.getString("photoUrl");
                            config.setNotifyText(photoUrl);
                        }
                    } else {
                        config = null;
                    }
                    // The state object is set first, and AppState then reads it back from
                    // appState, so both hold the same config, or null.
                    appState.serverConfig = config;
                    AppState.instance.settings = appState.serverConfig;
                    // The config, possibly null, is written asynchronously to the Reservoir cache
                    // under "serverConfigData", and only when ensureInitialized returns true;
                    // CacheSaveNoOp is passed as the completion callback. An exception here is
                    // reported without being rethrown, so the steps below still run.
                    ReservoirCache cache = ReservoirCache.getInstance();
                    AppSettings appSettings = appState.serverConfig;
                    try {
                        if (cache.ensureInitialized()) {
                            Reservoir.putAsync("serverConfigData", appSettings, new CacheSaveNoOp(cache));
                        }
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, false);
                    }
                    // These steps come after the config has been published on LoginFlow and
                    // AppState, so reload is called only once the new value is in place.
                    appState.alreadyLoggedIn = true;
                    activity.reload();

                    // The config is read back from AppState. Its mainText (from "crt") is saved
                    // under "MEMBER_PHONE_INFO" only when it is non-empty and the preferences
                    // exist.
                    AppSettings config2 = AppState.instance.settings;

                    if (config2 != null && !StringUtils.isEmpty(config2.mainText)) {
                        PreferenceStore store = MainActivity.appManager.preferences;
                        String config3 = config2.mainText;
                        SharedPreferences prefs = store.prefs;
                        if (prefs != null) {
                            Util.putStringAndApply(prefs, "MEMBER_PHONE_INFO", config3);
                        }
                    }

                    try {
                        // FacebookInitTask receives this loader and the activity and runs on a new
                        // thread, so onPostExecute returns without waiting for it; a failure to
                        // start that thread is reported, not rethrown.
                        new Thread(new FacebookInitTask(this, activity)).start();
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
                } finally {
                // loading is cleared for both successful and failed responses, and when mapping
                // throws, so the next fetch is not held back by maxAgeMillis.
                this.loading = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the URL for code 14 from the server_config_load string resource plus sha1 and aindata
     * query parameters, filled from ApplicationExt's signatureHash and token; any other code
     * returns null.
     */
    @Override
    public String onPreExecute(MainActivity activity, int requestCode, Object... args) {
        switch (requestCode) {
            case 14:
                return StringUtils.getString(R.string.server_config_load) + "?sha1=" + ApplicationExt.getInstance().signatureHash
                        + "&aindata=" + ApplicationExt.getInstance().token;
            default:
                return null;
        }
    }
}
