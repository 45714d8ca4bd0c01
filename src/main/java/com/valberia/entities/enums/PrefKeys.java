/*
 * String keys under which settings and state flags are stored and read, for instance through
 * PreferenceUtils.GetPreference in UsageUpdateService. Cellular and Wi-Fi keys form parallel sets
 * that differ only in their prefix. The remaining keys are shared by both networks.
 */
package com.valberia.entities.enums;

/**
 * Preference keys
 */

public class PrefKeys {
	public static final String CELLULAR_STARTDATE = "cellular_startdate";
	public static final String CELLULAR_UNIT = "cellular_unit";
	public static final String CELLULAR_REPEATFREQUENCY = "cellular_repeatFrequency";
	public static final String CELLULAR_NOEXPIRY = "cellular_noExpiry";
	public static final String CELLULAR_UNLIMITED = "cellular_unlimited";
	public static final String CELLULAR_REPEATINTERVAL = "cellular_repeatInterval";
	public static final String CELLULAR_QUOTA = "cellular_quota";
	/**
	 * UsageUpdateService reads this as a string with default "99" and parses it with
	 * Integer.parseInt into a whole-number percentage of quota used.
	 */
	public static final String CELLULAR_DISABLE_LIMIT = "cellular_disable_limit";
	public static final String CELLULAR_QUOTA_PREF = "cellular_quota_pref";
	public static final String CELLULAR_ALERT1_EXECUTED = "cellular_alert1_executed";
	public static final String CELLULAR_ALERT2_EXECUTED = "cellular_alert2_executed";
	public static final String CELLULAR_ALERT3_EXECUTED = "cellular_alert3_executed";
	

	public static final String WIFI_STARTDATE = "wifi_startdate";
	public static final String WIFI_UNIT = "wifi_unit";
	public static final String WIFI_REPEATFREQUENCY = "wifi_repeatFrequency";
	public static final String WIFI_NOEXPIRY = "wifi_noExpiry";
	public static final String WIFI_UNLIMITED = "wifi_unlimited";
	public static final String WIFI_REPEATINTERVAL = "wifi_repeatInterval";
	public static final String WIFI_QUOTA = "wifi_quota";
	/**
	 * Same handling as the cellular limit: read as a string defaulting to "99" and parsed as an
	 * integer percentage.
	 */
	public static final String WIFI_DISABLE_LIMIT = "wifi_disable_limit";
	public static final String WIFI_QUOTA_PREF = "wifi_quota_pref";
	public static final String WIFI_ALERT1_EXECUTED = "wifi_alert1_executed";
	public static final String WIFI_ALERT2_EXECUTED = "wifi_alert2_executed";
	public static final String WIFI_ALERT3_EXECUTED = "wifi_alert3_executed";
	

	public static final String INITIAL_SETUP_DONE = "initial_setup_done";
	public static final String ALERT_TYPE_PREF = "alert_type_pref";
	/**
	 * Read as a boolean defaulting to false; when true, the update service runs notification
	 * processing for both counters on each refresh.
	 */
	public static final String ENABLE_ALERTS_PREF = "enable_alerts_pref";
	/**
	 * These four are boolean flags, default false. The first pair lets the service switch data off
	 * above the disable limit, and the second pair switches it back on at or below that limit.
	 */
	public static final String TURNOFF_INTERNET_PREF = "turnoff_internet_pref";
	public static final String TURNOFF_WIFI_PREF = "turnoff_wifi_pref";
	public static final String TURNON_INTERNET_PREF = "turnon_internet_pref";
	public static final String TURNON_WIFI_PREF = "turnon_wifi_pref";
	public static final String ALERT1_PREF = "alert1_pref";
	public static final String ALERT2_PREF = "alert2_pref";
	public static final String ALERT3_PREF = "alert3_pref";
	/**
	 * Holds one of the UpdateFreqPrefs strings, which the update service maps to minutes between
	 * refreshes.
	 */
	public static final String UPDATE_FREQ_PREF = "update_freq_pref";
	public static final String YELLOW_PREF = "yellow_pref";
	public static final String RED_PREF = "red_pref";
	
	/**
	 * The stored name is this string, not the constant's name, and it has two underscores after
	 * "asked". Editing the string changes which saved value is read.
	 */
	public static final String ASKED_APP_PERMISSION = "asked__app_permission";
	public static final String ASKED_APP_PERMISSION_DATE = "asked_app_permission_date";
	
	public static final String MOBILE_CONNECTED = "MobileConnected";
	public static final String WIFI_CONNECTED = "WiFiConnected";
	
	public static final String LAST_CELL_RESET_DATE = "last_cell_reset_date";
	public static final String LAST_WIFI_RESET_DATE = "last_wifi_reset_date";
	
	public static final String WEEK_STARTS_ON = "week_starts_on";
	
	public static final String DATAUNIT_DISPLAY_PREF = "dataunit_display_pref";

	public static final String LAUNCH_SCREEN_PREF = "launch_screen_pref";
	
	public static final String NOTIFICATION_ICON_PREF = "notification_icon_pref";
	
}
