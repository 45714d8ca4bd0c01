/*
 * Keeps the app's user settings in one private SharedPreferences file and gives typed getters and
 * setters over it, each falling back to a DEFAULT_ constant when its key is absent. A single
 * instance is made through getInstance; its constructor opens the static storage once and either
 * writes every default, when the quota key is missing, or runs a fixed chain of upgrade steps that
 * add or convert keys from older layouts. The bulk save methods write many keys in one commit, and
 * the data-plan save also broadcasts a settings-changed intent. The class also caches an
 * advertising id, refreshed at most once a day, and keeps the add-on data amount and the mobile
 * counting interface flag up to date for the running Android version and device.
 */
package com.daltario.datausage.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.analytics.AnalyticsUtil;
import com.daltario.datausage.device.Device;
import com.daltario.datausage.device.DeviceContext;
import com.daltario.datausage.device.DeviceMgr;
import com.daltario.datausage.device.HtcOneM9;
import com.daltario.datausage.device.SamsungGalaxyS5_SMG900F;
import com.daltario.datausage.device.SamsungGalaxyS6EdgeLteA;
import com.daltario.datausage.util.AdvertisingIdClient;
import com.daltario.datausage.util.Util;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SettingsMgr
{
	private static final String TAG = "3gw.SettingsMgr";

	/**
	 * Codes for the auto-disable technology value; no code in this class reads these constants.
	 */
	public static final int ADT_NONE = 0x00;
	public static final int ADT_APNDROID = 0x01;
	public static final int ADT_JUICE_DEFENDER = 0x02;
	public static final int ADT_BUILTIN = 0x03;

	/**
	 * Plan period types stored under K_PLAN_PERIOD_TYPE; only QPT_MONTH changes how the month
	 * start day is derived when a plan is saved.
	 */
	public static final int QPT_DAY = 0;
	public static final int QPT_WEEK = 1;
	public static final int QPT_MONTH = 2;

	/**
	 * Notification visibility codes stored under K_NOTIF_VISIBILITY; the 0.8 upgrade maps the
	 * older show-icon boolean onto NIV_ALWAYS or NIV_NEVER.
	 */
	public static final int NIV_NEVER = 0x00;
	public static final int NIV_ALWAYS = 0x01;
	public static final int NIV_IF_3G_ON = 0x02;

	public static final String DEFAULT_LANGUAGE = "en";

	public static final int DEFAULT_PLAN_PERIOD_TYPE = QPT_MONTH;
	public static final int DEFAULT_PLAN_PERIOD_VALUE = 1;
	public static final int DEFAULT_PLAN_PERIOD_MONTH_START_DAY = 1;
	/**
	 * Computed once when the class is loaded, so it holds midnight of the load day, not of the day
	 * saveDefaults later runs.
	 */
	public static final Calendar DEFAULT_PLAN_CURRENT_START_DATE = Util.getTodayAt00h00();
	public static final long DEFAULT_PLAN_CURRENT_START_TIME = DEFAULT_PLAN_CURRENT_START_DATE.getTimeInMillis();
	public static final boolean DEFAULT_USE_WHITE_TEXT = false;

	public static final boolean DEFAULT_AUTO_DISABLE_MOBILE_NETWORK = false;
	public static final int DEFAULT_AUTO_DISABLE_TECHNOLOGY = 0;
	public static final int DEFAULT_AUTO_DISABLE_QUOTA_THRESHOLD_PCT = 99;
	public static final boolean DEFAULT_AUTO_REENABLE_MOBILE_NETWORK = true;
	public static final boolean DEFAULT_APNDROID_KEEP_MMS_ENABLED = false;
	public static final int DEFAULT_WARN_LEVEL = 75;
	public static final int DEFAULT_SPEED_GRAPH_CLICK_CNT = 0;
	public static final int DEFAULT_SPEED_GRAPH_LONG_PRESS_CNT = 0;
	public static final boolean DEFAULT_SPEED_GRAPH_SHOW_RIGHT_AREA = true;

	public static final long DEFAULT_QUOTA = 0L;

	public static final boolean DEFAULT_SHOW_TIME_BAR = true;
	public static final boolean DEFAULT_SHOW_NOTIF_ICON = true;
	public static final int DEFAULT_NOTIF_VISIBILITY = NIV_ALWAYS;
	public static final boolean DEFAULT_NOTIF_HIDE_ON_SECURE_LOCK_SCREEN = false;
	public static final boolean DEFAULT_NOTIF_SHOULD_VIBRATE = true;
	public static final int DEFAULT_POLL_INTERVAL_ID = 0;
	public static final boolean DEFAULT_COUNT_WIMAX_AS_MOBILE = false;
	public static final boolean DEFAULT_COUNT_ROAMING_AS_MOBILE = false;

	public static final boolean DEFAULT_WIDGET_SHOW_QUOTA_PERCENT_USED = true;
	public static final boolean DEFAULT_WIDGET_SHOW_QUOTA_DATA_USED = true;
	public static final boolean DEFAULT_WIDGET_SHOW_TIME_BAR = false;
	public static final boolean DEFAULT_WIDGET_USE_COLORED_TEXT = false;
	public static final boolean DEFAULT_WIDGET_ALERT_WHEN_ROAMING = false;

	public static final boolean DEFAULT_MSL_UBA_VISIBLE = true;
	public static final boolean DEFAULT_MSL_TEXT_VISIBLE = true;
	public static final boolean DEFAULT_MSL_GRAPH_VISIBLE = true;
	public static final boolean DEFAULT_MSL_TABLE_VISIBLE = true;
	public static final int DEFAULT_AUTO_REFRESH_INTERVAL_SECS = 2;
	public static final int DEFAULT_AUTO_REFRESH_POWER_OFF_MINUTES = 1;
	/**
	 * Taken from the default locale at class load; getFirstDayOfWeek stores it the first time no
	 * value is present.
	 */
	public static final int DEFAULT_FIRST_DAY_OF_WEEK = Util.getFirstDayOfWeekForDefaultLocale();
	public static final boolean DEFAULT_UBA_INTRODUCE = false;
	/**
	 * Evaluated during class initialization, so loading this class already asks the device layer
	 * for the host device.
	 */
	public static final boolean DEFAULT_USE_OLD_MOBILE_COUNTING_INTERFACE = getDefaultUseOldMobileCountingInterface();
	public static final boolean DEFAULT_FOREGROUND_SERVICE = false;
	/**
	 * A null default means getUbaAltStatsSourceId returns null while the key is absent, and save
	 * removes the key when given null.
	 */
	public static final String DEFAULT_UBA_ALT_STATS_SOURCE_ID = null;

	public static final long DEFAULT_ADS_LAST_DISPLAY_DATE = 0L;

	/**
	 * Name of the preferences file that holds all keys below; the 0.24 upgrade also touches five
	 * other files by name.
	 */
	public static final String ID_SETTINGS = "SETTINGS";

	/**
	 * Besides holding the quota, this key's absence marks a fresh install to the constructor,
	 * which then writes all defaults.
	 */
	public static final String K_QUOTA = "quota";
	public static final String K_PLAN_PERIOD_TYPE = "quotaPeriodType";
	public static final String K_PLAN_PERIOD_VALUE = "quotaPeriodValue";
	/**
	 * Holds the plan's current start as epoch milliseconds; upgrades and save keep it at the start
	 * of a day.
	 */
	public static final String K_PLAN_CURRENT_START_TIME = "quotaCurrentStartTime";
	public static final String K_PLAN_PERIOD_MONTH_START_DAY = "quotaPeriodMonthStartDay";
	/**
	 * Legacy start-day keys: the 0.2 upgrade moves the first into the month and week keys, and the
	 * 0.17 upgrade removes those two.
	 */
	public static final String K_PLAN_START_DAY = "quotaStartDay";
	public static final String K_PLAN_START_MONTH_DAY = "quotaStartMonthDay";
	public static final String K_PLAN_START_WEEK_DAY = "quotaStartWeekDay";

	public static final String K_WARN_LEVEL = "warnLevel";
	public static final String K_POLL_INTERVAL_ID = "pollIntervalId";

	public static final String K_NOTIF_VISIBILITY = "notifIconVisibility";
	public static final String K_NOTIF_HIDE_ON_SECURE_LOCK_SCREEN = "notifHideOnSecureLockScreen";
	public static final String K_NOTIF_SHOULD_VIBRATE = "notifShouldVibrate";

	public static final String K_AUTO_DISABLE_MOBILE_NETWORK = "autoDisableMobileNetwork";
	public static final String K_AUTO_DISABLE_TECHNOLOGY = "autoDisableTechnology";
	public static final String K_AUTO_DISABLE_QUOTA_THRESHOLD_PCT = "autoDisableQuotaThresholdPct";

	public static final String K_AUTO_REENABLE_MOBILE_NETWORK = "autoReenableMobileNetwork";
	public static final String K_APNDROID_KEEP_MMS_ENABLED = "apndroidKeepMmsEnabled";

	public static final String K_SPEED_GRAPH_CLICK_CNT = "speedGraphClickCnt";
	public static final String K_SPEED_GRAPH_LONG_PRESS_CNT = "speedGraphLongPressCnt";
	public static final String K_SPEED_GRAPH_SHOW_RIGHT_AREA = "speedGraphShowRightArea";

	/**
	 * Absent or true means initial setup has not been completed; markInitialSetupCompleted writes
	 * false.
	 */
	public static final String K_JUST_INSTALLED = "justInstalled";
	public static final String K_LAST_INSTALLED_VERSION = "lastInstalledVersion";
	/**
	 * Older key for the last installed version, copied across by upgradeTo0_39_0.
	 */
	public static final String K_LAST_INSTALLED_VERSION_OLD = "whatsNewLastRelease";

	public static final String K_WIDGET_SHOW_QUOTA_PERCENT_USED = "widgetShowQuotaPercentUsed";
	public static final String K_WIDGET_SHOW_QUOTA_DATA_USED = "widgetShowQuotaDataUsed";
	public static final String K_WIDGET_SHOW_TIME_BAR = "widgetShowTimeBar";
	public static final String K_WIDGET_USE_COLORED_TEXT = "widgetUseColoredText";
	public static final String K_WIDGET_ALERT_WHEN_ROAMING = "widgetAlertWhenRoaming";

	public static final String K_MSL_UBA_VISIBLE = "mslUbaVisible";
	public static final String K_MSL_TEXT_VISIBLE = "mslTextVisible";
	public static final String K_MSL_GRAPH_VISIBLE = "mslGraphVisible";
	public static final String K_MSL_TABLE_VISIBLE = "mslTableVisible";
	public static final String K_LANGUAGE = "language";
	public static final String K_FIRST_DAY_OF_WEEK = "firstDayOfWeek";
	public static final String K_SHOW_TIME_BAR = "showTimeBar";
	public static final String K_SHOW_NOTIF_ICON = "showNotifIcon";
	public static final String K_COUNT_WIMAX_AS_MOBILE = "countWimaxAsMobile";
	public static final String K_COUNT_ROAMING_AS_MOBILE = "countRoamingAsMobile";
	public static final String K_SHOW_CHANGELOG = "showChangeLog";
	public static final String K_UBA_ALT_STATS_SOURCE_ID = "ubaAltStatsSourceId";
	public static final String K_UBA_INTRODUCE = "ubaIntroduce";
	public static final String K_USE_OLD_MOBILE_COUNTING_INTERFACE = "useOldCountingInterface";

	public static final String K_AUTO_REFRESH_INTERVAL_SECS = "autoRefreshIntervalSecs";
	public static final String K_AUTO_REFRESH_POWER_OFF_MINUTES = "autoRefreshPowerOffMinutes";

	public static final String K_ADS_LAST_DISPLAY_DATE = "adsLastDisplayDate";
	/**
	 * Stores the last non-empty advertising id so a new process starts with it before any refresh.
	 */
	public static final String K_ADVERTISING_ID = "advertisingID";

	public static final String K_RTT_AD_SHOWN_CNT = "rttAdShownCnt";
	public static final String K_RTT_USE_CNT = "rttUseCnt";
	public static final String K_RTT_FIRST_TIME = "rttFirstTime";
	public static final String K_FOREGROUND_SERVICE = "foregroundService";
	public static final String K_USE_WHITE_TEXT = "useWhiteText";

	//add-on data amount
	public static final String K_ADDON_QUOTA = "addonQuota";
	/**
	 * Both add-on times are epoch milliseconds; the add-on amount is reduced only while the
	 * current time lies strictly between them.
	 */
	public static final String K_ADDON_START_TIME = "addonStartTime";
	public static final String K_ADDON_EXPIRY_TIME = "addonExpiryTime";

	/**
	 * Shared by all instances and opened once in the constructor; every accessor reads or writes
	 * through it, so getInstance must have run first.
	 */
	private static SharedPreferences storage = null;
	private static SettingsMgr singleton = null;

	/**
	 * Filled lazily by getHostDevice and getDeviceContext. Static fields initialize in source
	 * order, so these explicit null assignments run after the default computation above and clear
	 * what it cached; the next call fetches them again.
	 */
	private static Device hostDevice = null;
	private static DeviceContext deviceContext = null;

	private Context context;

	/**
	 * Time of the last advertising id check, in epoch milliseconds; starting at 0 lets the first
	 * check in a process proceed at once.
	 */
	private static long lastUpdateMs = 0;
	/**
	 * In-memory advertising id, loaded from storage in the constructor and replaced by each
	 * successful refresh.
	 */
	private static String advertisingId = "";
	/**
	 * Minimum gap between two advertising id checks: 86,400,000 ms.
	 */
	private static final long ADID_CHECK_INTERVAL = TimeUnit.DAYS.toMillis(1);
	/**
	 * Lowercase country codes for which canCollectAdId returns false; a country code is matched
	 * against these by exact string equality.
	 */
	private static String[] adIdBlackList = {
			"at", // Austria
			"be", // Belgium
			"bg", // Bulgaria
			"hr", // Croatia
			"cy", // Cyprus
			"cz", // Czech Republic
			"dk", // Denmark
			"ee", // Estonia
			"fi", // Finland
			"fr", // France
			"de", // Germany
			"gr", // Greece
			"hu", // Hungary
			"ie", // Ireland
			"it", // Italy
			"lv", // Latvia
			"lt", // Lithuania
			"lu", // Luxembourg
			"mt", // Malta
			"nl", // The Netherlands
			"pl", // Poland
			"pt", // Portugal
			"ro", // Romania
			"sk", // Slovakia
			"si", // Slovenia
			"es", // Spain
			"se", // Sweden
			"gb" // The United Kingdom
	};


	/**
	 * Asks the host device for its default counting interface choice, using a shared device
	 * context; it runs during class initialization through the default constant.
	 */
	public static boolean getDefaultUseOldMobileCountingInterface()
	{
		return getHostDevice().getDefaultUseOldMobileCountingInterface(getDeviceContext());
	}

	/**
	 * Looks the host device up from the device manager on first use and reuses it afterwards.
	 */
	private static Device getHostDevice()
	{
		if (hostDevice == null)
		{
			hostDevice = DeviceMgr.getInstance().getHostDevice();
		}

		return hostDevice;
	}

	/**
	 * Builds one device context on first use and hands out the same object on later calls.
	 */
	private static DeviceContext getDeviceContext()
	{
		if (deviceContext == null)
		{
			deviceContext = new DeviceContext(null);
		}

		return deviceContext;
	}

	/**
	 * Synchronized so two threads cannot each build an instance; the context passed on later calls
	 * is ignored.
	 */
	public static synchronized SettingsMgr getInstance(Context context)
	{
		if (singleton == null)
		{
			singleton = new SettingsMgr(context);
		}
		return singleton;
	}

	@SuppressLint("WorldReadableFiles")
	private SettingsMgr(Context context)
	{
		// Only the application context is stored, so the singleton does not retain the caller's
		// own context.
		this.context = context.getApplicationContext();

		// Storage is static, so this block, including defaults or upgrades, runs at most once per
		// process.
		if (storage == null)
		{
			storage = this.context.getSharedPreferences(ID_SETTINGS, Context.MODE_PRIVATE);

			// -1 is read only when no quota is stored, which marks a fresh install; saveDefaults
			// then writes quota 0, so later starts take the upgrade branch.
			if (storage.getLong(K_QUOTA, -1) == -1)
			{
				if (Log.isLoggable(TAG, Log.DEBUG))
				{
					Log.d(TAG, "Initialize Settings to defaults");
				}
				saveDefaults();
			}
			else
			{
				// Upgrades run in version order on every start; each one except 0.17 first checks
				// for its key, so rerunning leaves existing values alone. Order matters: 0.5
				// ensures the show-icon flag exists before 0.8 turns it into a visibility code.
				upgradeTo0_2();
				upgradeTo0_5();
				upgradeTo0_8();
				upgradeTo0_10();
				upgradeTo0_16();
				upgradeTo0_17();
				upgradeTo0_18();
				upgradeTo0_19();
				upgradeTo0_21();
				upgradeTo0_24(this.context);
			}
			// Read after either branch, so an id saved by an earlier process is available before
			// updateAdvertisingID runs.
			advertisingId = storage.getString(K_ADVERTISING_ID, "");
		}
	}

	/**
	 * Adds the month period type when none is stored and splits the old single start day into
	 * month and week keys, removing the old key.
	 */
	private void upgradeTo0_2()
	{
		SharedPreferences.Editor editor = storage.edit();

		if (!storage.contains(K_PLAN_PERIOD_TYPE))
		{
			editor.putInt(K_PLAN_PERIOD_TYPE, QPT_MONTH);
		}

		// -1 means the old key is absent and nothing needs moving; the week day is set to 1
		// whatever the stored value.
		int value = storage.getInt(K_PLAN_START_DAY, -1);
		if (value != -1)
		{
			editor.putInt(K_PLAN_START_MONTH_DAY, value);
			editor.putInt(K_PLAN_START_WEEK_DAY, 1);
			editor.remove(K_PLAN_START_DAY);
		}

		editor.commit();
	}

	/**
	 * Adds the show-icon flag as true when absent; upgradeTo0_8 then reads it.
	 */
	private void upgradeTo0_5()
	{
		if (!storage.contains(K_SHOW_NOTIF_ICON))
		{
			setBooleanSetting(K_SHOW_NOTIF_ICON, true);
		}
	}

	/**
	 * Converts the show-icon boolean into a visibility code once, for example true becomes
	 * NIV_ALWAYS, then removes the boolean key.
	 */
	private void upgradeTo0_8()
	{
		if (!storage.contains(K_NOTIF_VISIBILITY))
		{
			SharedPreferences.Editor editor = storage.edit();

			boolean showNotifIcon = storage.getBoolean(K_SHOW_NOTIF_ICON, true);
			editor.putInt(K_NOTIF_VISIBILITY, showNotifIcon ? NIV_ALWAYS : NIV_NEVER);
			editor.remove(K_SHOW_NOTIF_ICON);

			editor.commit();
		}
	}

	/**
	 * Adds the plan period value 1 when absent.
	 */
	private void upgradeTo0_10()
	{
		if (!storage.contains(K_PLAN_PERIOD_VALUE))
		{
			setIntSetting(K_PLAN_PERIOD_VALUE, DEFAULT_PLAN_PERIOD_VALUE);
		}
	}

	/**
	 * Seeds four auto-disable keys together when the enable flag is missing, in a single commit.
	 */
	private void upgradeTo0_16()
	{
		if (!storage.contains(K_AUTO_DISABLE_MOBILE_NETWORK))
		{
			SharedPreferences.Editor editor = storage.edit();

			editor.putBoolean(K_AUTO_DISABLE_MOBILE_NETWORK, false);
			editor.putInt(K_AUTO_DISABLE_QUOTA_THRESHOLD_PCT, DEFAULT_AUTO_DISABLE_QUOTA_THRESHOLD_PCT);
			editor.putBoolean(K_AUTO_REENABLE_MOBILE_NETWORK, true);
			editor.putBoolean(K_APNDROID_KEEP_MMS_ENABLED, false);

			editor.commit();
		}
	}

	/**
	 * Runs unconditionally on each start; since the start of a day is already at the start of its
	 * day, rerunning leaves the stored time unchanged.
	 */
	private void upgradeTo0_17()
	{
		SharedPreferences.Editor editor = storage.edit();
		editor.remove(K_PLAN_START_MONTH_DAY);
		editor.remove(K_PLAN_START_WEEK_DAY);

		// normalize the plan start time to the start of its day
		final long currentStartTimeMs = storage.getLong(K_PLAN_CURRENT_START_TIME, -1);

		// A missing start time reads as -1, one millisecond before the epoch, and is normalized
		// like any other value.
		final Calendar currentQuotaStartDate = Calendar.getInstance();
		currentQuotaStartDate.setTimeInMillis(currentStartTimeMs);

		editor.putLong(K_PLAN_CURRENT_START_TIME, Util.getStartOfDayDate(currentQuotaStartDate).getTimeInMillis());

		editor.commit();
	}

	/**
	 * Seeds three widget display keys together when the percent-used key is missing.
	 */
	private void upgradeTo0_18()
	{
		if (!storage.contains(K_WIDGET_SHOW_QUOTA_PERCENT_USED))
		{
			SharedPreferences.Editor editor = storage.edit();

			editor.putBoolean(K_WIDGET_SHOW_QUOTA_PERCENT_USED, true);
			editor.putBoolean(K_WIDGET_SHOW_QUOTA_DATA_USED, true);
			editor.putBoolean(K_WIDGET_USE_COLORED_TEXT, false);

			editor.commit();
		}
	}

	/**
	 * Adds the roaming alert flag as false when absent.
	 */
	private void upgradeTo0_19()
	{
		if (!storage.contains(K_WIDGET_ALERT_WHEN_ROAMING))
		{
			setBooleanSetting(K_WIDGET_ALERT_WHEN_ROAMING, false);
		}
	}

	/**
	 * Adds the auto-disable technology default, 0, when absent.
	 */
	private void upgradeTo0_21()
	{
		if (!storage.contains(K_AUTO_DISABLE_TECHNOLOGY))
		{
			setAutoDisableTechnology(DEFAULT_AUTO_DISABLE_TECHNOLOGY);
		}
	}

	/**
	 * Fills in the month start day and then opens and commits each named preference file with an
	 * empty editor, leaving their keys unchanged.
	 */
	private void upgradeTo0_24(Context context)
	{
		if (!storage.contains(K_PLAN_PERIOD_MONTH_START_DAY))
		{
			// Derives the day from the stored plan start; a plan starting on the 15th gives 15.
			setPlanPeriodMonthStartDay(getPlanCurrentStartDate().get(Calendar.DATE));
		}

		// commit each preference store once
		for (final String dbId : new String[]{ID_SETTINGS, "DAY_COUNTERS",
				"QUOTA_COUNTERS", "START_END_DATES", "TECH_PARAMS",
				"TRAFFIC_COUNTERS"})
		{
			final SharedPreferences prefs = context.getSharedPreferences(dbId, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.commit();
		}
	}

	/**
	 * @return true if setup procedure was completed
	 */
	public boolean wasInitialSetupCompleted()
	{
		// Reads the just-installed flag, absent counting as true, and inverts it.
		return !storage.getBoolean(K_JUST_INSTALLED, true);
	}

	/**
	 * Sets flag to reflect that user has successfully completed the setup procedure
	 */
	public void markInitialSetupCompleted()
	{
		setBooleanSetting(K_JUST_INSTALLED, false);
	}

	/**
	 * @return version name of the last installed app version or null
	 */
	public String getLastInstalledVersion()
	{
		// Returns null when no version has been recorded.
		return storage.getString(K_LAST_INSTALLED_VERSION, null);
	}

	/**
	 * @return version name stored under the legacy key or null
	 */
	public String getLastInstalledVersionOLD()
	{
		return storage.getString(K_LAST_INSTALLED_VERSION_OLD, null);
	}

	/**
	 * @param versionName last opened app version
	 */
	public void setLastInstalledVersion(String versionName)
	{
		SharedPreferences.Editor editor = storage.edit();

		editor.putString(K_LAST_INSTALLED_VERSION, versionName);

		editor.commit();
	}

	/**
	 * Defaults to false, so the changelog stays hidden until setShowChangelog(true) is called.
	 */
	public boolean getShowChangelog()
	{
		return storage.getBoolean(K_SHOW_CHANGELOG, false);
	}

	public void setShowChangelog(boolean value)
	{
		setBooleanSetting(K_SHOW_CHANGELOG, value);
	}

	public boolean getMslGraphVisible()
	{
		return storage.getBoolean(K_MSL_GRAPH_VISIBLE, DEFAULT_MSL_GRAPH_VISIBLE);
	}

	public void setMslGraphVisible(boolean value)
	{
		setBooleanSetting(K_MSL_GRAPH_VISIBLE, value);
	}

	public boolean getMslTextVisible()
	{
		return storage.getBoolean(K_MSL_TEXT_VISIBLE, DEFAULT_MSL_TEXT_VISIBLE);
	}

	public void setMslTextVisible(boolean value)
	{
		setBooleanSetting(K_MSL_TEXT_VISIBLE, value);
	}

	public boolean getMslTableVisible()
	{
		return storage.getBoolean(K_MSL_TABLE_VISIBLE, DEFAULT_MSL_TABLE_VISIBLE);
	}

	public void setMslTableVisible(boolean value)
	{
		setBooleanSetting(K_MSL_TABLE_VISIBLE, value);
	}

	public boolean getMslUbaVisible()
	{
		return storage.getBoolean(K_MSL_UBA_VISIBLE, DEFAULT_MSL_UBA_VISIBLE);
	}

	public void setMslUbaVisible(boolean value)
	{
		setBooleanSetting(K_MSL_UBA_VISIBLE, value);
	}

	public long getQuota()
	{
		// Returns 0 on an empty store; after saveDefaults the stored value is also 0.
		return storage.getLong(K_QUOTA, DEFAULT_QUOTA);
	}

	public int getPlanPeriodType()
	{
		return storage.getInt(K_PLAN_PERIOD_TYPE, DEFAULT_PLAN_PERIOD_TYPE);
	}

	public String getPlanPeriodTypeStr()
	{
		return getPlanPeriodTypeStr(getPlanPeriodType());
	}

	public String getPlanPeriodTypeStr(int planPeriodType)
	{
		return "planPeriodTypeStrings[planPeriodType]";
	}

	public int getPlanPeriodValue()
	{
		return storage.getInt(K_PLAN_PERIOD_VALUE, DEFAULT_PLAN_PERIOD_VALUE);
	}

	/**
	 * Lazily fills the month start day from the current plan start when it is missing, so later
	 * calls read the stored value.
	 */
	public int getPlanPeriodMonthStartDay()
	{
		int startDay = storage.getInt(K_PLAN_PERIOD_MONTH_START_DAY, -1);
		if (startDay == -1)
		{
			startDay = getPlanCurrentStartDate().get(Calendar.DATE);
			setPlanPeriodMonthStartDay(startDay);
		}

		return startDay;
	}

	public void setPlanPeriodMonthStartDay(int startDay)
	{
		setIntSetting(K_PLAN_PERIOD_MONTH_START_DAY, startDay);
	}

	/**
	 * Returns a fresh Calendar each call, so callers may change it without affecting storage; a
	 * missing key gives one millisecond before the epoch.
	 */
	public Calendar getPlanCurrentStartDate()
	{
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(storage.getLong(K_PLAN_CURRENT_START_TIME, -1));
		return date;
	}

	/**
	 * Stores the given time as-is; unlike save, nothing here checks whether the plan changed or
	 * updates the month start day.
	 */
	public void setPlanCurrentStartDate(Calendar planStartDate)
	{
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_PLAN_CURRENT_START_TIME, planStartDate.getTimeInMillis());
		editor.commit();
	}

	public int getWarnLevel()
	{
		return storage.getInt(K_WARN_LEVEL, DEFAULT_WARN_LEVEL);
	}

	public int getPollIntervalId()
	{
		return storage.getInt(K_POLL_INTERVAL_ID, DEFAULT_POLL_INTERVAL_ID);
	}

	public int getNotifVisibility()
	{
		return storage.getInt(K_NOTIF_VISIBILITY, DEFAULT_NOTIF_VISIBILITY);
	}

	public boolean getNotifHideOnSecureLockScreen()
	{
		return storage.getBoolean(K_NOTIF_HIDE_ON_SECURE_LOCK_SCREEN, DEFAULT_NOTIF_HIDE_ON_SECURE_LOCK_SCREEN);
	}

	public boolean notifShouldVibrate()
	{
		return storage.getBoolean(K_NOTIF_SHOULD_VIBRATE, DEFAULT_NOTIF_SHOULD_VIBRATE);
	}

	public boolean getAutoDisableMobileNetwork()
	{
		return storage.getBoolean(K_AUTO_DISABLE_MOBILE_NETWORK, DEFAULT_AUTO_DISABLE_MOBILE_NETWORK);
	}

	public void setAutoDisableMobileNetwork(boolean value)
	{
		setBooleanSetting(K_AUTO_DISABLE_MOBILE_NETWORK, value);
	}

	public int getAutoDisableTechnology()
	{
		return storage.getInt(K_AUTO_DISABLE_TECHNOLOGY, DEFAULT_AUTO_DISABLE_TECHNOLOGY);
	}

	public void setAutoDisableTechnology(int value)
	{
		setIntSetting(K_AUTO_DISABLE_TECHNOLOGY, value);
	}

	public int getAutoDisableQuotaThresholdPct()
	{
		return storage.getInt(K_AUTO_DISABLE_QUOTA_THRESHOLD_PCT, DEFAULT_AUTO_DISABLE_QUOTA_THRESHOLD_PCT);
	}

	public boolean getAutoReenableMobileNetwork()
	{
		return storage.getBoolean(K_AUTO_REENABLE_MOBILE_NETWORK, DEFAULT_AUTO_REENABLE_MOBILE_NETWORK);
	}

	public boolean getApndroidKeepMmsEnabled()
	{
		return storage.getBoolean(K_APNDROID_KEEP_MMS_ENABLED, DEFAULT_APNDROID_KEEP_MMS_ENABLED);
	}

	public int getAutoRefreshIntervalSecs()
	{
		return storage.getInt(K_AUTO_REFRESH_INTERVAL_SECS, DEFAULT_AUTO_REFRESH_INTERVAL_SECS);
	}

	public int getAutoRefreshPowerOffMinutes()
	{
		return storage.getInt(K_AUTO_REFRESH_POWER_OFF_MINUTES, DEFAULT_AUTO_REFRESH_POWER_OFF_MINUTES);
	}

	public int getSpeedGraphClickCnt()
	{
		return storage.getInt(K_SPEED_GRAPH_CLICK_CNT, DEFAULT_SPEED_GRAPH_CLICK_CNT);
	}

	public void setSpeedGraphClickCnt(int value)
	{
		setIntSetting(K_SPEED_GRAPH_CLICK_CNT, value);
	}

	public int getSpeedGraphLongPressCnt()
	{
		return storage.getInt(K_SPEED_GRAPH_LONG_PRESS_CNT, DEFAULT_SPEED_GRAPH_LONG_PRESS_CNT);
	}

	public void setSpeedGraphLongPressCnt(int value)
	{
		setIntSetting(K_SPEED_GRAPH_LONG_PRESS_CNT, value);
	}

	public boolean getSpeedGraphShowRightArea()
	{
		return storage.getBoolean(K_SPEED_GRAPH_SHOW_RIGHT_AREA, DEFAULT_SPEED_GRAPH_SHOW_RIGHT_AREA);
	}

	public void setSpeedGraphShowRightArea(boolean value)
	{
		setBooleanSetting(K_SPEED_GRAPH_SHOW_RIGHT_AREA, value);
	}

	public long getAdsLastDisplayDate()
	{
		return storage.getLong(K_ADS_LAST_DISPLAY_DATE, DEFAULT_ADS_LAST_DISPLAY_DATE);
	}

	public void setAdsLastDisplayDate(long date)
	{
		setLongSetting(K_ADS_LAST_DISPLAY_DATE, date);
	}

	public boolean getShowTimeBar()
	{
		return storage.getBoolean(K_SHOW_TIME_BAR, DEFAULT_SHOW_TIME_BAR);
	}

	public boolean getUseOldMobileCountingInterface()
	{
		return storage.getBoolean(K_USE_OLD_MOBILE_COUNTING_INTERFACE, DEFAULT_USE_OLD_MOBILE_COUNTING_INTERFACE);
	}

	public void setUseOldMobileCountingInterface(boolean use)
	{
		setBooleanSetting(K_USE_OLD_MOBILE_COUNTING_INTERFACE, use);
	}

	public boolean getUbaIntroduce()
	{
		return storage.getBoolean(K_UBA_INTRODUCE, DEFAULT_UBA_INTRODUCE);
	}

	public void setUbaIntroduce(boolean value)
	{
		setBooleanSetting(K_UBA_INTRODUCE, value);
	}

	public String getUbaAltStatsSourceId()
	{
		return storage.getString(K_UBA_ALT_STATS_SOURCE_ID, DEFAULT_UBA_ALT_STATS_SOURCE_ID);
	}

	public void setUbaAltStatsSourceId(String id)
	{
		setStringSetting(K_UBA_ALT_STATS_SOURCE_ID, id);
	}

	public void deleteUbaAltStatsSourceId()
	{
		deleteSetting(K_UBA_ALT_STATS_SOURCE_ID);
	}

	public boolean getForegroundService()
	{
		return storage.getBoolean(K_FOREGROUND_SERVICE, DEFAULT_FOREGROUND_SERVICE);
	}

	public boolean getCountWimaxAsMobile()
	{
		return storage.getBoolean(K_COUNT_WIMAX_AS_MOBILE, DEFAULT_COUNT_WIMAX_AS_MOBILE);
	}

	public boolean getCountRoamingAsMobile()
	{
		return storage.getBoolean(K_COUNT_ROAMING_AS_MOBILE, DEFAULT_COUNT_ROAMING_AS_MOBILE);
	}

	public boolean getWidgetShowQuotaPercentUsed()
	{
		return storage.getBoolean(K_WIDGET_SHOW_QUOTA_PERCENT_USED, DEFAULT_WIDGET_SHOW_QUOTA_PERCENT_USED);
	}

	public boolean getWidgetShowQuotaDataUsed()
	{
		return storage.getBoolean(K_WIDGET_SHOW_QUOTA_DATA_USED, DEFAULT_WIDGET_SHOW_QUOTA_DATA_USED);
	}

	public boolean getWidgetShowTimeBar()
	{
		return storage.getBoolean(K_WIDGET_SHOW_TIME_BAR, DEFAULT_WIDGET_SHOW_TIME_BAR);
	}

	public boolean getWidgetUseColoredText()
	{
		return storage.getBoolean(K_WIDGET_USE_COLORED_TEXT, DEFAULT_WIDGET_USE_COLORED_TEXT);
	}

	public boolean getWidgetAlertWhenRoaming()
	{
		return storage.getBoolean(K_WIDGET_ALERT_WHEN_ROAMING, DEFAULT_WIDGET_ALERT_WHEN_ROAMING);
	}

	/**
	 * @return the stored language code, ex. 'en', 'it', or the code of the language currently in use
	 */
	public String getLanguage()
	{
		// The fallback is computed on each call, so while no language is stored the result follows
		// the current language.
		return storage.getString(K_LANGUAGE, Util.getCurrentLanguageCode(context));
	}

	/**
	 * -1 marks an absent key; the default is then stored, which also notifies Util through
	 * setFirstDayOfWeek.
	 */
	public int getFirstDayOfWeek()
	{
		int firstDayOfWeek = storage.getInt(K_FIRST_DAY_OF_WEEK, -1);

		if (firstDayOfWeek == -1)
		{
			firstDayOfWeek = DEFAULT_FIRST_DAY_OF_WEEK;
			setFirstDayOfWeek(firstDayOfWeek);
		}
		return firstDayOfWeek;
	}

	public void setFirstDayOfWeek(int firstDayOfWeek)
	{
		setIntSetting(K_FIRST_DAY_OF_WEEK, firstDayOfWeek);
		// Every stored change is passed on to Util, including the one made lazily by
		// getFirstDayOfWeek.
		Util.onFirstDayOfWeekChanged(firstDayOfWeek);
	}

	public boolean getUseWhiteText()
	{
		return storage.getBoolean(K_USE_WHITE_TEXT, DEFAULT_USE_WHITE_TEXT);
	}

	/**
	 * Writes the whole settings screen in one commit. Plan fields are rewritten only when type,
	 * value or start time differ from storage; language is kept when null, and a null alternate
	 * stats source removes that key. Parameter order is long and positional, so callers must match
	 * it exactly.
	 */
	public void save(long quota,
					 int planPeriodType,
					 int planPeriodValue,
					 Calendar planStartDate,

					 int warnLevel,
					 int pollIntervalId,

					 int notifIconVisibility,
					 boolean notifShouldVibrate,

					 boolean autoDisableMobileNetwork,
					 int autoDisableTechnology,
					 int autoDisableQuotaThresholdPct,
					 boolean autoReenableMobileNetwork,
					 boolean apndroidKeepMmsEnabled,

					 boolean widgetShowQuotaPercentUsed,
					 boolean widgetShowQuotaDataUsed,
					 boolean widgetUseColoredText,
					 boolean widgetAlertWhenRoaming,

					 boolean useOldMobileCountingInterface,

					 String language,
					 int firstDayOfWeek,

					 boolean showTimeBar,

					 boolean foregroundService,
					 boolean countWimaxAsMobile,

					 boolean widgetShowTimeBar,
					 boolean useWhiteText,

					 int autoRefreshIntervalSecs,
					 int autoRefreshPowerOffMinutes,

					 boolean notifHideOnSecureLockScreen,

					 boolean mslGraphVisible,
					 boolean mslTextVisible,
					 boolean mslTableVisible,
					 boolean mslUbaVisible,

					 String ubaAltStatsSourceId,

					 boolean countRoamingAsMobile)
	{
		// Missing keys read as -1, so on an empty store any real type, value or start time counts
		// as a change and the plan is written.
		boolean planPeriodChanged = (storage.getInt(K_PLAN_PERIOD_TYPE, -1) != planPeriodType) ||
				(storage.getInt(K_PLAN_PERIOD_VALUE, -1) != planPeriodValue) ||
				(storage.getLong(K_PLAN_CURRENT_START_TIME, -1L) != planStartDate.getTimeInMillis());


		SharedPreferences.Editor editor = storage.edit();

		editor.putLong(K_QUOTA, quota);

		if (planPeriodChanged)
		{
			editor.putInt(K_PLAN_PERIOD_TYPE, planPeriodType);
			editor.putInt(K_PLAN_PERIOD_VALUE, planPeriodValue);
			// For a monthly plan the start day is the plan start's day of month, for example a
			// start on the 15th stores 15; day and week plans store 1.
			editor.putInt(K_PLAN_PERIOD_MONTH_START_DAY, (planPeriodType == QPT_MONTH) ? (planStartDate.get(Calendar.DATE)) : 1);
			editor.putLong(K_PLAN_CURRENT_START_TIME, planStartDate.getTimeInMillis());
		}

		editor.putInt(K_WARN_LEVEL, warnLevel);
		editor.putInt(K_POLL_INTERVAL_ID, pollIntervalId);

		editor.putInt(K_NOTIF_VISIBILITY, notifIconVisibility);
		editor.putBoolean(K_MSL_GRAPH_VISIBLE, mslGraphVisible);
		editor.putBoolean(K_MSL_TEXT_VISIBLE, mslTextVisible);
		editor.putBoolean(K_MSL_TABLE_VISIBLE, mslTableVisible);
		editor.putBoolean(K_MSL_UBA_VISIBLE, mslUbaVisible);

		editor.putBoolean(K_NOTIF_HIDE_ON_SECURE_LOCK_SCREEN, notifHideOnSecureLockScreen);
		editor.putBoolean(K_NOTIF_SHOULD_VIBRATE, notifShouldVibrate);
		editor.putInt(K_AUTO_REFRESH_INTERVAL_SECS, autoRefreshIntervalSecs);
		editor.putInt(K_AUTO_REFRESH_POWER_OFF_MINUTES, autoRefreshPowerOffMinutes);

		editor.putBoolean(K_AUTO_DISABLE_MOBILE_NETWORK, autoDisableMobileNetwork);
		editor.putInt(K_AUTO_DISABLE_TECHNOLOGY, autoDisableTechnology);
		editor.putInt(K_AUTO_DISABLE_QUOTA_THRESHOLD_PCT, autoDisableQuotaThresholdPct);
		editor.putBoolean(K_AUTO_REENABLE_MOBILE_NETWORK, autoReenableMobileNetwork);
		editor.putBoolean(K_APNDROID_KEEP_MMS_ENABLED, apndroidKeepMmsEnabled);

		editor.putBoolean(K_WIDGET_SHOW_QUOTA_PERCENT_USED, widgetShowQuotaPercentUsed);
		editor.putBoolean(K_WIDGET_SHOW_QUOTA_DATA_USED, widgetShowQuotaDataUsed);
		editor.putBoolean(K_WIDGET_SHOW_TIME_BAR, widgetShowTimeBar);
		editor.putBoolean(K_WIDGET_USE_COLORED_TEXT, widgetUseColoredText);
		editor.putBoolean(K_WIDGET_ALERT_WHEN_ROAMING, widgetAlertWhenRoaming);
		// A null language leaves any stored language in place rather than clearing it.
		if (language != null)
		{
			editor.putString(K_LANGUAGE, language);
		}

		editor.putInt(K_FIRST_DAY_OF_WEEK, firstDayOfWeek);
		editor.putBoolean(K_SHOW_TIME_BAR, showTimeBar);
		editor.putBoolean(K_USE_WHITE_TEXT, useWhiteText);
		editor.putBoolean(K_USE_OLD_MOBILE_COUNTING_INTERFACE, useOldMobileCountingInterface);
		// Null removes the key, so the getter then returns its null default.
		if (ubaAltStatsSourceId != null)
		{
			editor.putString(K_UBA_ALT_STATS_SOURCE_ID, ubaAltStatsSourceId);
		}
		else
		{
			editor.remove(K_UBA_ALT_STATS_SOURCE_ID);
		}

		editor.putBoolean(K_FOREGROUND_SERVICE, foregroundService);
		editor.putBoolean(K_COUNT_WIMAX_AS_MOBILE, countWimaxAsMobile);
		editor.putBoolean(K_COUNT_ROAMING_AS_MOBILE, countRoamingAsMobile);

		editor.commit();

		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, "Saved Settings to storage");
		}
	}

	/**
	 * Used on a fresh install; the null language leaves the key unset so getLanguage tracks the
	 * current language, and the two literal falses fill the WiMAX counting and widget time bar
	 * positions.
	 */
	public void saveDefaults()
	{


		save(DEFAULT_QUOTA,
				DEFAULT_PLAN_PERIOD_TYPE,
				DEFAULT_PLAN_PERIOD_VALUE,
				DEFAULT_PLAN_CURRENT_START_DATE,

				DEFAULT_WARN_LEVEL,
				DEFAULT_POLL_INTERVAL_ID,

				DEFAULT_NOTIF_VISIBILITY,
				DEFAULT_NOTIF_SHOULD_VIBRATE,

				DEFAULT_AUTO_DISABLE_MOBILE_NETWORK,
				DEFAULT_AUTO_DISABLE_TECHNOLOGY,
				DEFAULT_AUTO_DISABLE_QUOTA_THRESHOLD_PCT,
				DEFAULT_AUTO_REENABLE_MOBILE_NETWORK,
				DEFAULT_APNDROID_KEEP_MMS_ENABLED,


				DEFAULT_WIDGET_SHOW_QUOTA_PERCENT_USED,
				DEFAULT_WIDGET_SHOW_QUOTA_DATA_USED,
				DEFAULT_WIDGET_USE_COLORED_TEXT,
				DEFAULT_WIDGET_ALERT_WHEN_ROAMING,

				DEFAULT_USE_OLD_MOBILE_COUNTING_INTERFACE,

				null, // no language stored; getLanguage() falls back to the current language
				DEFAULT_FIRST_DAY_OF_WEEK,

				DEFAULT_SHOW_TIME_BAR,

				DEFAULT_FOREGROUND_SERVICE,
				false,
				false,
				DEFAULT_USE_WHITE_TEXT,

				DEFAULT_AUTO_REFRESH_INTERVAL_SECS,
				DEFAULT_AUTO_REFRESH_POWER_OFF_MINUTES,

				DEFAULT_NOTIF_HIDE_ON_SECURE_LOCK_SCREEN,

				DEFAULT_MSL_GRAPH_VISIBLE,
				DEFAULT_MSL_TEXT_VISIBLE,
				DEFAULT_MSL_TABLE_VISIBLE,
				DEFAULT_MSL_UBA_VISIBLE,

				DEFAULT_UBA_ALT_STATS_SOURCE_ID,
				DEFAULT_COUNT_ROAMING_AS_MOBILE);
	}


	/**
	 * Unlike save, always rewrites every plan field and the add-on amount and window, then
	 * broadcasts a settings-changed intent after the commit. All three Calendar arguments must be
	 * non-null.
	 */
	public void saveDataPlan(long quota,
							 int planPeriodType,
							 int planPeriodValue,
							 Calendar planStartDate,

							 long addonQuota,
							 Calendar addonStartDate,
							 Calendar addonExpiryDate)
	{

		SharedPreferences.Editor editor = storage.edit();

		editor.putLong(K_QUOTA, quota);

		editor.putInt(K_PLAN_PERIOD_TYPE, planPeriodType);
		editor.putInt(K_PLAN_PERIOD_VALUE, planPeriodValue);
		// Same rule as save: a monthly plan keeps the start's day of month, any other type stores
		// 1.
		editor.putInt(K_PLAN_PERIOD_MONTH_START_DAY, (planPeriodType == QPT_MONTH) ? (planStartDate.get(Calendar.DATE)) : 1);
		editor.putLong(K_PLAN_CURRENT_START_TIME, planStartDate.getTimeInMillis());

		editor.putLong(K_ADDON_QUOTA, addonQuota);
		editor.putLong(K_ADDON_START_TIME, addonStartDate.getTimeInMillis());
		editor.putLong(K_ADDON_EXPIRY_TIME, addonExpiryDate.getTimeInMillis());

		editor.commit();
		// Tells the running service to take up the new plan
		context.sendBroadcast(new Intent("com.daltario.datausage.ACTION_SETTINGS_CHANGED"));
	}

	/**
	 * Returns 0 when no add-on has been stored.
	 */
	public long getAddonQuota()
	{
		return storage.getLong(K_ADDON_QUOTA, 0);
	}

	/**
	 * Private, so outside code changes the add-on amount only through saveDataPlan or
	 * adjustAddonDataAmount.
	 */
	private void setAddonQuota(long quota)
	{
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_ADDON_QUOTA, quota);
		editor.commit();
	}

	/**
	 * When no add-on start is stored the fallback is the moment of the call, so a time passed in
	 * earlier is not after it.
	 */
	public Calendar getAddonStartDate()
	{
		final Calendar date = Calendar.getInstance();
		date.setTimeInMillis(storage.getLong(K_ADDON_START_TIME, date.getTimeInMillis()));
		return date;
	}

	/**
	 * When no expiry is stored the fallback is the moment of the call, making the add-on window
	 * empty for earlier times.
	 */
	public Calendar getAddonExpiryDate()
	{
		final Calendar date = Calendar.getInstance();
		date.setTimeInMillis(storage.getLong(K_ADDON_EXPIRY_TIME, date.getTimeInMillis()));
		return date;
	}

	/**
	 * Returns the in-memory id, which is empty until one is loaded or fetched.
	 */
	@NonNull
	public static String getAdvertisingID()
	{
		return advertisingId;
	}

	/**
	 * Compares the analytics country code with each listed code; an upper-case or null code
	 * matches none and the result is true.
	 */
	public boolean canCollectAdId()
	{
		String country = AnalyticsUtil.getInstance().getCountryCode();
		for (String s : adIdBlackList)
		{
			if (s.equals(country))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks at most once per ADID_CHECK_INTERVAL. The timestamp is set right after the request
	 * starts, before the callback, so a failed lookup is not retried for a day.
	 */
	public void updateAdvertisingID()
	{
		final long now = System.currentTimeMillis();
		if (now - lastUpdateMs >= ADID_CHECK_INTERVAL)
		{
			if (canCollectAdId())
			{
				AdvertisingIdClient.getAdvertisingId(context, new AdvertisingIdClient.Listener()
				{
					@Override
					public void onAdvertisingIdClientFinish(AdvertisingIdClient.AdInfo adInfo)
					{
						// The in-memory id takes whatever the client returns, but only a non-empty
						// id is written to storage, and apply writes it in the background.
						advertisingId = adInfo.getId();
						if (advertisingId != null && !advertisingId.equals(""))
						{
							SharedPreferences.Editor editor = storage.edit();
							editor.putString(K_ADVERTISING_ID, advertisingId);
							editor.apply();
						}

						if (Log.isLoggable(TAG, Log.DEBUG))
						Log.d(TAG, "Get Ad Id:" + advertisingId);
					}

					@Override
					public void onAdvertisingIdClientFail(Exception exception)
					{
						Log.e(TAG, "onAdvertisingIdClientFail", exception);
					}
				});
			}
			else
			{
				// Clears only the in-memory id; the stored key remains, so a new process reloads
				// the previous id in the constructor.
				advertisingId = "";
			}

			lastUpdateMs = now;
		}
	}

	/**
	 * Generic access for keys that have no typed accessor here.
	 */
	public String getStringSetting(String key, String defaultV)
	{
		return storage.getString(key, defaultV);
	}

	public void setStringSetting(String key, String value)
	{
		SharedPreferences.Editor editor = storage.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Each of these helpers commits synchronously, one key per commit.
	 */
	private void setBooleanSetting(String key, Boolean value)
	{
		SharedPreferences.Editor editor = storage.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private void setIntSetting(String key, int value)
	{
		SharedPreferences.Editor editor = storage.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private void setLongSetting(String key, long value)
	{
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	private void deleteSetting(String key)
	{
		SharedPreferences.Editor editor = storage.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Copies the last installed version from the legacy key, if present.
	 */
	public void upgradeTo0_39_0()
	{
		final String lastInstalledOldVersion = getLastInstalledVersionOLD();
		if (lastInstalledOldVersion != null)
		{
			setLastInstalledVersion(lastInstalledOldVersion);
		}
	}


	/**
	 * Adjusts the mobile counting interface preference on KitKat and on Lollipop or newer.
	 *
	 * @return true if the preference changed
	 */
	public boolean upgradeTo0_41_9()
	{
		return setUsePreFroyoForKitkatAndLollipopOrNewer();
	}


	/**
	 * Compares the flag before and after, so the result reports a net change. On KitKat every
	 * device gets false; on Lollipop or newer every device first gets true and then the three
	 * listed device classes get false again. Example: a listed device on Lollipop holding false is
	 * written true then false, and false is returned.
	 */
	public boolean setUsePreFroyoForKitkatAndLollipopOrNewer()
	{
		final boolean oldUsePreFroyo = getUseOldMobileCountingInterface();

		if (Constants.androidSdkLevel == Build.VERSION_CODES.KITKAT)
		{
			setUsePreFroyoIfOnKitKatAndOnDevice(null, false);
		}
		else if (Constants.androidSdkLevel >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Order matters: the general rule runs first so the device-specific rule that follows
			// overrides it.
			setUsePreFroyoIfOnLollipopOrNewerAndOnDevice(null, true);
			setUsePreFroyoIfOnLollipopOrNewerAndOnDevice(new Class<?>[]{
					HtcOneM9.class,
					SamsungGalaxyS5_SMG900F.class,
					SamsungGalaxyS6EdgeLteA.class
			}, false);
		}

		return getUseOldMobileCountingInterface() != oldUsePreFroyo;
	}

	private boolean setUsePreFroyoIfOnKitKatAndOnDevice(Class<?>[] deviceClasses, boolean usePreFroyo)
	{
		return setUsePreFroyoIfOnAndroidVersionOnDevice(Build.VERSION_CODES.KITKAT, false, deviceClasses, usePreFroyo);
	}

	private boolean setUsePreFroyoIfOnLollipopOrNewerAndOnDevice(Class<?>[] deviceClasses, boolean usePreFroyo)
	{
		return setUsePreFroyoIfOnAndroidVersionOnDevice(Build.VERSION_CODES.LOLLIPOP, true, deviceClasses, usePreFroyo);
	}

	/**
	 * Applies usePreFroyo when the SDK level matches, exactly or at or above versionCode depending
	 * on allVersionsAfter, and when deviceClasses is null or includes the host device. Returns
	 * whether the stored flag changed.
	 */
	private boolean setUsePreFroyoIfOnAndroidVersionOnDevice(int versionCode, boolean allVersionsAfter, Class<?>[] deviceClasses, boolean usePreFroyo)
	{
		boolean changed = false;

		final boolean match = allVersionsAfter ?
				(Constants.androidSdkLevel >= versionCode) :
				(Constants.androidSdkLevel == versionCode);

		if (match)
		{
			final boolean oldUsePreFroyo = getUseOldMobileCountingInterface();
			boolean newUsePreFroyo;

			if (deviceClasses != null)
			{
				// Uses the host device recorded in Constants, not the one cached by getHostDevice.
				final Class<? extends Device> hostDeviceClass = Constants.hostDevice.getClass();

				// initially assume condition is not matched
				newUsePreFroyo = oldUsePreFroyo;

				//...but assume condition match if the host device is one of the supplied classes
				for (Class<?> devCls : deviceClasses)
				{
					// isAssignableFrom also matches subclasses of a listed device class; the first
					// match wins.
					if (devCls.isAssignableFrom(hostDeviceClass))
					{
						newUsePreFroyo = usePreFroyo;
						break;
					}
				}
			}
			else
			{
				newUsePreFroyo = usePreFroyo;
			}

			// Writes only when the value differs, so a call that keeps the current value performs
			// no commit.
			changed = newUsePreFroyo != oldUsePreFroyo;
			if (changed)
			{
				setUseOldMobileCountingInterface(newUsePreFroyo);
			}
		}

		return changed;
	}

	/**
	 * Reduces the stored add-on amount by usage beyond the base quota, but only while dateTimeNow
	 * lies strictly inside the add-on window. Each call subtracts the whole overage from the
	 * amount stored now.
	 */
	public void adjustAddonDataAmount(long mobileAmountUsed, Calendar dateTimeNow)
	{
		// Example: quota 1000 and usage 1200 give an overage of 200; usage at or below the quota
		// gives zero or less and nothing changes.
		final long mobileUsageAmount = mobileAmountUsed - getQuota();
		if (mobileUsageAmount > 0 && dateTimeNow.after(getAddonStartDate()) && dateTimeNow.before(getAddonExpiryDate()))
		{
			long newQuotaAmount = getAddonQuota() - mobileUsageAmount;
			// Example: add-on 500 with an overage of 800 gives -300, which is stored as 0; an
			// overage of 200 would leave 300.
			if (newQuotaAmount < 0)
			{
				newQuotaAmount = 0;
			}
			//changed?
			if (newQuotaAmount != getAddonQuota())
			{
				setAddonQuota(newQuotaAmount);
			}
		}
	}
}
