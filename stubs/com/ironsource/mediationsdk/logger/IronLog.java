// Stand-in for com.ironsource.mediationsdk.logger.IronLog of the IronSource mediation SDK, which no
// registry reachable for this build serves.
package com.ironsource.mediationsdk.logger;

import android.util.Log;

/**
 * Writes IronSource log lines to the Android log.
 */
public class IronLog {

    public void verbose(String message) {
        Log.v("IronSource", message);
    }
}
