/*
 * Turns the device's cumulative traffic counters into daily log rows and moves ended billing
 * periods into the archive. logUsage keeps the last mobile and WiFi readings in shared
 * preferences, adds the difference to today's UsageLog, then checks both default counters. When a
 * period has ended, archiveEndedPeriod stores an ArchivedUsageCounter, moves the counter to its
 * next period, and resets that network's alert keys and stored plan dates.
 */
package com.valberia.domainservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.valberia.entities.ArchivedUsageCounter;
import com.valberia.entities.UsageCounter;
import com.valberia.entities.UsageLog;
import com.valberia.entities.enums.NetworkDataType;
import com.valberia.entities.enums.PrefKeys;
import com.valberia.orm.sqlite.DatabaseHelper;
import com.valberia.util.DateUtils;

import java.util.Date;
import java.util.List;

/**
 * Logs the device's traffic into daily UsageLogs and rolls ended billing periods into the archive.
 */
public class DataUsageService {

	// the device counters read at the previous call
	private static final String LAST_MOBILE_BYTES = "last_mobile_bytes";
	/**
	 * WiFi is not read directly; it is stored as whatever part of the total is not mobile.
	 */
	private static final String LAST_WIFI_BYTES = "last_wifi_bytes";
	// logUsage runs on the service's timer thread and on the main thread
	private static final Object LOCK = new Object();

	private final String LOG_TAG = getClass().getSimpleName();
	private final DatabaseHelper _helper;
	private final UsageCounterService _usageCounterService;

	public DataUsageService(DatabaseHelper helper) {
		_helper = helper;
		_usageCounterService = new UsageCounterService(helper);
	}

	/**
	 * Adds the traffic since the previous call to today's log (the first call only records the
	 * counters), then archives the default counters whose period has ended.
	 */
	public void logUsage(Context context) {
		// The lock is static, so callers with separate instances are serialized too; otherwise two
		// calls could read the same stored readings and log the same traffic twice.
		synchronized (LOCK) {
			// TrafficStats reports an unsupported counter as -1; clamping it to 0 keeps it from
			// lowering the sums.
			long mobileBytes = Math.max(0, TrafficStats.getMobileRxBytes()) + Math.max(0, TrafficStats.getMobileTxBytes());
			long totalBytes = Math.max(0, TrafficStats.getTotalRxBytes()) + Math.max(0, TrafficStats.getTotalTxBytes());
			// Clamped because mobile and total are read at slightly different moments and mobile
			// could exceed total.
			long wifiBytes = Math.max(0, totalBytes - mobileBytes);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// With no stored reading yet there is no baseline, so the first call only records the
			// counters and logs nothing.
			if (prefs.contains(LAST_MOBILE_BYTES)) {
				long cellularDelta = getDelta(mobileBytes, prefs.getLong(LAST_MOBILE_BYTES, 0));
				long wifiDelta = getDelta(wifiBytes, prefs.getLong(LAST_WIFI_BYTES, 0));
				// No database write when neither network moved.
				if (cellularDelta > 0 || wifiDelta > 0)
					addToTodaysLog(cellularDelta, wifiDelta);
			}
			// The baseline is updated on every call, even when nothing was logged; commit writes
			// synchronously while the lock is still held.
			prefs.edit().putLong(LAST_MOBILE_BYTES, mobileBytes).putLong(LAST_WIFI_BYTES, wifiBytes).commit();

			archiveEndedPeriod(context, _usageCounterService.getDefaultCellularBillingCounter(), PrefKeys.LAST_CELL_RESET_DATE, PrefKeys.CELLULAR_STARTDATE);
			archiveEndedPeriod(context, _usageCounterService.getDefaultWiFiBillingCounter(), PrefKeys.LAST_WIFI_RESET_DATE, PrefKeys.WIFI_STARTDATE);
		}
	}

	// a counter lower than before was reset by a reboot and counts from zero
	private static long getDelta(long bytes, long lastBytes) {
		// Example: with last 1000 and now 1500 the delta is 500, but after a reboot with now 300
		// (below 1000) the delta is 300, counted from zero.
		return bytes < lastBytes ? bytes : bytes - lastBytes;
	}

	private void addToTodaysLog(long cellularBytes, long wifiBytes) {
		RuntimeExceptionDao<UsageLog, Integer> dao = _helper.getUsageLogDao();
		Date today = DateUtils.getToday();
		// Today's log is found by its date column; if several rows match, the first gets the
		// bytes.
		List<UsageLog> logs = dao.queryForEq(UsageLog.LOG_DATE, today);
		UsageLog log = logs.isEmpty() ? new UsageLog(today) : logs.get(0);
		log.addUsage(cellularBytes, wifiBytes);
		// Inserts the new row or updates the loaded one.
		dao.createOrUpdate(log);
		Log.i(LOG_TAG, "Logged cellular " + cellularBytes + ", WiFi " + wifiBytes + " bytes");
	}

	// a period that ended long ago moves one period per call
	private void archiveEndedPeriod(Context context, UsageCounter counter, String resetDateKey, String startDateKey) {
		Date end = counter.getEndDateTime();
		// A counter without an end date is never archived, and neither is one whose end is still
		// ahead.
		if (end == null || end.after(new Date()))
			return;

		// The totals are taken while the counter still has the old dates, so they cover the ending
		// period.
		_helper.getArchivedUsageCounterDao().create(new ArchivedUsageCounter(counter.getNetwork(), counter.getStartDateTime(), end,
				counter.getCellularBytesTotal(_helper), counter.getWifiBytesTotal(_helper)));
		// The next period starts exactly at the old end, so no time is lost between periods.
		counter.setStartDateTime(end);
		counter.setEndDateTime(_usageCounterService.getNewEndDate(counter.getRepeatFrequency(), counter.getRepeatInterval(), end));
		_usageCounterService.updateCounter(counter);
		// Clearing the executed flags lets NotificationService send each threshold alert again in
		// the new period.
		if (counter.getNetwork().equals(NetworkDataType.CELLULAR))
			_usageCounterService.resetCellularNotificationKeys(context);
		else
			_usageCounterService.resetWiFiNotificationKeys(context);
		// the plan's stored start follows the counter, so the settings screen keeps the new period
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(resetDateKey, System.currentTimeMillis())
				.putLong(startDateKey, end.getTime()).commit();
		Log.i(LOG_TAG, counter.getNetwork() + " billing period archived, next ends " + counter.getEndDateTime());
	}
}
