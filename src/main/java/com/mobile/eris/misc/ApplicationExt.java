package com.mobile.eris.misc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import app.support.CrashReporter;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * The application. It keeps the process-wide values that requests send: the language, the
 * installation token, the signing certificate hash and the device address.
 */
public class ApplicationExt extends Application {
    private static ApplicationExt instance;

    /** Language code sent as lang; replaced by the stored DEFAULT_LANGUAGE once a user is loaded. */
    public String language = Locale.getDefault().getLanguage();
    /** Upper-case hex SHA-1 of the signing certificate, filled by computeSignatureHash. */
    public String signatureHash;
    /** Installation token sent as aindata: created once per installation and kept in preferences. */
    public String token;
    /** Application label, used in the clone warning and in media file and folder names. */
    public String appName;
    /** Root for recorded media: the external cache dir, or the internal one when there is none. */
    public File cacheDir;
    /** First non-loopback IPv4 address of the device, sent as the ipAddress header. */
    public String ipAddress;

    public static ApplicationExt getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            appName = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
            cacheDir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            token = loadInstallationToken(this);
            ipAddress = findIpAddress();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * The token is a random id stored under INSTALLATION_TOKEN on the first start, so every
     * request of one installation sends the same value.
     */
    public static String loadInstallationToken(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = preferences.getString("INSTALLATION_TOKEN", null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("INSTALLATION_TOKEN", value).apply();
        }
        return value;
    }

    /**
     * Hashes the first signing certificate of the package with SHA-1. On failure the hash is
     * reported and the previous value stays.
     */
    public void computeSignatureHash(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                Signature signature = packageInfo.signatures[0];
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format(Locale.US, "%02X", b & 0xFF));
                }
                signatureHash = hex.toString();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    /**
     * Fills the values a request without a session sends (sha1 and aindata) before its url is
     * built.
     */
    public void prepareRequest(Context context) {
        computeSignatureHash(context);
        if (token == null) {
            token = loadInstallationToken(context);
        }
    }

    /** Returns null when no interface has an IPv4 address other than loopback. */
    public static String findIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
        return null;
    }
}
