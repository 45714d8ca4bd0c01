/*
 * Runs after usage changes: processNotifications compares the network's percentage of quota with
 * the three configured thresholds, and for each threshold reached whose executed flag is unset, it
 * sends one notification and sets the flag. The flags persist in shared preferences until
 * UsageCounterService's reset methods clear them when a period is archived, so each alert fires at
 * most once per period.
 */
package com.valberia.domainservices;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.valberia.R;
import com.valberia.entities.UsageCounter;
import com.valberia.entities.enums.AlertThresholds;
import com.valberia.entities.enums.PrefKeys;
import com.valberia.orm.sqlite.DatabaseHelper;
import com.valberia.util.PreferenceUtils;

/**
 * Usage alerts: each of the three alert thresholds notifies once per billing period and network.
 */
public class NotificationService {

	/**
	 * The four arrays are index-aligned: entry i of each describes the same alert.
	 */
	private static final String[] ALERT_PREFS = { PrefKeys.ALERT1_PREF, PrefKeys.ALERT2_PREF, PrefKeys.ALERT3_PREF };
	private static final String[] ALERT_DEFAULTS = { AlertThresholds.ALERT1_DEFAULT, AlertThresholds.ALERT2_DEFAULT, AlertThresholds.ALERT3_DEFAULT };
	private static final String[] CELLULAR_EXECUTED = { PrefKeys.CELLULAR_ALERT1_EXECUTED, PrefKeys.CELLULAR_ALERT2_EXECUTED, PrefKeys.CELLULAR_ALERT3_EXECUTED };
	private static final String[] WIFI_EXECUTED = { PrefKeys.WIFI_ALERT1_EXECUTED, PrefKeys.WIFI_ALERT2_EXECUTED, PrefKeys.WIFI_ALERT3_EXECUTED };

	/**
	 * Sends one notification for each alert threshold the network's usage has reached since its
	 * keys were last reset; an unlimited plan has none.
	 */
	public static void processNotifications(DatabaseHelper helper, Context context, UsageCounter counter, boolean isCellular) {
		// A quota of zero bytes is an unlimited plan, and no percentage is computed for it.
		if (counter.getQuotaInBytes() == 0)
			return;

		float percentUsed = isCellular ? counter.getPercentCellularQuotaUsed(helper) : counter.getPercentWiFiQuotaUsed(helper);
		String[] executedKeys = isCellular ? CELLULAR_EXECUTED : WIFI_EXECUTED;
		Resources res = context.getResources();
		String title = res.getString(isCellular ? R.string.Cellular : R.string.WiFi) + " " + res.getString(R.string.Data);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		for (int i = 0; i < ALERT_PREFS.length; i++) {
			// Thresholds are stored as strings; a value that is not an integer makes parseInt
			// throw NumberFormatException out of this method.
			int threshold = Integer.parseInt(PreferenceUtils.GetPreference(ALERT_PREFS[i], ALERT_DEFAULTS[i], context));
			// Example: with 85% used and thresholds 50, 75 and 90, alerts one and two fire once,
			// and alert three waits for 90%. Reaching several thresholds at once sends several
			// notifications.
			if (percentUsed >= threshold && !prefs.getBoolean(executedKeys[i], false)) {
				// ids 1-3 are the cellular alerts, 4-6 the WiFi ones
				sendStatusBarNotification(context, (isCellular ? 1 : 4) + i, title, title, threshold + "% " + res.getString(R.string.USED));
				// The flag is committed at once so a later call does not repeat the alert.
				prefs.edit().putBoolean(executedKeys[i], true).commit();
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static void sendStatusBarNotification(Context context, int id, CharSequence ticker, CharSequence title, CharSequence text) {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}
}
