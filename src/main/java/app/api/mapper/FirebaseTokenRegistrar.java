/*
 * Registers the device's Firebase messaging token with the server once per user. registerToken
 * does nothing when the per-user flag from getTokenKey is already "true" or Google Play services
 * are unavailable; otherwise it fetches the token and hands it to saveToken, which sends request
 * code 112. On success onPostExecute stores the flag and records which key it used under
 * FIREBASE_TOKEN_OBTAINED_ACTIVE, so a later saveToken with kill can remove that flag.
 */
package app.api.mapper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.erra.dating.app.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobile.eris.activity.MainActivity;

import app.model.ServerResult;
import app.support.CrashReporter;
import app.support.PreferenceStore;
import app.support.SessionManager;
import app.support.StringUtils;
import app.network.RequestListener;
import app.util.Util;

public class FirebaseTokenRegistrar implements RequestListener {
    /**
     * Set when request 112 is sent and cleared in onPostExecute for 112, so this instance has at
     * most one registration request outstanding.
     */
    public boolean requesting = false;

    public static FirebaseTokenRegistrar instance = new FirebaseTokenRegistrar();

    public void registerToken(final MainActivity activity) {
        try {
            String obtained = MainActivity.appManager.preferences.get(this.getTokenKey());
            if (!"true".equals(obtained)) {
                GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
                // A result of 0 is the success code of isGooglePlayServicesAvailable.
                boolean googlePlayAvailable = gaa.isGooglePlayServicesAvailable(activity) == 0 ? true : false;
                if (googlePlayAvailable) {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> taskToken) {
                            try {
                                // A failed or empty token ends the attempt quietly; the flag stays
                                // unset, so a later registerToken tries again.
                                if (!taskToken.isSuccessful()) return;

                                String firebaseToken = taskToken.getResult();
                                if(!StringUtils.isEmpty(firebaseToken)){
                                    FirebaseTokenRegistrar.this.saveToken(firebaseToken, false, activity.getApplicationContext());
                                }
                            } catch (Exception e) {
                                CrashReporter.instance.report(e, true);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Appends the current user's id to a fixed prefix, giving each user a separate flag in the
     * preference store.
     */
    public final String getTokenKey() {
        StringBuilder stringBuilder = Util.builderOfTwoStrings("FIREBASE_TOKEN_OBTAINED", "_");
        stringBuilder.append(AppState.instance.cache.userId);
        return stringBuilder.toString();
    }

    public void saveToken(String token, boolean kill, Context context) {
        try {
            // kill removes the flag saved under the last recorded key, so the next registerToken
            // for that user fetches and sends the token again.
            if (kill) {
                String last = null;
                PreferenceStore pstore = new PreferenceStore(context);
                SharedPreferences prefs = pstore.prefs;
                if (prefs != null) {
                    last = prefs.getString("FIREBASE_TOKEN_OBTAINED_ACTIVE", null);
                }
                if (!StringUtils.isEmpty(last)) {
                    pstore.remove(last);
                }
            }

            // No request is sent while AppState has no cached user, or while one is already in
            // flight.
            if (AppState.instance.cache != null) {
                if (!this.requesting) {
                    this.requesting = true;
                    SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 112, false, token);
                }
            }
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestCode, ServerResult serverResponse) {
        switch (requestCode) {
            case 112:
                if (serverResponse != null && serverResponse.success) {
                    String name = this.getTokenKey();
                    PreferenceStore p = activity.appManager.preferences;
                    p.save(name, "true");
                    SharedPreferences prefs = p.prefs;
                    if (prefs != null) {
                        SharedPreferences.Editor se = prefs.edit();
                        // Storing the key name lets saveToken find and remove this flag later even
                        // after the user id has changed.
                        se.putString("FIREBASE_TOKEN_OBTAINED_ACTIVE", name);
                        se.commit();
                    }
                }
                // requesting is cleared on failure too, so the next saveToken can send again.
                this.requesting = false;
                break;
        }
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestCode, Object... args) {
        switch (requestCode) {
            case 112:
                StringBuilder builder = new StringBuilder();
                Util.appendFormattedAndString(R.string.server_save_firebasetoken, new Object[0], builder, "?token=");
                // args[0] is the token that saveToken passed to executeTask.
                builder.append(args[0]);
                String url = builder.toString();
                return url;
        }
        return null;
    }
}
