/*
 * Decides whether the pinned certificates are out of date and, if so, fetches a replacement from
 * the server as request code 109. needsCertificateRenewal scans the key store and queues the
 * request with this object as listener; onPreExecute supplies the request URL, and onPostExecute
 * stores the returned certificate and rebuilds the trust factory.
 */
package app.network;

import com.mobile.eris.activity.MainActivity;

import app.model.ServerResult;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.DeviceInfo;
import app.support.SessionManager;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.json.JSONException;

public class CertificateChecker implements RequestListener {
    public static CertificateChecker instance = new CertificateChecker();

    public boolean needsCertificateRenewal() {
        try {
            KeyStore keyStore = SslCertificateManager.instance.loadKeyStore();
            Enumeration<String> aliases = keyStore.aliases();
            boolean expired = false;
            // The loop stops at the first X.509 entry still valid after DateUtils.daysFromNow(-1),
            // so the result is true only when every X.509 entry has passed it; a store with no
            // X.509 entries gives false.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.getCertificate(alias).getType().equals("X.509")) {
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    expired = cert.getNotAfter().before(DateUtils.daysFromNow(-1));
                    // a single certificate that is still valid is enough
                    if (!expired)
                        break;
                }
            }
            if (expired) {
                SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 109, true);
            }
            return expired;
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
        return false;
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestCode, ServerResult result) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, JSONException {
        if (requestCode == 109 && result != null && result.success) {
            activity.appManager.preferences.updateCertificate(result.response.getString("data"));
            // Clearing the cached factory makes installTrustManager load a fresh key store instead
            // of reusing the old one.
            SslCertificateManager.instance.trustSocketFactory = null;
            SslCertificateManager.instance.installTrustManager();
        }
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestCode, Object... params) {
        if (requestCode == 109) {
            String baseUrl = AppUtils.getServerBaseUrl();
            return (baseUrl.contains("api.") ? baseUrl.replaceAll("api.", "www.") : baseUrl) + "/fileUpload?action=newcrt&deviceId=" + DeviceInfo.instance.deviceId + "&deviceId2=" + DeviceInfo.instance.secondaryId;
        }
        return null;
    }
}
