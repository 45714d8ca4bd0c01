/*
 * Shared helper for the other services and screens. It loads the default counter per network from
 * the UsageCounter table, saves changes, computes period ends from the repeat settings, clears
 * alert flags and picks the usage bar colour. The colour thresholds come from preferences, either
 * as a fixed percentage or as the elapsed share of the period.
 */
package com.valberia.domainservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valberia.entities.UsageCounter;
import com.valberia.entities.enums.NetworkDataType;
import com.valberia.entities.enums.PrefKeys;
import com.valberia.entities.enums.ProgressBarPrefs;
import com.valberia.orm.sqlite.DatabaseHelper;
import com.valberia.util.DateUtils;
import com.valberia.util.PreferenceUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Reads and saves the default billing counters and works out their periods and bar colours.
 */
public class UsageCounterService {

	private final DatabaseHelper _helper;

	public UsageCounterService(DatabaseHelper helper) {
		_helper = helper;
	}

	public UsageCounter getDefaultCellularBillingCounter() {
		return getDefaultCounter(NetworkDataType.CELLULAR);
	}

	public UsageCounter getDefaultWiFiBillingCounter() {
		return getDefaultCounter(NetworkDataType.WIFI);
	}

	private UsageCounter getDefaultCounter(String network) {
		// The first row for the network is the default counter; with no row for it, get(0) throws
		// IndexOutOfBoundsException.
		return _helper.getUsageCounterDao().queryForEq(UsageCounter.NETWORK, network).get(0);
	}

	public void updateCounter(UsageCounter counter) {
		_helper.getUsageCounterDao().update(counter);
	}

	/**
	 * The end of a period of repeatFreq repeatIntervals ("day(s)", "week(s)", "month(s)" or
	 * "year(s)"; anything else counts as months) beginning at start.
	 */
	public Date getNewEndDate(int repeatFreq, String repeatInterval, Date start) {
		Calendar cal = DateUtils.getCalendarFromDate(start);
		int field = Calendar.MONTH;
		if ("day(s)".equals(repeatInterval))
			field = Calendar.DAY_OF_MONTH;
		else if ("week(s)".equals(repeatInterval))
			field = Calendar.WEEK_OF_YEAR;
		else if ("year(s)".equals(repeatInterval))
			field = Calendar.YEAR;
		// Calendar.add clamps invalid days: Jan 31 plus 1 month gives the last day of February.
		// With 2 week(s), a Mar 1 start ends on Mar 15.
		cal.add(field, repeatFreq);
		return cal.getTime();
	}

	public void resetCellularNotificationKeys(Context context) {
		resetKeys(context, PrefKeys.CELLULAR_ALERT1_EXECUTED, PrefKeys.CELLULAR_ALERT2_EXECUTED, PrefKeys.CELLULAR_ALERT3_EXECUTED);
	}

	public void resetWiFiNotificationKeys(Context context) {
		resetKeys(context, PrefKeys.WIFI_ALERT1_EXECUTED, PrefKeys.WIFI_ALERT2_EXECUTED, PrefKeys.WIFI_ALERT3_EXECUTED);
	}

	private void resetKeys(Context context, String... keys) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The keys are removed rather than set to false; both read as false with
		// NotificationService's default.
		for (String key : keys)
			editor.remove(key);
		editor.commit();
	}

	/**
	 * "RED" above the red_pref threshold, else "YELLOW" above the yellow_pref one, else "GREEN".
	 */
	public String getProgressBarColor(Context context, UsageCounter counter) {
		float percentUsed = counter.getNetwork().equals(NetworkDataType.CELLULAR)
				? counter.getPercentCellularQuotaUsed(_helper) : counter.getPercentWiFiQuotaUsed(_helper);
		String redPref = PreferenceUtils.GetPreference(PrefKeys.RED_PREF, ProgressBarPrefs.P95, context);
		String yellowPref = PreferenceUtils.GetPreference(PrefKeys.YELLOW_PREF, ProgressBarPrefs.IDEAL, context);

		if (percentUsed > getThreshold(redPref, counter))
			return "RED";
		if (percentUsed > getThreshold(yellowPref, counter))
			return "YELLOW";
		return "GREEN";
	}

	/**
	 * IDEAL is the percentage of the billing period (the current month when the counter has no
	 * dates) already elapsed; "80P" is 80.
	 */
	private float getThreshold(String pref, UsageCounter counter) {
		// Any value other than IDEAL must end with one character after the number; parseFloat
		// throws on anything else.
		if (!pref.equals(ProgressBarPrefs.IDEAL))
			return Float.parseFloat(pref.substring(0, pref.length() - 1));

		Date start = counter.getStartDateTime();
		Date end = counter.getEndDateTime();
		if (start == null || end == null) {
			start = getStartOfMonth();
			// The fallback period is the current month, from its first day to the same day of the
			// next month.
			end = getNewEndDate(1, "month(s)", start);
		}
		// Example: 10 days into a 30-day period gives about 33.3, so yellow means usage ahead of
		// the elapsed share of the period; after the end the result exceeds 100.
		return (System.currentTimeMillis() - start.getTime()) * 100f / (end.getTime() - start.getTime());
	}

	/**
	 * Package-private so AppUsageCounterService can use the same month fallback; only the day of
	 * month is set here.
	 */
	static Date getStartOfMonth() {
		Calendar cal = DateUtils.getCalendarFromDate(new Date());
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}
}
