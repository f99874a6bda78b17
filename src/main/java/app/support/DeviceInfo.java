package app.support;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.mobile.eris.misc.ApplicationExt;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Identity of the device, sent with logins, sign-ups and every POST: read once, from the
 * application, when the class is first used.
 */
public class DeviceInfo {

    public static DeviceInfo instance = new DeviceInfo(ApplicationExt.getInstance());

    /** Settings.Secure.ANDROID_ID. */
    public String deviceId;
    /** A second id, derived from the build's brand, device, model and manufacturer. */
    public String secondaryId;
    /** False on an emulator. */
    public boolean isRealDevice;
    /** True when Google Play installed the app. */
    public boolean installedFromStore;
    /** Device and app description as JSON, sent as the User-Agent. */
    public String infoJson;

    public DeviceInfo(Context context) {
        secondaryId = UUID.nameUUIDFromBytes((Build.BRAND + Build.DEVICE + Build.MODEL + Build.MANUFACTURER).getBytes()).toString();
        isRealDevice = !(Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.startsWith("sdk"));
        try {
            JSONObject info = new JSONObject();
            info.put("brand", Build.BRAND);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("device", Build.DEVICE);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdk", Build.VERSION.SDK_INT);
            if (context != null) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                installedFromStore = "com.android.vending".equals(
                        context.getPackageManager().getInstallerPackageName(context.getPackageName()));
                info.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            }
            infoJson = info.toString();
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
