// Stand-in for com.ironsource.sdk.utils.Logger of the IronSource SDK, which no registry reachable
// for this build serves.
package com.ironsource.sdk.utils;

import android.util.Log;

/**
 * Writes to the Android log under the given tag.
 */
public class Logger {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
