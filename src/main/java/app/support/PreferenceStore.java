/*
 * Wraps the default SharedPreferences with string get, put and remove helpers that do nothing
 * while no preferences object could be obtained. The no-argument constructor takes its context
 * from SessionManager's main activity, so it yields an empty store if created before that activity
 * is set.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mobile.eris.activity.MainActivity;

import app.util.Util;

public class PreferenceStore {
    public SharedPreferences prefs = null;

    public PreferenceStore() {
        try {
            MainActivity activity = SessionManager.getInstance().activity;
            if (activity != null) {
                this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            }
        } catch (Exception e) {
            // Failures are reported as non-fatal and leave prefs null, turning every later call
            // into a no-op.
            CrashReporter.instance.report(e, false);
        }
    }

    public PreferenceStore(Context context) {
        if (context != null) {
            try {
                this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
            }
        }
    }

    /**
     * Returns null both for a missing key and when prefs is null.
     */
    public String get(String str) {
        if (this.prefs != null) {
            return this.prefs.getString(str, null);
        }
        return null;
    }

    /**
     * putCommit and remove write with commit(), which blocks until the write finishes; save
     * instead delegates to Util.putStringAndApply.
     */
    public void putCommit(String str, String str2) {
        if (this.prefs != null) {
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString(str, str2);
            edit.commit();
        }
    }

    public void save(String str, String str2) {
        if (this.prefs != null) {
            Util.putStringAndApply(this.prefs, str, str2);
        }
    }

    /** The server certificate (DES-encrypted PEM), kept under MEMBER_PHONE_INFO. */
    public String getCertificate() {
        return get("MEMBER_PHONE_INFO");
    }

    public void updateCertificate(String certificate) {
        save("MEMBER_PHONE_INFO", certificate);
    }

    public void remove(String str) {
        if (this.prefs != null) {
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.remove(str);
            edit.commit();
        }
    }
}
