/*
 * Builds two strings that describe the installed package, each encrypted with DesCipher under
 * AppSettings.tag. signedToken digests a signing certificate and joins the hex digest with a user
 * id. buildAppInfo reports whether the build is debug-signed or debuggable, plus the installer
 * package and version code. Both read the package through SessionManager's activity, so that
 * activity must be set. Failures are reported to CrashReporter and produce null.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.config.AppSettings;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class SignatureHelper {

    public static SignatureHelper instance = new SignatureHelper();

    /**
     * Holds the last result of signedToken; it is set to null whenever no signature produces a
     * token.
     */
    public String cachedHash = null;

    /**
     * Tries the package signatures in order: digest the certificate bytes, hex-encode the digest,
     * append "***" and the user id, then encrypt. It stops at the first signature that succeeds
     * and returns the encrypted text, or null.
     */
    public String signedToken(String userId) {
        try {

            Context context = SessionManager.getInstance().activity.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null) {
                // digest algorithm name, assembled in reverse
                String[] parts = {"1", "A", "H", "S"};
                String algorithm = "";
                for (int i = parts.length - 1; i >= 0; i--) {
                    algorithm += parts[i];
                }
                for (Signature signature : packageInfo.signatures) {
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                        messageDigest.update(signature.toByteArray());
                        byte[] raw = messageDigest.digest();
                        String digits = "";
                        // Reversed into the 16-character lookup table. Each digest byte is split
                        // into its high nibble (value >>> 4) and low nibble (value & 0x0F), and
                        // each nibble indexes the table, so n digest bytes give 2n characters.
                        String reversedDigits = "FEDCBA9876543210";
                        for (int i = reversedDigits.length() - 1; i >= 0; i--) {
                            digits += reversedDigits.charAt(i);
                        }
                        char[] hexChars = digits.toCharArray();
                        char[] hex = new char[raw.length * 2];
                        for (int i = 0; i < raw.length; i++) {
                            int value = raw[i] & 0xFF;
                            hex[i * 2] = hexChars[value >>> 4];
                            hex[i * 2 + 1] = hexChars[value & 0x0F];
                        }
                        cachedHash = new String(hex);
                        // Two characters per digest byte make this hold for any digest of three or
                        // more bytes. e.g. with user id "42" the encrypted input is the hex text
                        // followed by "***42".
                        if (cachedHash != null && cachedHash.length() > 5) {
                            cachedHash =DesCipher.encrypt(cachedHash + "***" + userId, AppSettings.tag);
                            break;
                        }
                        // Reached only if the length check fails; clearing it keeps the
                        // unencrypted hex out of the result. An exception inside the try moves
                        // straight on to the next signature.
                        cachedHash = null;
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            cachedHash = null;
            CrashReporter.instance.report(e, false);
        }
        return cachedHash;
    }

    /**
     * Returns the encrypted text "prefix***debug,installer,versionCode"; e.g. prefix P, not debug,
     * no installer and version 57 give "P***false,null,57", since string concatenation writes a
     * null installer as "null".
     */
    public String buildAppInfo() {
        String result = null;
        try {
            Activity activity = SessionManager.getInstance().activity;
            String prefix = LoginConstants.instance.appInfoPrefix;
            boolean expected = false;
            try {
                PackageInfo pInfo2 = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] sigs = pInfo2.signatures;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Subject name of the Android SDK's default debug signing certificate; a match on
                // any signature sets expected and ends the loop.
                X500Principal p = new X500Principal("CN=Android Debug,O=Android,C=US");
                expected = false;
                for (int i = 0; i < sigs.length; i++) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(sigs[i].toByteArray());
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                    expected = cert.getSubjectX500Principal().equals(p);

                    if (expected) break;
                }
            } catch (Exception e) {
                // A failure while reading certificates is reported, and the debug flag then
                // depends only on FLAG_DEBUGGABLE.
                CrashReporter.instance.report(e, false);
            }
            // True when the package is debug-signed or its manifest marks it debuggable.
            boolean debug = expected || (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
            String versionCode = String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
            result = prefix + "***" + String.valueOf(debug) + "," + installer + "," + versionCode;
            result =DesCipher.encrypt(result, AppSettings.tag);
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
        return result;
    }

}
