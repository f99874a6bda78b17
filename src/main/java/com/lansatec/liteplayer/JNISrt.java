/*
 * Java bridge to the native srt and srtplayer libraries, which the static initializer loads before
 * any native method can run. Each instance has a current socketId and a list of socket ids guarded
 * by lock; close shuts those ids through srtClose. A static registry, openInstances, lets
 * removeClosed close instances in bulk and lets reset restart the native library.
 */
package com.lansatec.liteplayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JNISrt {

	/**
	 * -1 means no open socket, and isNotOpen checks for exactly that value.
	 */
	public long socketId = -1;
	public List<Long> socketIds = new ArrayList<Long>();
	public Object lock = new Object();
	public boolean pinned;
	
	public static List<JNISrt> openInstances;

	
	public static native int srtStartup();

	public static native int srtCleanup();

	// Closes the registered instances and drops those that closed; with pinned set, only pinned instances are touched
	public final void removeClosed(boolean pinned) {
		try {
			if (openInstances.size() > 0) {
				Iterator<JNISrt> i = openInstances.iterator();
				while (i.hasNext()) {
					JNISrt client = i.next();
					if (!pinned || client.pinned) {
						if (client.close(false)) {
							i.remove();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Exceptions are printed and swallowed. When closeOnly is true, a positive srtStartup result
	 * triggers cleanup and a new startup before instances close; when it is false, instances close
	 * first and srtCleanup runs afterwards.
	 */
	public void reset(boolean closeOnly) {
		try {
			if (closeOnly) {
				if (srtStartup() > 0) {
					srtCleanup();
					srtCleanup();
					srtCleanup();
					if (srtStartup() > 0) {
						srtCleanup();
						srtCleanup();
						srtCleanup();
						srtStartup();
					}
				}
				removeClosed(false);
			} else {
				removeClosed(false);
				srtCleanup();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public native long srtOpen(String address, int i);

	public final native int srtConnect(long sockId);

	public native int srtClose(long sockId);

	public native int srtGetSockState(long sockId);

	public final boolean isNotOpen() {
		return socketId == -1;
	}

	/**
	 * Sets socketId to -1 first, so isNotOpen is true even when some ids fail to close. Only ids
	 * whose srtClose returns 0 leave the list, and true means none remain. killed also unregisters
	 * the instance; removeClosed passes false and removes through its own iterator instead.
	 */
	public boolean close(boolean killed) {
		int ret = -1;
		synchronized (lock) {
			socketId = -1;
			if (socketIds.size() > 0) {
				Iterator<Long> i = socketIds.iterator();
				while (i.hasNext()) {
					Long sockId = i.next();
					ret = srtClose(sockId);
					if (ret == 0) {
						i.remove();
					}
				}
			}
			if (socketIds.size() == 0) {
				if (killed) {
					synchronized (openInstances) {
						openInstances.remove(this);
					}
				}
				return true;
			}
		}
		return false;
	}

	public native byte[] srtRecv(long sockId);

	public native int srtSend(long sockId, byte[] buf);

	public final native long getSendBufInBytes(long socketId);
	
	static {
		System.loadLibrary("srt");
		System.loadLibrary("srtplayer");
		openInstances = new ArrayList<JNISrt>();
	}

}
