/*
 * Looks up the TrafficStats per-uid byte methods and the UNSUPPORTED constant by reflection once,
 * when the class loads, and exposes them as a per-app usage source without per-interface detail.
 * Availability is fixed in the constructor. When stats are unavailable, getTrafficNumbersForApp
 * returns null; otherwise it returns a two-element {rx, tx} array in which the platform's
 * unsupported value becomes -1.
 */
package com.daltario.datausage.net;

import android.content.Context;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.error.G3WatchdogException;

import java.lang.reflect.Method;

/**
 * Reflexive TrafficStats API wrapper
 */
public class TrafficStatsApi implements UsageByAppStatsSource {
	private static final String TAG = "3gw.TrafficStatsApi";

	public static String ID="TrafficStatsApi";
	private boolean areStatsAvailable;

	/**
	 * Filled from TrafficStats.UNSUPPORTED, or -1 if the reflective lookup fails.
	 */
	private static int UNSUPPORTED;
	private static Method methodGetUidTxBytes;
	private static Method methodGetUidRxBytes;

	static {
		try {
			Class<?> trafficStatsClass = Class.forName("android.net.TrafficStats");
			methodGetUidRxBytes = trafficStatsClass.getMethod("getUidRxBytes", Integer.TYPE);
			methodGetUidTxBytes = trafficStatsClass.getMethod("getUidTxBytes", Integer.TYPE);
			UNSUPPORTED = trafficStatsClass.getField("UNSUPPORTED").getInt(null);
		}
		catch (Exception e) {
			// Any lookup failure leaves both methods null, which makes every instance report stats
			// as unavailable.
			methodGetUidTxBytes = methodGetUidRxBytes = null;
			UNSUPPORTED = -1;
		}
	}

	public TrafficStatsApi(Context context) {
		// Reported unavailable when either Constants flag ON_PRE_FROYO or ON_NOUGAT_OR_NEWER is
		// set, even if reflection found both methods.
		if (Constants.ON_PRE_FROYO)
			areStatsAvailable = false;
		else if (Constants.ON_NOUGAT_OR_NEWER)
			areStatsAvailable = false;
		else
			areStatsAvailable = (methodGetUidRxBytes != null && methodGetUidTxBytes != null);
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Android TrafficStats API methods %s", areStatsAvailable ?
					"available" : "not available"));
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isAvailable() {
		return areStatsAvailable;
	}

	@Override
	public boolean hasDetailedStats() {
		return false;
	}

	/**
	 * Nothing to reload: each query invokes the TrafficStats methods directly.
	 */
	@Override
	public boolean refresh() {
		return true;
	}

	@Override
	public long[] getTrafficNumbersForApp(int appUid) {
		long[] byteNumbers;
		if (!areStatsAvailable)
			byteNumbers = null;
		else {
			long rawByteNumbers[] = new long[]{getUidRxBytes(appUid), getUidTxBytes(appUid)};
			// translate sentineled values
			byteNumbers = new long[2];
			// Each direction is mapped separately, so one value can be -1 while the other holds a
			// count.
			byteNumbers[0] = rawByteNumbers[0] == UNSUPPORTED ? -1 : rawByteNumbers[0];
			byteNumbers[1] = rawByteNumbers[1] == UNSUPPORTED ? -1 : rawByteNumbers[1];
			return byteNumbers;
		}
		return byteNumbers;
	}

	@Override
	public long[] getDetailedTrafficNumbersForApp(String ifaceName, int appUid) {
		return null;
	}

	/**
	 * Unboxes the reflective result; any invocation error, including a null result failing to
	 * unbox, is rethrown as G3WatchdogException naming the uid.
	 */
	private long getUidRxBytes(int appUid) {
		try {
			return (Long) methodGetUidRxBytes.invoke(null, Integer.valueOf(appUid));
		}
		catch (Exception e) {
			throw new G3WatchdogException(e, TAG, "Can't invoke getUidRxBytes with arg appUid=%d", appUid);
		}
	}

	private long getUidTxBytes(int appUid) {
		try {
			return (Long) methodGetUidTxBytes.invoke(null, Integer.valueOf(appUid));
		}
		catch (Exception e) {
			throw new G3WatchdogException(e, TAG, "Can't invoke getUidTxBytes with arg appUid=%d", appUid);
		}
	}
}
