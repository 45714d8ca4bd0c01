package com.daltario.datausage.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * This class makes sure that NetMonitorService stays alive.
 * <p>
 * It periodically gets the service started again, in case it was killed by
 * Android or the platform.
 */
public class NetMonitorServiceLifeChecker extends BroadcastReceiver {
	private static final String TAG = "3gw.ServiceLifeCheckr";

	/**
	 * 15 minutes, which is 900000 ms.
	 */
	private static long CHECK_INTERVAL_MS = 15 * DateUtils.MINUTE_IN_MILLIS;

	/**
	 * When alarm triggers, wake the CPU for how long, in order to let time to
	 * complete.
	 */
	private static final long ALARM_WAKE_UP_TIME = 5000; // 5 sec

	/**
	 * Start fairly regularly checking the monitor service is alive (and if not:
	 * restart it).
	 */
	public static void start(Context context) {

		long firstTimeToRefresh = System.currentTimeMillis()
				+ CHECK_INTERVAL_MS;

		// create the repeating alarm that will check the service status
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// An RTC alarm does not wake the device; it fires once the device is next awake. The first
		// check comes one interval after start.
		alarmMgr.setRepeating(AlarmManager.RTC, firstTimeToRefresh,
				CHECK_INTERVAL_MS, getAlarmIntent(context));

		Log.i(TAG, String.format(
				"Start checking every %d sec that 3GW service is alive.",
				CHECK_INTERVAL_MS / 1000));
	}

	/**
	 * Stop checking the service status.
	 */
	public static void stop(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// cancel matches only a PendingIntent built the same way as in start, so both go through
		// getAlarmIntent.
		alarmMgr.cancel(getAlarmIntent(context));

		Log.i(TAG, "Stop checking that 3GW service is alive.");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "Check 3GW service is alive, and start it if not");
		}

		Intent startMonitorServiceIntent = new Intent(context,
				NetMonitorService.class).putExtra(
				"checkConnectivity", true);

		// keep the CPU awake long enough to start the service
		PowerManager powerMgr = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may stay off.
		WakeLock wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				TAG);
		// The timed acquire releases itself after 5 s, so there is no explicit release.
		wakeLock.acquire(ALARM_WAKE_UP_TIME);

		try {

			ComponentName cn = context.startService(startMonitorServiceIntent);
			// null means the service component could not be found.
			if (cn == null) {
				Log.e(TAG, "Unable to start NetMonitorService");
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to start NetMonitorService");
		}
	}

	private static PendingIntent getAlarmIntent(Context context) {
		// start and stop must build an identical intent (same action, request code 0) for cancel
		// to match the alarm.
		Intent intentToFire = new Intent(
				"com.daltario.datausage.ACTION_CHECK_SERVICE_ALIVE");
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
				intentToFire, 0);
		return alarmIntent;
	}
}
