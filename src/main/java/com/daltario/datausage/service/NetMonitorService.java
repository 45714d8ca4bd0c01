/*
 * Runs a long-lived Android service that keeps data-usage counters current, rolls them over at
 * day, week, month and plan boundaries, and broadcasts usage and quota status to the rest of the
 * app. Work starts in onCreate, onStartCommand, the ServiceBinder and the broadcast actions
 * handled by ServiceBroadcastReceiver. Most of these either update counters through NetworkMonitor
 * or set refreshRequest or settingsChanged and then wake or start the monitor thread. The thread
 * (doRun) polls every pollInterval, and it and the receiver both run under the static lock, so an
 * iteration never overlaps a counter change. Period boundaries live in Calendar fields, are
 * persisted through StartEndDatesDao and are moved forward by checkIfPeriodsEnded. The last
 * observed connection state is kept in mobileNetworkState and compared against fresh readings by
 * checkConnectivity.
 */
package com.daltario.datausage.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Spanned;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.UpdateMgr;
import com.daltario.datausage.analytics.AnalyticsMgr;
import com.daltario.datausage.compatibility.Compat;
import com.daltario.datausage.device.Device;
import com.daltario.datausage.device.DeviceContext;
import com.daltario.datausage.device.DeviceMgr;
import com.daltario.datausage.net.ConnectivityWatchdog;
import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.net.disabling.DataEnabledSettingWatcher;
import com.daltario.datausage.net.disabling.G3WNetworkDisabler;
import com.daltario.datausage.net.disabling.MobileNetworkDisabler;
import com.daltario.datausage.net.disabling.MobileNetworkDisablingMgr;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.UsageCounters;
import com.daltario.datausage.usage.byapp.StdAppUsageUpdater;
import com.daltario.datausage.util.LogUtils;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class NetMonitorService extends Service implements Runnable, PlanStartDateGetter,
        ConnectivityWatchdog.ConnectivityChecker {
    /**
     * Extra keys for the intents this service broadcasts; they are public so listeners can read
     * the extras, and changing a string changes the key a listener must ask for.
     */
    public static final String _3GDOG_CONNECTED = "3gdog.connected"; // Intent parameters
    public static final String _3GDOG_LAST_DATA_CHANGE_TIME = "3gdog.lastDataChangeTime";
    public static final String _3GDOG_MOBILE_CTRS = "3gdog.mobileCtrs";
    public static final String _3GDOG_WIFI_CTRS = "3gdog.wifiCtrs";
    public static final String _3GDOG_ROAMING_CTRS = "3gdog.roamingCtrs";
    public static final String _3GDOG_ROAMING_NEW_STATUS = "3gdog.roamingNewStatus";
    public static final String _3GDOG_PERCENT_USED = "3gdog.percentUsed";
    public static final String _3GDOG_STATUS = "3gdog.status"; // Will contain the ordinal of a UsageStatus value
    public static final String _3GDOG_STATUS_LABEL = "3gdog.statusLabel";
    public static final String _3GDOG_DETAILED_STATUS = "3gdog.detailedStatus";
    public static final String _3GDOG_STATUS_COLOR = "3gdog.statusColor";
    public static final String _3GDOG_PROJECTED_PERCENT_USED = "3gdog.projectedPercentUsed";
    public static final String _3GDOG_PROJECTED_BYTES_USED = "3gdog.projectedBytesUsed";
    public static final String _3GDOG_PROJECTED_STATUS = "3gdog.projectedStatus";
    public static final String _3GDOG_PLAN_PERIOD_TYPE = "3gdog.planPeriodType";
    public static final String _3GDOG_PLAN_PERIOD_VALUE = "3gdog.planPeriodValue";
    public static final String _3GDOG_PLAN_START_DATE_MS = "3gdog.planStartDateMs";
    public static final String _3GDOG_PLAN_END_DATE_MS = "3gdog.planEndDateMs";
    public static final String _3GDOG_PLAN_TIME_PERCENT = "3gdog.planTimePercent";
    public static final String _3GDOG_INITIAL_SETUP = "3gdog.initialSetup";

    /**
     * ConnectivityManager type constants grouped as the mobile network types; package-private, so
     * the whole service package can see them.
     */
    static int[] MOBILE_NET_TYPES = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_MMS,
            ConnectivityManager.TYPE_MOBILE_SUPL, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI};

    private static final String MONITOR_THREAD_NAME = "3GW Net Monitor thread";
    /**
     * 86,400,000 ms, used to turn an elapsed time in milliseconds into days when deciding whether
     * a usage projection is possible.
     */
    private static final long MS_PER_DAY = 1000L * 60 * 60 * 24;
    private static final int USAGE_NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_JB_MIN_INTERVAL_MS = 15000;
    /**
     * Timeout of the partial wake lock taken when the midnight alarm fires; the lock releases
     * itself after this time, so nothing has to release it explicitly.
     */
    private static final long MIDNIGHT_ALARM_WAKE_UP_TIME = 15000; // 15 sec.
    
    /**
     * Keys under which TechParamsHelper persists the last seen API level and device model; each
     * start compares the stored values with the current ones.
     */
    private static final String K_ANDROID_VERSION_CODE = "androidVersionCode";
    private static final String K_DEVICE_MODEL = "deviceModel";

    private static final String TAG = "3gw.Service";
    private static final String TAG_TRAFFIC_DATA = "SDK.TrafficData";
    /**
     * Minimum counted days before calcProjectedExchangedBytes produces a projection; with less
     * than one day it returns -1 and the projected status is UNDETERMINED.
     */
    private static final double PROJECTION_MIN_DAYS_COUNTED = 1;
    private static final boolean CHECK_MONITOR_THREAD_HEALTH = false;
    /**
     * Copied into isMonitorThreadPermanent in onCreate; when true the thread re-checks
     * connectivity every iteration, ignores the single-iteration flag and exits only when a stop
     * request interrupts it.
     */
    private static final boolean IS_MONITOR_THREAD_PERMANENT = true;

    /**
     * 15 min = 900,000 ms; the data-changed broadcast goes out at least this often even when
     * neither counter total has changed.
     */
    private static final long MAX_TIME_BETWEEN_DATA_CHANGED_INTENTS_MS = 15 * 60 * 1000;

    /**
     * Resolved once when the class loads; checkConnectivity asks it whether the mobile counting
     * method has to be checked again for the current device context.
     */
    private static Device hostDevice = DeviceMgr.getInstance().getHostDevice();

    /**
     * Static monitor shared by each monitor thread iteration and by every
     * ServiceBroadcastReceiver.onReceive, so counter updates, period rollovers and status
     * computation are serialized; being static, it is the same object for every service instance.
     */
    public static Object getLock() {
        return lock;
    }

    private static Object lock = new Object();

    private static int apiLevel = Constants.androidSdkLevel;

    /**
     * Current period boundaries; each end date is the last millisecond of its period (start plus
     * the period length minus 1 ms), and checkIfPeriodsEnded compares the current time against
     * these end dates.
     */
    private Context context;
    private Calendar planStartDate;
    private Calendar planEndDate;
    private Calendar dayStartDate;
    private Calendar dayEndDate;
    private Calendar weekStartDate;
    private Calendar weekEndDate;
    private Calendar monthStartDate;
    private Calendar monthEndDate;

    private SettingsMgr settingsMgr;
    private StartEndDatesDao startEndDatesDao;
    private NetworkMonitor networkMonitor;

    /**
     * Created by startMonitorThread and set to null either by stopMonitorThread after a successful
     * stop or by doRun when its loop ends.
     */
    private Thread monitorThread;
    private MonitorThreadHealthChecker monitorThreadHealthChecker;
    /**
     * Volatile because callers on other threads write these flags and the monitor thread reads
     * them between iterations.
     */
    private volatile boolean threadSingleIteration;
    private volatile boolean pendingStopRequest;
    private boolean isMonitorThreadPermanent;

    private BroadcastReceiver receiver;
    private boolean isAppUsageCountingSupported;
    /**
     * Sleep between two monitor iterations, in milliseconds; the screen-on receiver in doRun also
     * uses it as the minimum age of the last traffic update before it wakes the thread early.
     */
    private long pollInterval = 60000L;
    private boolean serviceInForeground;

    /**
     * Set to 0 at each thread start, so on the first iteration nowMs minus 0 exceeds the 15 min
     * limit and a broadcast is always sent.
     */
    private long lastDataChangedIntentTimeMs; // time when data changed intent has been broadcast last time

    private NotificationManager notificationMgr;
    /**
     * Cleared on settings changes and on usage status changes.
     */
    private long lastNotifTimeMs;

    /**
     * Usage in bytes at which the status turns from OK to WARNING, computed by
     * recalculateQuotaWarningThreshold from the quota and the warning percentage.
     */
    private long quotaWarningThreshold;
    private int statusColorOk;
    private int statusColorWarning;
    private int statusColorCritical;

    /**
     * Set by the receiver when settings change and cleared by the monitor thread after the
     * iteration that handles it; while set, that iteration also calls the disabler's
     * onSettingsChanged.
     */
    private volatile boolean settingsChanged;

    private long threadLastIterationMs;
    /**
     * Status of the previous iteration; it starts as UNDETERMINED in onCreate, and the first
     * computed status is always OK, WARNING or CRITICAL, so it always counts as a change.
     */
    private UsageStatus oldStatusUsed;
    private UsageStatus statusUsed;

    private DataEnabledSettingWatcher dataEnabledSettingWatcher;
    private StdAppUsageUpdater stdAppUsageUpdater;
    private MobileNetworkDisablingMgr mobileNetworkDisablingMgr;

    /**
     * Nullable caches: null means the check has not run yet in this process, and afterwards the
     * stored answer is returned, so each set of update actions runs at most once per process.
     */
    private static Boolean hasAndroidVersionChanged;
    private static Boolean hasDeviceModelChanged;
    private static Boolean has3gwVersionChanged;
    private String[] WEEK_DAYS;

    /**
     * Returned by onBind; bound clients use it to reach the service instance or to request a
     * refresh.
     */
    private final IBinder binder = new ServiceBinder();
    private G3WNetworkDisabler builtinDisabler;

    /**
     * Last mobile connection state seen by checkConnectivity; it starts as UNDETERMINED, and
     * outside connectivity changes it is passed to updateTraffic as both the new and the old
     * state.
     */
    private MobileConnectionState mobileNetworkState;
    /**
     * Volatile so a request set on the main thread or a binder thread is seen by the monitor
     * thread; doRun only compares it with NONE and resets it after every iteration.
     */
    private volatile RefreshRequestType refreshRequest;

    /**
     * Compares the stored API level with the running one; on a first install nothing is stored,
     * the default -1 differs from any real level, and UpdateMgr is told the previous version was
     * -1.
     */
    public static boolean actionsIfAndroidVersionChanged(Context context) {
        if (hasAndroidVersionChanged == null) {
            int prevAndroidVersion = (int)TechParamsHelper.getLongParam(context,
                    K_ANDROID_VERSION_CODE, -1);
            // The cache is set before the update actions run, so if onAndroidVersionUpdated
            // throws, later calls in this process return true without retrying and the new level
            // stays unstored.
            hasAndroidVersionChanged = apiLevel != prevAndroidVersion;
            if (hasAndroidVersionChanged) {
                UpdateMgr updateMgr = new UpdateMgr(context);
                updateMgr.onAndroidVersionUpdated(prevAndroidVersion, apiLevel);
                TechParamsHelper.storeLongParam(context, K_ANDROID_VERSION_CODE, apiLevel);
            }
        }
        return hasAndroidVersionChanged;
    }

    /**
     * A model never stored loads as null; equals(null) is false, so a first run counts as a model
     * change and UpdateMgr receives null as the previous model.
     */
    public static boolean actionsIfDeviceModelChanged(Context context) {
        if (hasDeviceModelChanged == null) {
            String currentDeviceModel = Build.MODEL;
            String prevDeviceModel = TechParamsHelper.loadStringParam(context, K_DEVICE_MODEL, null);
            hasDeviceModelChanged = !currentDeviceModel.equals(prevDeviceModel);
            if (hasDeviceModelChanged) {
                UpdateMgr updateMgr = new UpdateMgr(context);
                updateMgr.onDeviceModelChanged(prevDeviceModel, currentDeviceModel);
                TechParamsHelper.storeStringParam(context, K_DEVICE_MODEL, currentDeviceModel);
            }
        }
        return hasDeviceModelChanged;
    }

    /**
     * Detection is left to UpdateMgr.on3gwUpdated; its answer is cached like the two checks above,
     * so the update actions run at most once per process.
     */
    public static boolean actionsIf3gwVersionChanged(Context context) {
        if (has3gwVersionChanged == null) {
            UpdateMgr updateMgr = new UpdateMgr(context);
            has3gwVersionChanged = updateMgr.on3gwUpdated();
        }
        return has3gwVersionChanged;
    }

    /**
     * Computes the inclusive end of a plan period starting at startDate: day and week types add 1
     * or 7 days per unit, and the month type adds months and then corrects the day against
     * planStartDay. Any other type adds nothing before the final 1 ms subtraction. Example: day
     * type, value 3, start 10 Jan 00:00 gives 13 Jan 00:00 minus 1 ms, that is 12 Jan
     * 23:59:59.999.
     */
    public static Calendar calcPlanEndDate(Calendar startDate, int planPeriodType, int planPeriodValue,
                                           int planStartDay) {
        // The clone keeps the caller's Calendar unchanged; calcPlanStartEndDates passes the
        // planStartDate field here.
        Calendar endDate = (Calendar)startDate.clone();
        switch (planPeriodType) {
            case SettingsMgr.QPT_DAY:
                endDate.add(Calendar.DAY_OF_MONTH, planPeriodValue); break;
            case SettingsMgr.QPT_WEEK:
                endDate.add(Calendar.DAY_OF_MONTH, 7 * planPeriodValue); break;
            case SettingsMgr.QPT_MONTH: {
                // Calendar.add clamps the day to the length of the target month, so 31 Jan plus
                // one month gives 28 or 29 Feb instead of rolling into March.
                endDate.add(Calendar.MONTH, planPeriodValue);
                int endDateDay = endDate.get(Calendar.DAY_OF_MONTH);
                if (endDateDay == planStartDay) {
                }
                else if (endDateDay == 1) {
                    // The end date rolled over to the first day of the next month
                    Calendar tmpEndDate = (Calendar)endDate.clone();
                    // Walks back from the 1st until the day number reaches planStartDay. Example:
                    // start 1 Mar, planStartDay 31, one month: 1 Apr becomes 31 Mar, the loop
                    // stops and the end is 30 Mar 23:59:59.999, so the next plan starts on the
                    // 31st. If the previous month is too short (start 1 Apr, planStartDay 31), the
                    // first step gives 30, the condition fails and the end stays 1 May.
                    do {
                        // Move end date day backwards until getting the day number as the start day
                        tmpEndDate.add(Calendar.DAY_OF_MONTH, -1);
                        endDateDay = tmpEndDate.get(Calendar.DAY_OF_MONTH);
                        if (endDateDay == planStartDay)
                            endDate = tmpEndDate;
                    }
                    while (endDateDay > planStartDay);
                }
                else {
                    // A clamped date such as 28 Feb from 31 Jan moves to 1 Mar, so after the 1 ms
                    // subtraction the period covers the whole short month up to 28 Feb
                    // 23:59:59.999.
                    endDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            }
        }
        // Subtracting 1 ms makes the end inclusive, so the next period can start exactly at the
        // computed date with no overlap.
        endDate.add(Calendar.MILLISECOND, -1);
        return endDate;
    }

    /**
     * Returns the field itself, not a copy; a caller that changes it changes the service's plan
     * start until calcPlanStartEndDates reloads it from settings.
     */
    @Override
    public Calendar getPlanStartDate() {
        return planStartDate;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.setLocaleForApp(context, settingsMgr.getLanguage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "onCreate called");
        // The application context is kept because it is passed to helpers and managers and used by
        // the receivers long after onCreate returns.
        context = getApplicationContext();
        serviceInForeground = false;
        isMonitorThreadPermanent = IS_MONITOR_THREAD_PERMANENT;
        if (isMonitorThreadPermanent) {
        }
        monitorThreadHealthChecker = null;
        settingsMgr = SettingsMgr.getInstance(context);
        settingsChanged = false;

        Util.setLocaleForApp(context, settingsMgr.getLanguage()); // Must be done before getResources
        Util.onFirstDayOfWeekChanged(settingsMgr.getFirstDayOfWeek());
        getResources();
        statusColorOk = Color.GREEN;
        statusColorWarning = Color.YELLOW;
        statusColorCritical = Color.RED;

        // The shared disabling manager supplies both the built-in disabler, used by the
        // enable/disable actions, and the disabler chosen each time in getDisabler.
        mobileNetworkDisablingMgr = MobileNetworkDisablingMgr.createOrGetInstance(context, settingsMgr);
        builtinDisabler = mobileNetworkDisablingMgr.getBuiltinDisabler();
        dataEnabledSettingWatcher = new DataEnabledSettingWatcher(context);

        // The DAO must exist before loadStartEndDates, which reads the stored boundaries and
        // writes any it recalculates; plan dates and the warning threshold are also set there
        // before anything reads them.
        startEndDatesDao = new StartEndDatesDao(context);
        loadStartEndDates();

        // Hands this service to NetworkMonitor; the service implements PlanStartDateGetter and
        // ConnectivityWatchdog.ConnectivityChecker.
        networkMonitor = NetworkMonitor.createOrGetInstance(context, this, settingsMgr);

        settingsMgr.markInitialSetupCompleted();
        // stdAppUsageUpdater is created only when per-app counting is available, so every later
        // use is guarded by isAppUsageCountingSupported; without the guard the field would be
        // null.
        isAppUsageCountingSupported = AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(context);
        if (isAppUsageCountingSupported)
            stdAppUsageUpdater = StdAppUsageUpdater.createOrGetInstance(context);

        oldStatusUsed = UsageStatus.UNDETERMINED;

        notificationMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 13+ RECEIVER_NOT_EXPORTED limits delivery to this app; on older versions the
        // receiver is registered with a permission named after the package, so broadcasters must
        // hold it.
        receiver = new ServiceBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.daltario.datausage.ACTION_SETTINGS_CHANGED");
        intentFilter.addAction("com.daltario.datausage.ACTION_DATABASE_RESTORED");
        intentFilter.addAction("com.daltario.datausage.ACTION_DISABLE_NETWORK");
        intentFilter.addAction("com.daltario.datausage.ACTION_ENABLE_NETWORK");
        intentFilter.addAction("com.daltario.datausage.ACTION_MIDNIGHT_REACHED");
        intentFilter.addAction("com.daltario.datausage.ACTION_REFRESH_NOW");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_MOBILE_PLAN_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_MOBILE_DAY_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_MOBILE_WEEK_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_MOBILE_MONTH_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_WIFI_PLAN_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_WIFI_DAY_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_WIFI_WEEK_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_WIFI_MONTH_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_ROAMING_PLAN_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_ROAMING_DAY_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_ROAMING_WEEK_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_SET_ROAMING_MONTH_CTRS");
        intentFilter.addAction("com.daltario.datausage.ACTION_RESET_ALL_CTRS");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

        refreshRequest = RefreshRequestType.NONE;
        setMidnightAlarm();

        // Starting from UNDETERMINED with both flags true makes the first check broadcast the
        // roaming and connection status and, depending on the current connection, start the
        // monitor thread or request a refresh.
        mobileNetworkState = MobileConnectionState.UNDETERMINED;
        checkConnectivity(true, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "onStart called");
        handleStart(intent, startId);
    }

    /**
     * @see Service#onStart(Intent, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "onStartCommand called");
        handleStart(intent, startId);
        // START_STICKY asks the system to recreate the service after it is killed, and the restart
        // delivers a null intent, which handleStart treats as a full connectivity check plus a
        // refresh.
        return START_STICKY;
    }

    /**
     * The version and model checks run on every start but act only once per process because of
     * their cached results. Intent extras select the remaining work: the 3GW update check after an
     * app update, a refresh after boot or when external apps become available, and an explicit
     * connectivity check.
     */
    public void handleStart(Intent intent, int startId) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format("handleStart called (intent=%s)", intent));
        actionsIfAndroidVersionChanged(context); // if the user has updated the Android version
        actionsIfDeviceModelChanged(context); // if the device model has changed
        if (intent != null) {
            if (intent.getBooleanExtra("autoStartedAfterUpdate", false))
                actionsIf3gwVersionChanged(context); // if the user has updated 3GW
            if (intent.getBooleanExtra("autoStartedFromBoot", false))
                refreshNow(false);
            else if (intent.getBooleanExtra("autoStartedOnExtAppsAvail", false))
                refreshNow(false);
            if (intent.getBooleanExtra("checkConnectivity", false))
                checkConnectivity(true, true);
        }
        else {
            // With a null intent there is no flag to go by, so both a connectivity check and a
            // refresh are performed; the connectivity check runs first so the refresh sees the
            // current mobile state.
            checkConnectivity(true, true); // Just to be sure we get the current mobile connection state first
            refreshNow(false); // Note: checkConnectivity may already post a refresh request
        }
        // Runs on every start, whatever the intent.
        networkMonitor.reportAnalyticsDataSomeTimeTodayIfNeeded();
    }

    private void startSettingsActivity() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "onDestroy called");
        try {
            networkMonitor.updateTraffic(TrafficUpdateCause.SHUTDOWN, mobileNetworkState, mobileNetworkState);
            networkMonitor.saveAnalyticsState();
            stopMonitorThread(2000);
            unregisterReceiver(receiver);
            dataEnabledSettingWatcher.unregisterDataEnabledSettingObserver();
        }
        catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLowMemory() {
        try {
            if (Log.isLoggable(TAG, Log.WARN)) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                Log.w(TAG, String.format("onLowMemory called: available memory=%d", mi.availMem));
                LogUtils.error(context, "NetMonitorService.onLowMemory", null); // Just for a report
            }
        }
        catch (Exception e) {
        }
        super.onLowMemory();
    }

    /**
     * Returns null when the manager has no disabler for this device; in that case automatic
     * disabling is switched off in the settings every time this is called.
     */
    private MobileNetworkDisabler getDisabler() {
        MobileNetworkDisabler disablerToUse = mobileNetworkDisablingMgr.getDisablerToUse();
        if (disablerToUse == null)
            settingsMgr.setAutoDisableMobileNetwork(false); // No disabler available: turn automatic disabling off
        return disablerToUse;
    }

    /**
     * Arms a one-shot exact alarm for the next local midnight; for example, a call at 14:30 sets
     * it for 00:00 the next day. Because the intent and request code 0 are the same on every call,
     * the PendingIntent is the same, so each call replaces the pending alarm. The midnight handler
     * calls this again to arm the following night.
     */
    private void setMidnightAlarm() {
        Calendar alarmDate = Util.getTodayAt00h00();
        alarmDate.add(Calendar.DAY_OF_MONTH, 1);

        Intent midnightReached = new Intent("com.daltario.datausage.ACTION_MIDNIGHT_REACHED");
        PendingIntent midnightReachedSender = PendingIntent.getBroadcast(context, 0, midnightReached,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        AlarmManager amgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        Compat.setExactAlarmAndAllowWhileIdle(amgr, AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), midnightReachedSender);
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Set Midnight alarm.");
    }

    /**
     * doRun only checks whether the request is NONE, so NORMAL and AUTO both force a broadcast on
     * the next iteration. A running thread is interrupted out of its sleep; otherwise a
     * single-iteration thread is started.
     */
    private void refreshNow(boolean autoRefresh) {
        refreshRequest = autoRefresh ? RefreshRequestType.AUTO :
                RefreshRequestType.NORMAL;
        if (isMonitorThreadRunning()) {
            monitorThread.interrupt(); // Will force the thread to refresh ASAP
        }
        else {
            startMonitorThread(true, true);
        }
    }

    /**
     * A thread that has finished its run method is not alive, so a stale non-null reference still
     * counts as not running.
     */
    private boolean isMonitorThreadRunning() {
        return monitorThread != null && monitorThread.isAlive();
    }

    /**
     * Synchronized on the service instance, not the static lock, so start and stop calls do not
     * overlap. Returns true only when a new thread was started; with a permanent thread
     * forOneCycleOnly is merely cleared after the first pass and the thread keeps running. The
     * health checker is started only if one exists.
     */
    private synchronized boolean startMonitorThread(boolean forOneCycleOnly, boolean startMonitorThreadHealthChecker) {
        boolean alreadyRunning = isMonitorThreadRunning();
        if (!alreadyRunning) { // Only allow one thread
            monitorThread = new Thread(this);
            monitorThread.setName(MONITOR_THREAD_NAME);
            threadSingleIteration = forOneCycleOnly;
            // The stop flag of a previous thread is cleared before the new thread runs, so the new
            // thread does not exit at once.
            pendingStopRequest = false;
            monitorThread.start();
        }

        if (startMonitorThreadHealthChecker && monitorThreadHealthChecker != null)
            monitorThreadHealthChecker.startCheckingMonitorThreadHealth();

        return !alreadyRunning;
    }

    /**
     * Default start: a continuous thread, plus the health checker if one exists.
     */
    private boolean startMonitorThread() {
        return startMonitorThread(false, true);
    }

    /**
     * Sets the stop flag and interrupts the thread, then waits up to timeoutMs for it to end.
     * Returns false when the thread is still alive, leaving monitorThread set and the health
     * checker running; returns true only when a running thread was actually stopped.
     */
    private synchronized boolean stopMonitorThread(long timeoutMs,
                                                   boolean stopMonitorThreadHealthChecker) {
        final String funcName = "stopMonitorThread";

        boolean alreadyStopped = !isMonitorThreadRunning();
        if (!alreadyStopped) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Request thread to STOP...");
            pendingStopRequest = true;
            monitorThread.interrupt();
            // A timeout of 0 skips join entirely, because Thread.join(0) would wait without limit.
            if (timeoutMs > 0) {
                try {
                    monitorThread.join(timeoutMs);
                }
                catch (InterruptedException ignore) {
                }
            }
            if (monitorThread.isAlive()) {
                Log.w(TAG, String.format("%s: monitor thread still alive after %d ms",
                        funcName, timeoutMs));
                return false;
            }
        }
        monitorThread = null;
        if (stopMonitorThreadHealthChecker && monitorThreadHealthChecker != null)
            monitorThreadHealthChecker.stopCheckingMonitorThreadHealth();
        return !alreadyStopped;
    }

    private synchronized boolean stopMonitorThread(long timeoutMs) {
        return stopMonitorThread(timeoutMs, true);
    }

    synchronized void restartMonitorThread() {
        // If the old thread does not end within 2 s, startMonitorThread still finds it alive and
        // starts nothing, so no second thread is created.
        stopMonitorThread(2000, false); // First, request the thread to stop and wait up to 2 s for it to end; don't stop the thread health checker (simply keep running)
        startMonitorThread(false, false); // Then, start the new thread instance
        Log.w(TAG, "Service monitor thread forced to restart.");
    }

    /**
     * Catching Throwable makes any failure end the thread with one log line that has the exception
     * class and message, not the stack trace.
     */
    @Override
    // Note: for clarity of the log, this function just wraps calls to doRun
    //  the whole code is in the doRun function
    public void run() {
        try {
            doRun();
        } catch (Throwable e) { // Any exception would be lost here - log it
            String excClassName = e.getClass().getSimpleName();
            String excMsg = e.getMessage();
            Log.e(TAG, String.format("Monitor thread: exception %s: %s", excClassName, excMsg));
        }
    }

    /**
     * Loop body of the monitor thread: each pass, under the static lock, updates traffic, decides
     * whether to broadcast, sends the data-changed intent and rolls periods over. Then it either
     * exits, repeats at once after a rollover, or sleeps for pollInterval until the time runs out
     * or an interrupt arrives. The screen-on receiver exists only while this loop runs.
     */
    public void doRun() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            int pid = android.os.Process.myPid();
            int tid = android.os.Process.myTid();
            Log.i(TAG, String.format("Monitor thread started, pid=%d, tid=%d", pid, tid));
        }

        // Wakes the thread when the screen turns on if the last traffic update is at least
        // pollInterval old. Example with pollInterval 60,000: an update 90 s ago causes an
        // interrupt, one 20 s ago does not, and a last update time of 0 (no update yet) is
        // ignored.
        BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                long lastUpdateTrafficMs = networkMonitor.getLastTimeUpdatedMs();
                if (lastUpdateTrafficMs > 0) {
                    long timeFromLastUpdateMs = System.currentTimeMillis() - lastUpdateTrafficMs;
                    if (timeFromLastUpdateMs >= pollInterval)
                        monitorThread.interrupt();
                }
            }
        
        };
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        // Start at -1 so that non-negative totals on the first pass count as a usage change.
        long oldTotalPlan = -1, oldTotalPlanWifi = -1;

        lastNotifTimeMs = 0;
        lastDataChangedIntentTimeMs = 0;

        String stopReason;

        while (true) {
            boolean periodEnded;
            // The whole iteration holds the static lock, so a receiver handler cannot change
            // counters or dates halfway through the status calculation or the rollover.
            synchronized (getLock()) {
                long nowMs = System.currentTimeMillis();
                threadLastIterationMs = nowMs;

                if (isMonitorThreadPermanent) { // "Permanent" type thread must verify the connectivity each iteration
                    // to properly react on the switch between Wifi and mobile
                    checkConnectivity(false, false);
                }

                // REFRESH is not a state transition, so the stored state is passed as both the new
                // and the old state.
                NetworkMonitor.UpdateTrafficInfo utInfo =
                        networkMonitor.updateTraffic(TrafficUpdateCause.REFRESH, mobileNetworkState, mobileNetworkState);
                long totalPlan = utInfo.rxPlan + utInfo.txPlan;
                long totalPlanWifi = utInfo.rxPlanWifi + utInfo.txPlanWifi;
                long startCountingDateMs = utInfo.startCountingDateMs;
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, String.format("Mobile: Total=%d (Received=%d, Sent=%d)",
                            totalPlan, utInfo.rxPlan, utInfo.txPlan));
                    Log.d(TAG, String.format("Wifi:   Total=%d (Received=%d, Sent=%d)",
                            totalPlanWifi, utInfo.rxPlanWifi, utInfo.txPlanWifi));
                }
                // Usage counts as changed when either the mobile or the Wi-Fi plan total differs
                // from the previous iteration.
                boolean usageChanged = !(totalPlan == oldTotalPlan && totalPlanWifi == oldTotalPlanWifi);
                boolean forceBroadcast =
                        nowMs - lastDataChangedIntentTimeMs > MAX_TIME_BETWEEN_DATA_CHANGED_INTENTS_MS;

                if (refreshRequest != RefreshRequestType.NONE || settingsChanged ||
                        usageChanged || forceBroadcast) {

                    // The disabler sees the settings change before the usage change, both with the
                    // same mobile plan total.
                    MobileNetworkDisabler disablerToUse = getDisabler();
                    if (disablerToUse != null) {
                        if (settingsChanged) {
                            disablerToUse.onSettingsChanged(totalPlan);
                        }
                        if (usageChanged) {
                            disablerToUse.onQuotaUsageChanged(totalPlan);
                        }
                    }

                    long quota = settingsMgr.getQuota();
                    // Floating-point division, so a quota of 0 gives Infinity (or NaN when nothing
                    // is used) and no exception. Example: 250,000,000 of 1,000,000,000 bytes gives
                    // 25.0.
                    double percentUsed = (double)totalPlan / quota * 100.0;
                    settingsMgr.getPlanPeriodType();
                    settingsMgr.getPlanPeriodValue();
                    // Below the warning threshold the status is OK, below the quota it is WARNING,
                    // and otherwise CRITICAL. Example with an 800 MB threshold and a 1 GB quota:
                    // 900 MB is WARNING and exactly 1 GB is CRITICAL.
                    if (totalPlan < quotaWarningThreshold) {
                        statusUsed = UsageStatus.OK;
                    }
                    else if (totalPlan < quota) {
                        statusUsed = UsageStatus.WARNING;
                    }
                    else {
                        statusUsed = UsageStatus.CRITICAL;
                    }
                    boolean statusChanged = statusUsed != oldStatusUsed;
                    if (statusChanged) {
                        if (Log.isLoggable(TAG, Log.INFO))
                            Log.i(TAG, String.format("Usage status changed: %s -> %s ", oldStatusUsed, statusUsed));
                        // Clearing the notification time whenever the status changes.
                        lastNotifTimeMs = 0;
                    }

                    // The projection uses the same cut-offs as the actual usage; -1 means less
                    // than a day has been counted and becomes UNDETERMINED.
                    long projectedBytesUsed = calcProjectedExchangedBytes(totalPlan, startCountingDateMs);
                    UsageStatus statusProjected;
                    if (projectedBytesUsed < 0)
                        statusProjected = UsageStatus.UNDETERMINED;
                    else if (projectedBytesUsed < quotaWarningThreshold)
                        statusProjected = UsageStatus.OK;
                    else if (projectedBytesUsed < quota)
                        statusProjected = UsageStatus.WARNING;
                    else
                        statusProjected = UsageStatus.CRITICAL;
                    // -1 is passed on unchanged so listeners can tell that no projection exists.
                    double projectedPercentUsed = projectedBytesUsed == -1 ?
                            -1 : (double)projectedBytesUsed / quota * 100.0;
                    final Spanned detailedStatus = null;
                    Util.humanizeBytes(totalPlan);
                    Util.humanizeBytes(quota);
                    Util.formatDateLong(planEndDate);

                    // Broadcast the data changed intent
                    Intent notifIntent = new Intent("com.daltario.datausage.ACTION_NET_DATA_CHANGED");
                    // Counters travel as long arrays and the statuses as enum ordinals, so
                    // listeners decode them with the same types.
                    notifIntent
                            .putExtra(_3GDOG_LAST_DATA_CHANGE_TIME, nowMs)
                            .putExtra(_3GDOG_MOBILE_CTRS, networkMonitor.getMobileCtrs().toLongArray())
                            .putExtra(_3GDOG_PERCENT_USED, percentUsed)
                            .putExtra(_3GDOG_STATUS, statusUsed.ordinal())
                            .putExtra(_3GDOG_STATUS_LABEL, getGaugeStatusLabel(statusUsed)) // Status to be displayed
                            .putExtra(_3GDOG_DETAILED_STATUS, detailedStatus)
                            .putExtra(_3GDOG_STATUS_COLOR, statusUsed == UsageStatus.CRITICAL ? statusColorCritical :
                                    statusUsed == UsageStatus.WARNING ? statusColorWarning : statusColorOk)
                            .putExtra(_3GDOG_PROJECTED_PERCENT_USED, projectedPercentUsed)
                            .putExtra(_3GDOG_PROJECTED_BYTES_USED, projectedBytesUsed)
                            .putExtra(_3GDOG_PROJECTED_STATUS, statusProjected.ordinal())
                            .putExtra(_3GDOG_PLAN_PERIOD_TYPE, settingsMgr.getPlanPeriodType())
                            .putExtra(_3GDOG_PLAN_PERIOD_VALUE, settingsMgr.getPlanPeriodValue())
                            .putExtra(_3GDOG_PLAN_START_DATE_MS, planStartDate.getTimeInMillis())
                            .putExtra(_3GDOG_PLAN_END_DATE_MS, planEndDate.getTimeInMillis())
                            .putExtra(_3GDOG_PLAN_TIME_PERCENT, getPlanPercentElapsed())

                            .putExtra(_3GDOG_WIFI_CTRS, networkMonitor.getWifiCtrs().toLongArray())
                            .putExtra(_3GDOG_ROAMING_CTRS, networkMonitor.getRoamingCtrs().toLongArray());

                    sendBroadcast(notifIntent);
                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, "Broadcast com.daltario.datausage.ACTION_NET_DATA_CHANGED");
                    // The 15 min forced-broadcast interval is measured from this time.
                    lastDataChangedIntentTimeMs = nowMs;

                    settingsMgr.getForegroundService();
                    settingsMgr.getNotifVisibility();
                    networkMonitor.isConnectedToMobileNetwork();
                }

                // The flags are cleared on every pass, including passes that sent nothing, and the
                // totals and status become the reference for the next pass.
                refreshRequest = RefreshRequestType.NONE;
                settingsChanged = false;
                oldTotalPlan = totalPlan;
                oldTotalPlanWifi = totalPlanWifi;
                oldStatusUsed = statusUsed;
                // Rollover runs inside the lock; its result decides below whether the thread
                // sleeps or runs again at once.
                periodEnded = checkIfPeriodsEnded();
            }

            // Only a non-permanent thread exits after one pass; a permanent thread just clears the
            // flag and keeps polling.
            if (threadSingleIteration) {
                threadSingleIteration = false;
                if (!isMonitorThreadPermanent) {
                    stopReason = "threadSingleIteration true";
                    break;
                }
            }
            // A permanent thread ignores this check; it exits only through the sleep interrupt
            // below, and since Thread.sleep throws at once when the interrupt flag is already set,
            // a stop requested mid-iteration still ends it at the next sleep.
            if (pendingStopRequest && !isMonitorThreadPermanent) {
                stopReason = "Stop requested";
                break; // out of the infinite "while(true)" loop
            }

            // Skips the sleep so the next pass broadcasts at once with the reset counters; several
            // missed plan periods are caught up one per pass.
            if (periodEnded) {
                // A new period has started: run another iteration right away with the new counters
                refreshRequest = RefreshRequestType.NORMAL;
                continue;
            }

            settingsMgr.updateAdvertisingID(); // Called periodically in case the user has reset the advertising ID

            try {
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, String.format("will SLEEP %d ms", pollInterval));
                // Dumps today's analytics data line by line, only when DEBUG logging is enabled
                // for the traffic-data tag.
                if (Log.isLoggable(TAG_TRAFFIC_DATA, Log.DEBUG)) {
                    String s = AnalyticsMgr.getInstance().getTodayData().toCSV(true);
                    Log.d(TAG_TRAFFIC_DATA, "---START---");
                    for (String str : s.split("\n"))
                        Log.d(TAG_TRAFFIC_DATA, str);
                    Log.d(TAG_TRAFFIC_DATA, "---END---");
                }
                // An interrupt without a stop request just ends the sleep early and starts the
                // next pass.
                Thread.sleep(pollInterval);
            }
            catch (InterruptedException e) {
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "Monitor thread sleep interrupted");
                if (pendingStopRequest) {
                    stopReason = "Stop requested";
                    break; // out of the infinite "while(true)" loop
                }
            }
        }

        // The field and the screen-on receiver are cleared only when the loop ends normally, and
        // every path that ends it sets stopReason first.
        monitorThread = null;
        unregisterReceiver(screenOnReceiver);

        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, String.format("Thread stopped, reason: %s", stopReason));
    }

    /**
     * Percentage of the plan's time already elapsed; for example, a 30-day plan that started 15
     * days ago gives about 50.0. The value falls below 0 or above 100 when the current time is
     * outside the plan.
     */
    private double getPlanPercentElapsed() {
        long startDateMs = planStartDate.getTimeInMillis();
        long endDateMs = planEndDate.getTimeInMillis();
        double planPercentElapsed = (double)(System.currentTimeMillis() - startDateMs) /
                (endDateMs - startDateMs) * 100.0;
        return planPercentElapsed;
    }

    /**
     * Day, week and month are checked independently; each reset recalculates its boundaries from
     * the current date, so several missed days collapse into one reset. Plan dates are first
     * reloaded from the settings, so a changed plan start takes effect here; the plan moves
     * forward by only one period per call. Returns true when anything rolled over.
     */
    private boolean checkIfPeriodsEnded() {
        Calendar now = Calendar.getInstance();
        boolean periodEnded = false;
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, String.format("now=%s, dayEndDate=%s, weekEndDate=%s, monthEndDate=%s",
                    Util.getCalendarAsStr(now, true), Util.getCalendarAsStr(dayEndDate, true),
                    Util.getCalendarAsStr(weekEndDate, true), Util.getCalendarAsStr(monthEndDate, true)));
        }
        if (now.after(dayEndDate)) {
            networkMonitor.resetDayCounters(false);
            calcDayStartEndDates();
            periodEnded = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New Day counting started");
        }
        if (now.after(weekEndDate)) {
            networkMonitor.resetWeekCounters(false);
            calcWeekStartEndDates();
            periodEnded = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New Week counting started");
        }
        if (now.after(monthEndDate)) {
            networkMonitor.resetMonthCounters(false);
            calcMonthStartEndDates();
            periodEnded = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New Month counting started");
        }
        // Reloaded on every call, so an edited plan start date or period is picked up before the
        // end check.
        calcPlanStartEndDates();
        if (now.after(planEndDate)) {
            // The returned amount of mobile data used in the finished plan is passed to
            // adjustAddonDataAmount below.
            long mobileAmountUsed = networkMonitor.resetPlanCounters(false);
            // planEndDate is the last ms of the old period: move it into the next day
            // and truncate it to the start of that day
            planEndDate.add(Calendar.MINUTE, 15);
            // Example: an end of 31 Jan 23:59:59.999 plus 15 min gives 1 Feb 00:14:59.999, which
            // truncates to 1 Feb 00:00, the new plan start.
            planEndDate = Util.getStartOfDayDate(planEndDate);
            settingsMgr.adjustAddonDataAmount(mobileAmountUsed, now);
            // Storing the new start before recomputing matters because calcPlanStartEndDates reads
            // the start from the settings.
            settingsMgr.setPlanCurrentStartDate(planEndDate);
            calcPlanStartEndDates();
            periodEnded = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, String.format("--> New Plan period started on %s",
                        Util.formatDateLong(planStartDate)));
        }
        // Counters are stored and the day-adjustment flags cleared only when at least one period
        // rolled over.
        if (periodEnded) {
            // saves the counters to the DB
            networkMonitor.storeCounterValues();
            networkMonitor.resetAllNSDoNotAdjustDayCounterFlags();
        }
        return periodEnded;
    }

    /**
     * Projects the number of bytes that will have been exchanged at the end of the plan,
     * extrapolating linearly from the usage counted since the counting start date.
     *
     * @param exchangedBytes      Actual number of bytes exchanged
     * @param startCountingDateMs Date the counting started
     * @return Projected bytes used at the end of the plan, or -1 if less than a day has been counted
     */
    private long calcProjectedExchangedBytes(long exchangedBytes, long startCountingDateMs) {
        Calendar today = Calendar.getInstance();
        long nowMs = today.getTimeInMillis();
        // Despite its name, daysCounted holds elapsed milliseconds; the comparison divides it by
        // MS_PER_DAY, so anything under 86,400,000 ms yields -1.
        long daysCounted = nowMs - startCountingDateMs;
        long projectedBytes;
        if (daysCounted / (double)MS_PER_DAY < PROJECTION_MIN_DAYS_COUNTED)
            projectedBytes = -1;
        else {
            long daysToCountUntilEnd = planEndDate.getTimeInMillis() - startCountingDateMs;
            // Linear extrapolation using two spans in milliseconds. Example: counting started 10
            // days ago, 300 MB used, plan end 30 days after the counting start: 300 * 30 / 10 =
            // 900 MB projected.
            projectedBytes = (long)((double)exchangedBytes * daysToCountUntilEnd / daysCounted);
        }
        return projectedBytes;
    }

    private String getGaugeStatusLabel(UsageStatus gaugeStatus) {
        return "R.string.statusOk";
    }

    /**
     * Plan dates and the warning threshold are always recomputed. A stored day start before
     * tomorrow 00:00 is reused even if it is days old, so the first checkIfPeriodsEnded finds the
     * past end date and resets the counters. A start at or after tomorrow (clock moved back) or
     * none at all recomputes day, week and month.
     */
    private void loadStartEndDates() {
        boolean dirty;

        calcPlanStartEndDates();
        recalculateQuotaWarningThreshold();

        Calendar storedValue;
        dirty = true;
        storedValue = startEndDatesDao.loadDayStartDate();
        if (storedValue != null) {
            GregorianCalendar now = new GregorianCalendar();
            // Built from year, month and date only, so the time fields are zero, then moved to the
            // next day.
            GregorianCalendar tomorrowAt00 = new GregorianCalendar(now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH), now.get(Calendar.DATE));
            tomorrowAt00.add(Calendar.DAY_OF_MONTH, 1);
            dirty = storedValue.compareTo(tomorrowAt00) >= 0;
        }

        if (dirty) {
            calcDayStartEndDates();
            calcWeekStartEndDates();
            calcMonthStartEndDates();
        }
        else {
            dayStartDate = storedValue;
            dayEndDate = startEndDatesDao.loadDayEndDate();

            storedValue = startEndDatesDao.loadWeekStartDate();
            // Week and month are reused or recalculated separately; a missing start recalculates
            // only that period.
            if (storedValue != null) {
                weekStartDate = storedValue;
                weekEndDate = startEndDatesDao.loadWeekEndDate();
            }
            else {
                calcWeekStartEndDates();
            }

            storedValue = startEndDatesDao.loadMonthStartDate();
            if (storedValue != null) {
                monthStartDate = storedValue;
                monthEndDate = startEndDatesDao.loadMonthEndDate();
            }
            else {
                calcMonthStartEndDates();
            }
        }
    }

    /**
     * The multiplication is done before the division to keep integer precision; for example, quota
     * 2,000,000,000 and warn level 75 give 1,500,000,000.
     */
    private void recalculateQuotaWarningThreshold() {
        quotaWarningThreshold = settingsMgr.getQuota() * settingsMgr.getWarnLevel() / 100;
    }

    /**
     * The start comes from the settings each time, and the end is derived through calcPlanEndDate
     * using the configured month start day.
     */
    private void calcPlanStartEndDates() {
        planStartDate = settingsMgr.getPlanCurrentStartDate();
        planEndDate = calcPlanEndDate(planStartDate, settingsMgr.getPlanPeriodType(),
                settingsMgr.getPlanPeriodValue(),
                settingsMgr.getPlanPeriodMonthStartDay());
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("planStartDate=%s planEndDate=%s",
                    Util.getCalendarAsStr(planStartDate),
                    Util.getCalendarAsStr(planEndDate)));
        }
    }

    /**
     * Today from 00:00:00.000 to 23:59:59.999, stored so a restarted service can pick up the same
     * day period.
     */
    private void calcDayStartEndDates() {
        Calendar startDate = Util.getTodayAt00h00();
        Calendar endDate = (Calendar)startDate.clone();
        endDate.add(Calendar.DAY_OF_MONTH, 1);
        endDate.add(Calendar.MILLISECOND, -1);
        dayStartDate = startDate;
        dayEndDate = endDate;
        startEndDatesDao.storeDayStartEndDates(startDate, endDate);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("dayStartDate=%s dayEndDate=%s",
                    Util.getCalendarAsStr(startDate),
                    Util.getCalendarAsStr(endDate)));
        }
    }

    /**
     * Goes back to the most recent configured first day of the week, today included. Example with
     * Monday (2) as the first day: on Wednesday (4) the offset is -2; on Sunday (1) it is +1,
     * which becomes -6, the previous Monday; on Monday itself it is 0.
     */
    private void calcWeekStartEndDates() {
        Calendar now = Calendar.getInstance();
        int daysToFirstDayOfWeek = Util.getFirstDayOfWeek() - now.get(Calendar.DAY_OF_WEEK);
        if (daysToFirstDayOfWeek > 0)
            daysToFirstDayOfWeek -= 7;

        Calendar startDate = Util.getStartOfDayDate(now);
        startDate.add(Calendar.DATE, daysToFirstDayOfWeek);

        Calendar endDate = (Calendar)startDate.clone();
        // Adding a week and subtracting 1 ms gives the last millisecond before the next week
        // starts.
        endDate.add(Calendar.WEEK_OF_YEAR, 1);
        endDate.add(Calendar.MILLISECOND, -1);

        weekStartDate = startDate;
        weekEndDate = endDate;
        startEndDatesDao.storeWeekStartEndDates(startDate, endDate);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("weekStartDate=%s weekEndDate=%s",
                    Util.getCalendarAsStr(startDate),
                    Util.getCalendarAsStr(endDate)));
        }
    }

    /**
     * Calendar month from the 1st, independent of the plan start day.
     */
    private void calcMonthStartEndDates() {
        Calendar startDate = Util.getStartOfThisMonthDate();
        Calendar endDate = (Calendar)startDate.clone();
        endDate.add(Calendar.MONTH, 1);
        endDate.add(Calendar.MILLISECOND, -1);
        monthStartDate = startDate;
        monthEndDate = endDate;
        startEndDatesDao.storeMonthStartEndDates(startDate, endDate);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("monthStartDate=%s monthEndDate=%s",
                    Util.getCalendarAsStr(startDate),
                    Util.getCalendarAsStr(endDate)));
        }
    }

    /**
     * Tells listeners whether a mobile data connection is up, under the _3GDOG_CONNECTED extra.
     */
    private void broadcastMobileCxStatusChanged(boolean connected) {
        Intent cxStatusChangedIntent = new Intent("com.daltario.datausage.ACTION_MOBILE_CX_STATUS_CHANGED");
        cxStatusChangedIntent.putExtra(NetMonitorService._3GDOG_CONNECTED, connected);
        sendBroadcast(cxStatusChangedIntent);
    }

    /**
     * Sent whenever checkConnectivity is forced or the roaming state changes.
     */
    private void broadcastRoamingStatusChanged(boolean newRoamingStatus) {
        Intent roamingIntent = new Intent("com.daltario.datausage.ACTION_ROAMING_STATUS_CHANGED");
        roamingIntent.putExtra(NetMonitorService._3GDOG_ROAMING_NEW_STATUS, newRoamingStatus);
        sendBroadcast(roamingIntent);
    }

    /**
     * Reads the current mobile state and compares it with mobileNetworkState. With
     * performActionsMobileCxChanged false, only real transitions cause traffic updates and
     * broadcasts, and canStartMonitorThread controls whether the thread may be started or woken.
     * doRun calls it with both false while holding the static lock; the method itself is
     * synchronized on the service instance.
     */
    @Override
    public synchronized void checkConnectivity(boolean performActionsMobileCxChanged, boolean canStartMonitorThread) {
        DeviceContext dc = new DeviceContext(context);
        if (hostDevice.needsReCheckMobileCountingMethod(dc))
            networkMonitor.reCheckMobileCountingMethod();

        MobileConnectionState newNetworkState = networkMonitor.getMobileNetworkState();
        boolean wasRoaming = NetworkMonitor.isRoamingOnMobileNetwork(mobileNetworkState);
        boolean isRoaming = NetworkMonitor.isRoamingOnMobileNetwork(newNetworkState);

        // Forced calls always broadcast the roaming state, even when it has not changed.
        if (performActionsMobileCxChanged || isRoaming != wasRoaming)
            broadcastRoamingStatusChanged(isRoaming);

        boolean wasConnected = NetworkMonitor.isConnectedToMobileNetwork(mobileNetworkState);
        boolean isConnected = NetworkMonitor.isConnectedToMobileNetwork(newNetworkState);

        if (isConnected) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, String.format("Mobile Network connected - %sroaming", isRoaming ? "" : "not "));
            // CONNECTION updates get the new and the old state so the traffic since the last
            // update can be attributed.
            if (!wasConnected || performActionsMobileCxChanged) {
                networkMonitor.updateTraffic(TrafficUpdateCause.CONNECTION, newNetworkState, mobileNetworkState);
                if (canStartMonitorThread) {
                    refreshRequest = RefreshRequestType.NORMAL;
                    mobileNetworkState = newNetworkState; // Change mobileNetworkState before starting
                    // the monitor thread so that the first iteration sees the connected state
                    if (!startMonitorThread()) {
                        // The thread may be waiting in sleep() at this moment
                        monitorThread.interrupt();
                    }
                }
                broadcastMobileCxStatusChanged(true);
            }
        }
        else {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, String.format("Mobile Network not connected - %sroaming", isRoaming ? "" :
                        "not "));
            if (wasConnected || performActionsMobileCxChanged) {
                networkMonitor.updateTraffic(TrafficUpdateCause.DISCONNECTION, newNetworkState, mobileNetworkState);
                if (canStartMonitorThread) {
                    // refreshNow may itself start a single-iteration thread; with a permanent
                    // thread the following startMonitorThread then returns false and the thread is
                    // interrupted instead.
                    refreshNow(false);
                    if (!isMonitorThreadPermanent) {
                        // Timeout 0 only flags and interrupts the thread without waiting; it exits
                        // on its own.
                        stopMonitorThread(0);
                    }
                    else if (!startMonitorThread()) { // To make sure it's active
                        monitorThread.interrupt();
                    }
                }
                // The usage notification is removed only when its visibility setting shows it
                // while mobile data is on.
                if (settingsMgr.getNotifVisibility() == SettingsMgr.NIV_IF_3G_ON) // Clean up the usage notification
                    notificationMgr.cancel(USAGE_NOTIFICATION_ID);
                broadcastMobileCxStatusChanged(false);
            }
        }
        // Stored in every case, so the next call compares against this reading.
        mobileNetworkState = newNetworkState;
    }

    /**
     * Handles the app's own control broadcasts and connectivity changes; every action runs under
     * the static lock, so it never overlaps a monitor thread iteration.
     */
    private final class ServiceBroadcastReceiver extends BroadcastReceiver {
        /**
         * 10 s limit for waiting until the mobile data setting reaches the requested state.
         */
        private static final long WAIT_FOR_MOBILE_NETWORK_ENABLE_STATE_TIMEOUT_MS = 10000; // 10 sec.

        /**
         * After two broadcasts the locale is no longer reapplied here.
         */
        private int setLocaleAttemptsCnt; // Limits the number of setLocaleForApp calls

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (getLock()) {
                doOnReceive(context, intent);
            }
        }

        public void doOnReceive(Context context, Intent intent) {
            if (setLocaleAttemptsCnt < 2) {
                Util.setLocaleForApp(context, settingsMgr.getLanguage());
                setLocaleAttemptsCnt++;
            }
            // Actions without these extras get 0, which the set-counters branches treat as a reset
            // that also clears per-app counters.
            long rxValue = intent.getLongExtra("rxValue", 0);
            long txValue = intent.getLongExtra("txValue", 0);
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            int newFirstDayOfWeek = -1;

            if (action != null) {
                if (action.equals("com.daltario.datausage.ACTION_SETTINGS_CHANGED")) {
                    lastNotifTimeMs = 0; // Force notification to update
                    networkMonitor.resetSpeedMetersIfRefreshIntervalLowered();
                    networkMonitor.notifySpeedMetersIfMaxSecondsKeptChanged();

                    // Optional extras request a plan reset, a new counting start taken from the
                    // plan start date, or reinitialising the mobile baseline; a missing first-day
                    // extra leaves -1, meaning the week boundaries are kept.
                    if (extras != null) {
                        if (extras.getBoolean("mustResetQuotaCounters", false))
                            networkMonitor.resetPlanCounters(true);
                        if (extras.getBoolean("mustSetStartCountingDate", false))
                            networkMonitor.setPlanStartCountingDateMs(
                                    settingsMgr.getPlanCurrentStartDate().getTimeInMillis());
                        if (extras.getBoolean("mustUpdateMobileRxLastTxLast", false))
                            networkMonitor.initMobileRxLastTxLast();

                        newFirstDayOfWeek = extras.getInt("firstDayOfWeekChanged", -1);
                    }
                    onSettingsChanged(newFirstDayOfWeek);

                }
                else if (action.equals("com.daltario.datausage.ACTION_DATABASE_RESTORED")) {
                    // Passing the stored first day (never -1 there) forces the week boundaries to
                    // be recalculated, and day and month are recalculated from the current date.
                    onSettingsChanged(settingsMgr.getFirstDayOfWeek());
                    calcDayStartEndDates();
                    calcMonthStartEndDates();
                    networkMonitor.purgeHistory();
                }
                else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // NetworkInfo is read only for the debug log; the decision itself comes from
                    // checkConnectivity.
                    NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, String.format("Received CONNECTIVITY_ACTION: %s network %s (type %d)",
                                netInfo.isConnected() ? "Connected to" : "Disconnected from",
                                netInfo.getTypeName(),
                                netInfo.getType()));
                    }

                    checkConnectivity(true, true);
                }
                else if (action.equals("com.daltario.datausage.ACTION_DISABLE_NETWORK")) {
                    // Waits only when the built-in disabler is available.
                    if (builtinDisabler.isAvailable()) {
                        dataEnabledSettingWatcher.waitForState(false, WAIT_FOR_MOBILE_NETWORK_ENABLE_STATE_TIMEOUT_MS);
                    }
                }
                else if (action.equals("com.daltario.datausage.ACTION_ENABLE_NETWORK")) {
                    if (builtinDisabler.isAvailable()) {
                        dataEnabledSettingWatcher.waitForState(true, WAIT_FOR_MOBILE_NETWORK_ENABLE_STATE_TIMEOUT_MS);
                    }
                }

                else if (action.equals("com.daltario.datausage.ACTION_MIDNIGHT_REACHED")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Midnight alarm went off.");
                    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "3gw.Service");

                    // The wake lock is acquired with a timeout and keeps the CPU awake while the
                    // MIDNIGHT update and refresh run; it releases itself after 15 s.
                    wl.acquire(MIDNIGHT_ALARM_WAKE_UP_TIME);
                    networkMonitor.updateTraffic(TrafficUpdateCause.MIDNIGHT, mobileNetworkState, mobileNetworkState);
                    refreshNow(false);
                    // The alarm is one-shot, so it is armed again for the following midnight here.
                    setMidnightAlarm();
                }

                else if (action.equals("com.daltario.datausage.ACTION_REFRESH_NOW")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Refresh Now requested.");
                    // The optional extra decides between an AUTO and a NORMAL request; doRun
                    // treats both the same.
                    refreshNow(intent.getBooleanExtra("isAutoRefreshing", false));
                }

                else if (action.equals("com.daltario.datausage.ACTION_AUTO_BACKUP")) {
                    // Not handled here
                }
                else if (action.equals("com.daltario.datausage.ACTION_RESET_ALL_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Reset all usage counters requested.");
                    // Like every set-counters branch, traffic is updated with COUNTERS_SET before
                    // new values are written, and a refresh follows so the thread broadcasts the
                    // result.
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    // The plan counters restart counting from the current plan start date.
                    networkMonitor.setMobilePlanCounters(0, 0, planStartDate.getTimeInMillis());
                    networkMonitor.setMobileDayCounters(0, 0);
                    networkMonitor.setMobileWeekCounters(0, 0);
                    networkMonitor.setMobileMonthCounters(0, 0);
                    networkMonitor.setWifiPlanCounters(0, 0);
                    networkMonitor.setWifiDayCounters(0, 0);
                    networkMonitor.setWifiWeekCounters(0, 0);
                    networkMonitor.setWifiMonthCounters(0, 0);
                    networkMonitor.setRoamingPlanCounters(0, 0);
                    networkMonitor.setRoamingDayCounters(0, 0);
                    networkMonitor.setRoamingWeekCounters(0, 0);
                    networkMonitor.setRoamingMonthCounters(0, 0);
                    networkMonitor.setDayHistory(0, 0, 0, 0, 0, 0);
                    networkMonitor.setWeekHistory(0, 0, 0, 0, 0, 0);
                    networkMonitor.setMonthHistory(0, 0, 0, 0, 0, 0);
                    networkMonitor.setPlanHistory(0, 0, 0, 0, 0, 0);

                    // Per-app counters are cleared for every period and usage type only when
                    // per-app counting exists.
                    if (isAppUsageCountingSupported) {
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.PLAN, UsageCounters.UsageType.LOCAL, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.DAY, UsageCounters.UsageType.LOCAL, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.WEEK, UsageCounters.UsageType.LOCAL, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.MONTH, UsageCounters.UsageType.LOCAL, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.PLAN, UsageCounters.UsageType.WIFI, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.DAY, UsageCounters.UsageType.WIFI, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.WEEK, UsageCounters.UsageType.WIFI, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.MONTH, UsageCounters.UsageType.WIFI, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.PLAN, UsageCounters.UsageType.ROAMING, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.DAY, UsageCounters.UsageType.ROAMING, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.WEEK, UsageCounters.UsageType.ROAMING, true);
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.MONTH, UsageCounters.UsageType.ROAMING, true);
                    }

                    // The disabler is told usage is now 0 so it can act on the reset quota.
                    MobileNetworkDisabler disablerToUse = getDisabler();
                    if (disablerToUse != null)
                        disablerToUse.onQuotaUsageChanged(0);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_MOBILE_PLAN_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set Plan mobile counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    long startCountingDateMs = planStartDate.getTimeInMillis();
                    // The counting start is set to the plan start, matching the reset-all branch.
                    networkMonitor.setMobilePlanCounters(rxValue, txValue, startCountingDateMs);

                    // Per-app plan counters are reset only when both values are 0; nonzero values
                    // change only the totals.
                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.PLAN, UsageCounters.UsageType.LOCAL, true);

                    MobileNetworkDisabler disablerToUse = getDisabler();
                    if (disablerToUse != null)
                        disablerToUse.onQuotaUsageChanged(rxValue + txValue);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_MOBILE_DAY_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set today's mobile counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setMobileDayCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.DAY, UsageCounters.UsageType.LOCAL, true);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_MOBILE_WEEK_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set week's mobile counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setMobileWeekCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.WEEK, UsageCounters.UsageType.LOCAL, true);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_MOBILE_MONTH_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set month's mobile counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setMobileMonthCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.MONTH, UsageCounters.UsageType.LOCAL, true);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_WIFI_PLAN_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set Plan Wifi counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setWifiPlanCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.PLAN, UsageCounters.UsageType.WIFI, true);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_WIFI_DAY_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set today's Wifi counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setWifiDayCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.DAY, UsageCounters.UsageType.WIFI, true);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_WIFI_WEEK_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set week's Wifi counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setWifiWeekCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.WEEK, UsageCounters.UsageType.WIFI, true);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_WIFI_MONTH_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set month's Wifi counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setWifiMonthCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.MONTH, UsageCounters.UsageType.WIFI, true);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_ROAMING_PLAN_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set Plan roaming counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setRoamingPlanCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.PLAN, UsageCounters.UsageType.ROAMING, true);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_ROAMING_DAY_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set today's roaming counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setRoamingDayCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.DAY, UsageCounters.UsageType.ROAMING, true);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_ROAMING_WEEK_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set week's roaming counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setRoamingWeekCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.WEEK, UsageCounters.UsageType.ROAMING, true);

                    refreshNow(false);

                }
                else if (action.equals("com.daltario.datausage.ACTION_SET_ROAMING_MONTH_CTRS")) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Set month's roaming counters requested.");
                    networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
                    networkMonitor.setRoamingMonthCounters(rxValue, txValue);

                    if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0)
                        stdAppUsageUpdater.resetCountersForPeriodAndUsageType(
                                UsageCounters.PeriodType.MONTH, UsageCounters.UsageType.ROAMING, true);

                    refreshNow(false);

                }
            }
        }

        /**
         * Reloads the plan start and end and the warning threshold from the settings, rebuilds the
         * week only when the first day changed (-1 means unchanged), then flags the change and
         * wakes a running thread or starts a single-iteration one.
         */
        private void onSettingsChanged(int newFirstDayOfWeek) {
            planStartDate = settingsMgr.getPlanCurrentStartDate();
            if (newFirstDayOfWeek != -1) {
                Util.onFirstDayOfWeekChanged(newFirstDayOfWeek);
                calcWeekStartEndDates();
            }
            calcPlanStartEndDates();
            recalculateQuotaWarningThreshold();
            settingsChanged = true;
            if (monitorThread != null && monitorThread.isAlive())
                monitorThread.interrupt(); // Will force the thread to process settings change ASAP
            else
                startMonitorThread(true, true);
        }
    }

    /**
     * Lets a bound client reach this service instance directly or request a refresh.
     */
    public class ServiceBinder extends Binder {
        public NetMonitorService getService() {
            return NetMonitorService.this;
        }
        
        public void refresh(boolean isAutoRefreshing) {
            // Same path as ACTION_REFRESH_NOW, but it runs on the binder caller's thread without
            // taking the static lock.
            refreshNow(isAutoRefreshing);
        }
    }
    
    /**
     * Only NONE differs in behaviour: any other value forces a broadcast on the next iteration.
     */
    private enum RefreshRequestType {
        NONE, NORMAL, AUTO
    }

    /**
     * Broadcast as ordinals, so reordering these constants changes what listeners decode.
     */
    public enum UsageStatus {
        UNDETERMINED, OK, WARNING, CRITICAL
    }

    public enum TrafficUpdateCause {
        REFRESH, CONNECTION, DISCONNECTION, SETTINGS_CHANGED, COUNTERS_SET, MIDNIGHT, SHUTDOWN
    }

    /**
     * Roaming and connected states are derived from these through NetworkMonitor's static helpers.
     */
    public enum MobileConnectionState {
        UNDETERMINED, NOT_CONNECTED, CONNECTED_LOCAL, CONNECTED_ROAMING
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }
    
    public long getPollInterval() {
        return pollInterval;
    }
    
    /**
     * A new value takes effect from the next sleep; a sleep in progress keeps its old duration.
     */
    public void setPollInterval(long pollInterval) {
        this.pollInterval = pollInterval;
    }

    /**
     * Null when no thread has been started or after one has ended.
     */
    public Thread getMonitorThread() {
        return monitorThread;
    }

    /**
     * Set at the start of each iteration, before traffic is updated; 0 until the first iteration.
     */
    public long getThreadLastIterationMs() {
        return threadLastIterationMs;
    }
    
    public Context getContext() {
        return context;
    }
}
