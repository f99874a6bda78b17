/*
 * Sends the app's API requests and returns their replies as JSON. fetchJson first checks heap use
 * and, near the limit, shows LowMemoryDialog and returns null; otherwise it moves the query string
 * into a form body for POST calls, adds lang, and reads the reply through openStream. openStream
 * prepares the shared SslCertificateManager socket factory, connects with retries and writes the
 * body, while openConnection sets the method and headers, including encrypted identity headers for
 * POSTs once server settings exist. fetchJson's finally block closes the streams and then restores
 * the default socket factory.
 */
package app.network;

import android.os.Build;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.misc.ApplicationExt;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.config.AppSettings;
import app.model.User;
import app.support.CrashReporter;
import app.support.DesCipher;
import app.support.DeviceInfo;
import app.support.DeviceVerifier;
import app.support.SessionManager;
import app.support.SignatureHelper;
import app.support.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpClient {

    /**
     * Returns null when memory is low, on any failure, or when the reply is empty; useEncodedText
     * selects a POST with a form body, otherwise a GET of the URL as given.
     */
    public JSONObject fetchJson(String fileName, boolean useEncodedText) {
        JSONObject json_result = null;
        InputStream inputStream = null;
        BufferedReader reader = null;

        boolean canRun = true;

        try {
            MainActivity main = SessionManager.getInstance().activity;

            Runtime info = Runtime.getRuntime();
            long freeSize = info.freeMemory();
            long totalSize = info.totalMemory();
            long usedSize = totalSize - freeSize;
            long maxMemory = info.maxMemory();

            // Converts both figures to whole MiB by integer division, e.g. 200,000,000 bytes
            // becomes 190.
            usedSize /= 1048576L;
            maxMemory /= 1048576L;

            // usedSize was measured before this collection runs, so the collection does not lower
            // the figure used in the check below.
            System.gc();

            // With maxMemory 256 MB the limit is 248.32, so a used value of 249 MB refuses the
            // request and 248 lets it run.
            if (main != null && usedSize > maxMemory * 0.97) {
                long availableMemoryMB = maxMemory - usedSize;

                if (!main.isFinishing()) {
                    // The dialog must be built on the UI thread; a finishing activity gets no
                    // dialog, but the request is still refused.
                    main.runOnUiThread(new LowMemoryDialog(this, main, usedSize, maxMemory, availableMemoryMB));
                }
                canRun = false;
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }

        if (!canRun) {
            return null;
        }

        try {

            String data = null;
            int index = fileName.indexOf("?");

            // Only POST calls whose URL has a query are rewritten: the query becomes the body and
            // the URL loses it.
            if (useEncodedText && index != -1) {
                String query = fileName.substring(index + 1);
                String[] strings = query.split("&");

                String newQuery = "";

                for (int i = 0; i < strings.length; ++i) {
                    String item = strings[i];
                    // Pieces without '=' are dropped entirely; a trailing '=' gives an empty value
                    // below.
                    int ampIndex = item.indexOf("=");
                    if (ampIndex != -1) {
                        String name = item.substring(0, ampIndex);
                        String value = ampIndex >= item.length() - 1 ? "" : item.substring(ampIndex + 1);

                        // Each '^' in a value becomes a literal '&' before encoding, so callers
                        // can pass ampersands inside values; e.g. "a^b" is sent as "a%26b".
                        value = URLEncoder.encode(value.replaceAll("\\^", "\\&"), "UTF-8");

                        newQuery = newQuery + name + "=" + value + '&';
                    }
                }

                // Strips the trailing '&'; if no piece had an '=', data stays null.
                data = newQuery.isEmpty() ? null : newQuery.substring(0, newQuery.length() - 1);
                fileName = fileName.substring(0, index);
            }

            // When there is no body, the result starts with the separator, i.e. "&lang=" followed
            // by the language.
            if (data == null || !data.contains("lang=")) {
                String lang = "&lang=" + ApplicationExt.getInstance().language;
                data = data == null ? lang : data + lang;
            }

            URL url = new URL(fileName);
            inputStream = openStream(url, useEncodedText, data);

            if (inputStream != null) {

                // Lines are joined without separators, which JSON parsing tolerates, but line
                // breaks are lost from plain-text replies.
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String jsonString = sb.toString();
                if (!StringUtils.isEmpty(jsonString)) {

                    // nextValue parses only the first value; any non-object result takes the else
                    // branch, which keeps the raw text rather than the parsed value.
                    Object jsonResult = new JSONTokener(jsonString).nextValue();
                    if (jsonResult instanceof JSONObject) {
                        json_result = (JSONObject) jsonResult;
                    } else {
                        // Plain text reply: wrap it under externalData
                        json_result = new JSONObject();
                        json_result.put("externalData", jsonString);
                    }
                }

            }

        } catch (Throwable ex) {
            boolean canLogCrash = true;
            if (fileName.contains("saveerror")) {
                canLogCrash = false;
            }

            if (canLogCrash) {
                CrashReporter.instance.report(ex, true);
            }
        } finally {

            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (reader != null) {
                    reader.close();
                }

                // Runs after every call, undoing the trust manager that openStream installs for an
                // HTTPS POST.
                SslCertificateManager.instance.applyDefaultSocketFactory();

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        return json_result;
    }

    /**
     * Returns the reply stream, or null after three failed reads; a connect error that survives
     * the POST retries, or any GET connect error, leaves the method as an exception.
     */
    public final InputStream openStream(URL _url, boolean isPostMethod, String body) throws IOException, InterruptedException {
        HttpURLConnection conn = null;

        SslCertificateManager inst = SslCertificateManager.instance;
        try {

            // The first call records the platform default factory in the shared instance; later
            // calls keep that value.
            if (inst.sslSocketFactory == null) {
                inst.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            }

            boolean isHttps = _url.getProtocol().trim().toLowerCase().equals("https");

            // HTTPS POSTs go through installTrustManager and HTTPS GETs through
            // applyDefaultSocketFactory; plain HTTP changes nothing here. If setup throws, the
            // default factory is applied instead.
            if (isHttps) {
                if (isPostMethod) {
                    inst.installTrustManager();
                } else {
                    inst.applyDefaultSocketFactory();
                }
            }
        } catch (Exception ex) {
            try {
                inst.applyDefaultSocketFactory();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }

        conn = openConnection(_url, body, isPostMethod);

        if (isPostMethod) {

            try {
                try {
                    // First attempt allows 20 s to connect and 60 s to read.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(60000);
                    conn.connect();

                } catch (Exception ex) {
                    // Retry once with a longer connect timeout
                    conn.setConnectTimeout(30000);
                    conn.connect();
                }

            } catch (Throwable exc) {
                // Shows a toast, flags certificate renewal on a handshake failure, and for
                // SSL-related errors builds a fresh connection, then tries once more after 50 ms.
                // If that also throws, the catch below tries connect a last time and any error
                // from it leaves the method.
                try {
                    String msg = exc.getMessage();

                    BaseActivity main = ActivityStack.instance.getCurrentActivity();
                    if (main != null) {
                        main.showToast("Error connecting to server. Please try again later");
                    }

                    if(exc instanceof SSLHandshakeException)
                    {
                        CertificateChecker.instance.needsCertificateRenewal();
                    }

                    // The message test also catches SSL failures wrapped in other exception types,
                    // matching "ssl" in any letter case.
                    if (exc instanceof SSLException || (msg != null && msg.toLowerCase().contains("ssl"))) {
                        // Set up the connection again
                        conn = openConnection(_url, body, isPostMethod);
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(60000);

                        boolean canLogCrash = true;
                        if (_url.toString().contains("saveerror")) {
                            canLogCrash = false;
                        }
                        if (canLogCrash) {
                            CrashReporter.instance.report(exc, true);
                        }
                    }

                    Thread.sleep(50);
                    conn.connect();
                } catch (Throwable ex) {
                    Thread.sleep(50);
                    conn.connect();
                }
            }

            // Write the body if present
            if (body != null) {
                // The body is encoded as UTF-8, matching the charset in the Content-Type header
                // set by openConnection.
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(dos, "UTF-8"));
                bw.write(body);
                bw.close();
                dos.flush();
                dos.close();
            }
        } else {
            conn.connect();
        }

        InputStream inputStream = null;
        int fetchTurns = 3;
        // getInputStream is tried up to three times, 50 ms apart; HttpURLConnection throws here
        // for HTTP error statuses, so such replies also end in null.
        while (fetchTurns > 0) {
            try {
                inputStream = conn.getInputStream();
                if (inputStream == null) {
                    Thread.sleep(50);
                    fetchTurns--;
                } else {
                    break;
                }

            } catch (Exception ex) {
                Thread.sleep(50);
                fetchTurns--;
            }
        }

        // Only a failed fetch disconnects here; on success the caller owns the stream and closes
        // it.
        if (inputStream == null) {
            conn.disconnect();
        }
        return inputStream;
    }

    /**
     * Builds but does not connect the request: hasBody picks a POST with session cookie, device
     * headers and form content type, or a plain GET that follows redirects.
     */
    public final HttpURLConnection openConnection(URL _url, String body, boolean hasBody) throws IOException {
        HttpURLConnection con;
        con = (HttpURLConnection) _url.openConnection();

        if (hasBody) {
            con.setRequestMethod("POST");

            con.setRequestProperty("Cookie", "JSESSIONID=" + AppState.instance.label);

            con.setRequestProperty("User-Agent", DeviceInfo.instance.infoJson);
            con.setRequestProperty("deviceId", DeviceInfo.instance.deviceId);
            con.setRequestProperty("ipAddress", ApplicationExt.getInstance().ipAddress);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            con.setRequestProperty("Accept-Charset", "UTF-8");

            // Identity headers are added only once the server config is set. Any failure is reported and
            // the request goes out with the headers set so far.
            if (AppState.instance.settings != null) {
                try {

                    String hCode = null;
                    String verifyOf = null;

                    // The value encrypted into hCode depends on the path: the login user name, the
                    // signup or social-login email, or the cached user's id. A login body without
                    // userName encrypts "1".
                    if (_url.getPath().contains("/dologin")) {
                        String email = getQueryParam(body, "userName=");
                        hCode = DesCipher.encrypt(email == null ? String.valueOf(1L) : email, AppSettings.tag);

                        // verifyOf is set only for login, and for signup or social login when an
                        // email is found, so only those requests add the asic, dbch and buco
                        // headers.
                        verifyOf = hCode;
                    } else if (_url.getPath().contains("/createaccount") ||
                            _url.getPath().contains("/dosocialmedialogin")) {

                        String email = getQueryParam(body, "email=");
                        if (email != null) {
                            hCode = DesCipher.encrypt(email, AppSettings.tag);
                            verifyOf = hCode;

                            if (!StringUtils.isEmpty(email)) {

                                try {
                                    // URL-decode the address
                                    email = URLDecoder.decode(email, "UTF-8");
                                } catch (Exception ex) {
                                    //Skip
                                }
                                long sum = 0l;
                                for (int t = 0; t < email.length(); ++t)//Note: its byte
                                {
                                    char asciiCode = email.charAt(t);
                                    sum += (byte) asciiCode; //Note: its byte
                                }
                            }
                        }
                    } else {
                        // For every other path hCode is the encrypted cached user id, or stays
                        // null when no user is cached or the id is null.
                        User user = AppState.instance.cache;
                        if (user != null && user.userId != null) {
                            String userId = String.valueOf(user.userId);
                            hCode = DesCipher.encrypt(userId, AppSettings.tag);
                            verifyOf = null;
                        }
                    }

                    // The same hCode is reused in the surl header below.
                    con.setRequestProperty("hCode", hCode);

                    DeviceVerifier.VerifyResult tokens = DeviceVerifier.instance.tokens;
                    if (tokens != null) {
                        if (tokens.payload != null) {
                            con.setRequestProperty("verifyDeviceResult", tokens.payload);
                        }
                        if (tokens.recaptchaToken != null) {
                            con.setRequestProperty("captchaToken", tokens.recaptchaToken);
                        }
                    }

                    if (verifyOf != null) {
                        String hash = SignatureHelper.instance.signedToken(verifyOf);
                        if (hash != null) {
                            con.setRequestProperty("asic", hash);
                        }

                        String hashDbch = SignatureHelper.instance.buildAppInfo();
                        if (hashDbch != null) {
                            con.setRequestProperty("dbch", hashDbch);
                        }

                        // buco is the device id and seven Build fields joined by commas, e.g.
                        // "id,brand,device,fingerprint,hardware,model,manufacturer,product", then
                        // encrypted; a failure here is reported without stopping the later
                        // headers.
                        String buco = null;
                        String separator = ",";
                        try {
                            StringBuilder builder = new StringBuilder();
                            builder.append(DeviceInfo.instance.deviceId).append(separator);
                            builder.append(Build.BRAND).append(separator);
                            builder.append(Build.DEVICE).append(separator);
                            builder.append(Build.FINGERPRINT).append(separator);
                            builder.append(Build.HARDWARE).append(separator);
                            builder.append(Build.MODEL).append(separator);
                            builder.append(Build.MANUFACTURER).append(separator);
                            builder.append(Build.PRODUCT);

                            buco = DesCipher.encrypt(builder.toString(), AppSettings.tag);
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, false);
                        }

                        if (buco != null) {
                            con.setRequestProperty("buco", buco);
                        }

                    }


                    // surl is the last path segment, "***" and hCode, encrypted with a key that
                    // extends AppSettings.tag; e.g. path "/api/profile" with a null hCode gives
                    // "profile***null".
                    if (_url.getPath() != null) {
                        String path = _url.getPath();
                        String pageToFind = "/";
                        int startIndex = path.lastIndexOf(pageToFind);
                        if (startIndex != -1) {
                            path = path.substring(startIndex + 1);
                            int endIndex = path.indexOf("?");

                            final String surl = (endIndex != -1) ? path.substring(0, endIndex) : path;
                            final String separator2 = surl + "***" + hCode;
                            con.setRequestProperty("surl", DesCipher.encrypt(separator2, "<SURL_KEY_PREFIX>" + AppSettings.tag));
                        }
                    }
                } catch (Exception ex) {
                    CrashReporter.instance.report(ex, true);
                }
            }

            // Lets openStream write the form body to this connection.
            con.setDoOutput(true);
        } else {
            con.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            con.setRequestProperty("Accept", "*/*");
            con.setAllowUserInteraction(false);
            con.setInstanceFollowRedirects(true);
            con.setRequestMethod("GET");
        }

        con.setUseCaches(true);

        return con;
    }

    /**
     * Returns the text after the first match of keyNameToFind up to the next '&' or the end, still
     * URL-encoded; e.g. "a=1&email=x%40y&b=2" with "email=" gives "x%40y". Null when data is null
     * or lacks the key. Matching is by substring, so the key also matches inside a longer name.
     */
    public final String getQueryParam(String data, String keyNameToFind) {
        String result_value = null;
        if (data != null && data.contains(keyNameToFind))// Query value
        {
            int indexOfEmail = data.indexOf(keyNameToFind);
            int startIndex = indexOfEmail + keyNameToFind.length();
            int endIndex = data.indexOf("&", startIndex);
            if (endIndex == -1) {
                endIndex = data.length();
            }
            result_value = data.substring(startIndex, endIndex);
        }
        return result_value;
    }

}
