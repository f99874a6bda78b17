/*
 * Keeps one wake lock reference in a shared static instance.
 */
package app.api.mapper;

import android.os.PowerManager;

public class WakeLockHolder {
    public static WakeLockHolder instance = new WakeLockHolder();
    public PowerManager.WakeLock wakeLock;
}
