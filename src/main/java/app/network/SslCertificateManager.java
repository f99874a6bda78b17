/*
 * Builds the trust setup for HTTPS: a key store of PEM certificates from a bundled raw resource
 * plus one certificate kept in preferences, turned into a TLS socket factory and installed as the
 * default for HttpsURLConnection. sslSocketFactory keeps the platform's default factory so
 * applyDefaultSocketFactory can put it back; trustSocketFactory caches the custom factory and is
 * rebuilt only after it is set to null.
 */
package app.network;

import com.erra.dating.app.R;

import app.config.AppSettings;
import app.support.CrashReporter;
import app.support.DesCipher;
import app.support.SessionManager;
import app.support.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslCertificateManager {
    public static SslCertificateManager instance = new SslCertificateManager();

    public SSLSocketFactory sslSocketFactory = null;
    public SSLSocketFactory trustSocketFactory = null;

    /**
     * Decrypts the stored certificate with DesCipher and AppSettings.tag and appends it only if it
     * contains a PEM begin marker and is not already in certStr, so the same certificate is not
     * added twice; on any error the input is returned unchanged.
     */
    public final String appendStoredCertificate(String certStr) {
        try {
            String certificate = SessionManager.getInstance().activity.appManager.preferences.getCertificate();
            if (!StringUtils.isEmpty(certificate)) {
                certificate = DesCipher.decrypt(certificate, AppSettings.tag);
                if (certificate.contains("-----BEGIN CERTIFICATE-----"))
                    if (!certStr.contains(certificate))
                        certStr += certificate;
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
        return certStr;
    }

    public KeyStore loadKeyStore() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = SessionManager.getInstance().activity.getApplicationContext().getResources().openRawResource(R.raw.eris_certificate);

            BufferedReader inReader = new BufferedReader(new InputStreamReader(caInput));
            String line;
            StringBuilder certStr = new StringBuilder();
            try {
                while ((line = inReader.readLine()) != null) {
                    certStr.append(line).append('\n');
                }
            } finally {
                inReader.close();
            }

            certStr = new StringBuilder(appendStoredCertificate(certStr.toString()));

            // Splitting on the begin marker leaves the text before the first certificate at index
            // 0, which the loop skips; each later piece gets the marker back and is parsed, so
            // text with two certificates yields entries av-ca1 and av-ca2.
            String[] subs = certStr.toString().split("-----BEGIN CERTIFICATE-----");
            String sub;
            String certificateString;

            Certificate ca;
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store of the platform's default type.
            keyStore.load(null, null);

            for (int i = 1; i < subs.length; i++) {
                sub = subs[i];
                if (!StringUtils.isEmpty(sub)) {
                    certificateString = "-----BEGIN CERTIFICATE-----" + sub;
                    // convert the certificate string to bytes

                    InputStream certificateInput = new ByteArrayInputStream(certificateString.getBytes());
                    try {
                        ca = cf.generateCertificate(certificateInput);

                    } finally {
                        certificateInput.close();
                    }
                    keyStore.setCertificateEntry("av-ca" + i, ca);
                }
            }
            return keyStore;
        } catch (Exception e) {
            // Any failure, including a malformed certificate, returns null.
            CrashReporter.instance.reportError(e);
        }
        return null;
    }

    public void applyDefaultSocketFactory() {
        try {
            if (sslSocketFactory == null)
                sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    public void installTrustManager() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        // The platform default is captured before it is replaced below, so
        // applyDefaultSocketFactory can restore it later.
        if (sslSocketFactory == null)
            sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

        if (trustSocketFactory == null) {
// Create a KeyStore containing our trusted CAs
            KeyStore keyStore = loadKeyStore();
// Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // If loadKeyStore returned null, init falls back to the platform's default trust
            // material.
            tmf.init(keyStore);
// Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // No client key managers and the default random source; trust comes only from this
            // factory's managers.
            context.init(null, tmf.getTrustManagers(), null);
            trustSocketFactory = context.getSocketFactory();
        }

        // Tell the URLConnection to use a SocketFactory from our SSLContext
        HttpsURLConnection.setDefaultSSLSocketFactory(trustSocketFactory);
    }

}
