/*
 * Typed getters over the default shared preferences, plus the quota of each network in bytes
 * computed from its unlimited, quota and unit keys.
 */
package com.valberia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valberia.entities.enums.PrefKeys;
import com.valberia.entities.enums.QuotaUnit;

import java.util.Date;

/**
 * Reads the app's default shared preferences, the ones the settings screen edits. Dates are
 * stored as milliseconds (long).
 */
public class PreferenceUtils {

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String GetPreference(String key, String defaultValue, Context context) {
		return getPrefs(context).getString(key, defaultValue);
	}

	public static boolean GetPreference(String key, boolean defaultValue, Context context) {
		return getPrefs(context).getBoolean(key, defaultValue);
	}

	public static Date GetPreference(String key, Date defaultValue, Context context) {
		SharedPreferences prefs = getPrefs(context);
		// getLong needs a default value, so presence is checked first to hand back defaultValue,
		// which may be null, for an unset key.
		if (!prefs.contains(key))
			return defaultValue;
		return new Date(prefs.getLong(key, 0));
	}

	public static float GetFloatPreference(String key, float defaultValue, Context context) {
		return getPrefs(context).getFloat(key, defaultValue);
	}

	public static int GetIntPreference(String key, int defaultValue, Context context) {
		return getPrefs(context).getInt(key, defaultValue);
	}

	public static long GetCellularQuotaInBytes(Context context) {
		return getQuotaInBytes(PrefKeys.CELLULAR_UNLIMITED, PrefKeys.CELLULAR_QUOTA, PrefKeys.CELLULAR_UNIT, context);
	}

	public static long GetWiFiQuotaInBytes(Context context) {
		return getQuotaInBytes(PrefKeys.WIFI_UNLIMITED, PrefKeys.WIFI_QUOTA, PrefKeys.WIFI_UNIT, context);
	}

	private static long getQuotaInBytes(String unlimitedKey, String quotaKey, String unitKey, Context context) {
		// an unlimited plan has a quota of 0
		if (GetPreference(unlimitedKey, true, context))
			return 0;
		// A limited plan without a saved quota gives 0, the same as unlimited.
		float quota = GetFloatPreference(quotaKey, 0, context);
		// The cast truncates toward zero: a 1.5 GB quota gives 1.5 * 1073741824 = 1610612736
		// bytes, and an unset unit counts as MB.
		return (long) (quota * DataunitUtils.getBytesPerUnit(GetPreference(unitKey, QuotaUnit.MB, context)));
	}

	/**
	 * The text at the index of value in values, or value itself when it is not listed.
	 */
	public static String GetPrefTextFromStringValue(String value, String[] values, String[] texts) {
		// values and texts are parallel arrays; texts must have an entry at every index where
		// values can match.
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value))
				return texts[i];
		}
		// An unmatched value is returned as stored, so the caller still has something to show.
		return value;
	}
}
