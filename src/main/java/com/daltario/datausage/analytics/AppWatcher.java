package com.daltario.datausage.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.Params;
import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppWatcher implements Runnable,
                                   AppWatcherSource,
                                   ParamsMgr.ParamsUpdateListener,
                                   DayDataMgr.Listener
{
    private static final String    TAG                       = "3gw.AppWatcher";

    private static final String    WATCHER_THREAD_NAME       = "3GW App watcher thread";

    private static final int       DEFAULT_CHECK_INTERVAL_SECS_PL          = 5;    // used in pre-Lollipop devices
    private static final int       DEFAULT_CHECK_INTERVAL_SECS_AUS         = 60;   // used when AUS is used
    private static final long      DEFAULT_MIN_SIGNIFICANT_CHECK_INTERVAL_MS = 10;

    /**
     * Applies only on Lollipop and MR1, where the running-processes method may report nothing but
     * this app.
     */
    private static final int       MAX_PRE_LOLLIPOP_METHOD_CHECK_CNT = 180;    // checks done before assuming AUS must be used on Lollipop

    private static int             g3watchdogUid             = -1;

    // cache:
    private static Boolean         mustUseAndroidUsageStatsDependsOnPerm = null;
    private static Boolean         mustUseAndroidUsageStatsOnLollipopCache = null;
    private static Object          mustUseAndroidUsageStatsOnLollipopLock = new Object();

    private static int             preLollipopMethodCheckCnt    = 0;    // see MAX_PRE_LOLLIPOP_METHOD_CHECK_CNT

    private Params                 params;
    private Context                context;
    private long                   checkIntervalPlMs;        // used in pre-Lollipop devices
    private long                   checkIntervalAusMs;       // AUS = Android Usage Stats
    private long                   minSignificantCheckIntervalMs; // see DEFAULT_MIN_SIGNIFICANT_CHECK_INTERVAL_MS
    private PowerManager           powerManager;
    private ActivityManager        activityMgr;
    private volatile boolean       pendingStopRequest;
    private int                    foregroundAppUid;
    private int                    acraLastAppSessionInfoMethodReported;
    private DayDataMgr             dayDataMgr;

    private Thread                 watcherThread;

    // Android Usage Stats method: 1 AndroidUsageStatsAdapter instance per day.
    private AndroidUsageStatsAdapter androidUsageStatsAdapter;
    private static Object           adapterLock = new Object();

    private List<WeakReference<AppWatcherListener>> listeners;

    private static AppWatcher      singleton = null;

    public static synchronized AppWatcher createOrGetInstance(Context context, ParamsMgr paramsMgr, DayDataMgr dayDataMgr) {
        // Static synchronization ensures only one instance, and one watcher thread, is ever
        // created.
        if (singleton == null) {
            try {
                singleton = new AppWatcher(context, paramsMgr, dayDataMgr);
            } catch (SecurityException ex) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, String.format("Can't get running tasks (%s) => visited time feature disabled.", ex));
                }
                // The singleton stays null here, so a later call attempts creation again.
                return null;
            }
        }
        return singleton;
    }

    public static synchronized AppWatcher getInstance() {
        if (singleton == null) {
            // Callers must have gone through createOrGetInstance() first.
            throw new G3WatchdogException(TAG, "Can't get AppWatcher singleton: not created yet.");
        }
        return singleton;
    }

    /** May be called from static method createOrGetInstance(). */
    private AppWatcher(Context context, ParamsMgr paramsMgr, DayDataMgr dayDataMgr) throws SecurityException {
        // The application context is kept so the long-lived singleton doesn't hold on to the
        // caller's context.
        this.context = context.getApplicationContext();
        acraLastAppSessionInfoMethodReported = -1;
        activityMgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // The own uid is static and fetched once per process. It is -1 until then, which the
        // Lollipop detection treats as inconclusive.
        if (g3watchdogUid == -1) {
            g3watchdogUid = InstalledAppsMgr.createOrGetInstance(context).get3GWatchdogUid();
        }

        // The persisted decision is loaded at most once per process, before any detection writes
        // to the cache.
        if (mustUseAndroidUsageStatsOnLollipopCache == null) {
            mustUseAndroidUsageStatsOnLollipopCache = loadMustUseAndroidUsageStatsOnLollipop(context);
        }

        int mustUseAus = mustUseAndroidUsageStats(context);
        // The running-tasks permission is probed only for the non usage-stats methods. A
        // SecurityException leaves the constructor and makes createOrGetInstance() return null.
        if ((mustUseAus == -1) || (mustUseAus == -2)) { // we'll use "getRunningTasks" method (pre Lollipop):
            checkPermToGetRunningTasks();       // will throw if we don't have the required permission => done only if pre lollipop
        }
        if (paramsMgr != null) {
            params = new Params(paramsMgr);
            setParamsFromParamsMgr();
            paramsMgr.registerListener(this);
        } else {
            params = null;
            setParams(DEFAULT_CHECK_INTERVAL_SECS_PL, DEFAULT_CHECK_INTERVAL_SECS_AUS, DEFAULT_MIN_SIGNIFICANT_CHECK_INTERVAL_MS);
        }
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        watcherThread = null;
        foregroundAppUid = 0;
        listeners = new ArrayList<WeakReference<AppWatcherListener>>();

        this.dayDataMgr = dayDataMgr;

        boolean mightUseAndroidUsageStats = AndroidUsageStatsAdapter.canBeUsedOnThisDevice();
        // One adapter per day. The day listener swaps in a new adapter when another day is loaded
        // or created.
        if (mightUseAndroidUsageStats) {
            setAndroidUsageStatsAdapterForDay(dayDataMgr.getDayData());
            dayDataMgr.registerDayDataListener(this);
        } else {
            androidUsageStatsAdapter = null;
        }

        // the watcher thread SHOULD be started at creation:
        startWatchingApps();
    }

    private void setAndroidUsageStatsAdapterForDay(DayData dayData) {
        long startDayMs = dayData.date.getTimeInMillis();
        long endDayMs = Util.getEndOfDayDate(Util.getCalendarFromTimeInMillis(startDayMs)).getTimeInMillis();
        long effectiveStartDateMs;
        long lastProcessedEventTimeMs = dayData.lastProcessedAppStatsEventTimeMs;
        // Resumes from the last processed event so events since the previous session are still
        // counted. Otherwise it starts at the beginning of the day.
        if (lastProcessedEventTimeMs > 0) {
            effectiveStartDateMs = lastProcessedEventTimeMs;     // fill the "hole" since last session
        } else {
            effectiveStartDateMs = startDayMs;
        }
        // The adapter can be replaced from the day listener while the watcher thread uses it, so
        // replacement and use share adapterLock.
        synchronized(adapterLock) {
            androidUsageStatsAdapter = new AndroidUsageStatsAdapter(context,
                                                                    effectiveStartDateMs,
                                                                    endDayMs);
        }
    }

    private void setParams(int checkIntervalPlSecs, int checkIntervalAusSecs, long minSignificantCheckIntervalMs) {
        // The multiplication is done in long. For example, 60 s gives 60,000 ms.
        checkIntervalPlMs = checkIntervalPlSecs * 1000L;
        checkIntervalAusMs = checkIntervalAusSecs * 1000L;
        this.minSignificantCheckIntervalMs = minSignificantCheckIntervalMs;
    }

    private void setParamsFromParamsMgr() {
        assert params != null;
        setParams(params.getAwCheckIntervalPlSecs(),
                  params.getAwCheckIntervalAusSecs(),
                  params.getAwMinSignificantCheckIntervalMs());
    }

    /**
     * @return
     *  <ul>
     *  <li>1 if AndroidUsageStats can be used;
     *  <li>0 if AndroidUsageStats cannot be used because permission has not been granted;
     *  <li>-1 if AndroidUsageStats won't be used (because impossible on this device);
     *  <li>-2 if we don't know yet if app usage stats will be used, because only pre Lollipop tasks method works on this devices so far.
     *  </ul>
     */
    public static int mustUseAndroidUsageStats(Context context) {
        if (mustUseAndroidUsageStatsDependsOnPerm == null) {
            if (Constants.androidSdkLevel >= Build.VERSION_CODES.M) {
                mustUseAndroidUsageStatsDependsOnPerm = true;
            } else if (Constants.androidSdkLevel >= Build.VERSION_CODES.LOLLIPOP) {
                Boolean lollipopDecision = mustUseAndroidUsageStatsOnLollipop(context);
                // The undecided answer is not cached, so every later call re-runs the Lollipop
                // detection until it settles.
                if (lollipopDecision == null) {
                    // return -2 to not cache this decision, and retry later:
                    return -2;
                }
                mustUseAndroidUsageStatsDependsOnPerm = lollipopDecision;
            } else {
                mustUseAndroidUsageStatsDependsOnPerm = false;
            }
        }
        // The permission is queried on every call, never cached, so granting or revoking it takes
        // effect on the next loop without a restart.
        if (mustUseAndroidUsageStatsDependsOnPerm) {
            return AndroidUsageStatsAdapter.hasPackageUsageStatsPermission(context) ? 1 : 0;
        } else {
            return -1;
        }
    }

    public static boolean areAppUsageStatsAvailable(Context context) {
        // True for every outcome except a missing permission, including devices where usage stats
        // are never used.
        return (mustUseAndroidUsageStats(context) != 0);
    }

    /**
     * Decides, on Lollipop, whether the foreground app can still be found via the running processes
     * or whether app usage stats must be used. The decision is stored in TechParams once known.
     *
     * @return
     *  <ul>
     *  <li><code>true</code> if app usage stats must be used on this device;
     *  <li><code>false</code> if another app than 3GW was seen in foreground via the running processes;
     *  <li><code>null</code> if the answer is still not known.
     *  </ul>
     */
    private static Boolean mustUseAndroidUsageStatsOnLollipop(Context context) {
        if (mustUseAndroidUsageStatsOnLollipopCache == null) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // Screen-off checks return undecided without counting toward
            // MAX_PRE_LOLLIPOP_METHOD_CHECK_CNT.
            if (!powerManager.isScreenOn()) {
                return null;
            }
            int foregroundUid = getForegroundAppUidNoPerm((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
            // No foreground process is visible through the running processes, so usage stats are
            // the only way left.
            if (foregroundUid == 0) {
                mustUseAndroidUsageStatsOnLollipopCache = true;
            } else if ((g3watchdogUid == -1) || (foregroundUid == g3watchdogUid)) {
                if (++preLollipopMethodCheckCnt >= MAX_PRE_LOLLIPOP_METHOD_CHECK_CNT) {
                    mustUseAndroidUsageStatsOnLollipopCache = true;
                } else {
                    // do nothing yet, wait
                    return null;
                }
            } else {
                // 3GW is not in foreground => we got a valid value:
                mustUseAndroidUsageStatsOnLollipopCache = false;
            }
            // Persisted per model and SDK level so the next process start loads the answer in the
            // constructor and skips detection.
            storeMustUseAndroidUsageStatsOnLollipop(context, mustUseAndroidUsageStatsOnLollipopCache);
        }
        return mustUseAndroidUsageStatsOnLollipopCache;
    }

    /** If no value is stored yet, then return {@code null}. */
    private static Boolean loadMustUseAndroidUsageStatsOnLollipop(Context context) {
        synchronized(mustUseAndroidUsageStatsOnLollipopLock) {
            Boolean answer = null;
            String storageKey = getStorageKeyForMustUseAndroidUsageStatsOnLollipop();
            if (TechParamsHelper.hasParam(context, storageKey)) {
                answer = TechParamsHelper.getBooleanParam(context, storageKey, false);
            }
            return answer;
        }
    }

    private static void storeMustUseAndroidUsageStatsOnLollipop(Context context, Boolean answer) {
        synchronized(mustUseAndroidUsageStatsOnLollipopLock) {
            String storageKey = getStorageKeyForMustUseAndroidUsageStatsOnLollipop();
            if (answer != null) {
                TechParamsHelper.storeBooleanParam(context, storageKey, answer);
            } else {
                TechParamsHelper.deleteParam(context, storageKey);
            }
        }
    }

    /** Key depends on device model + android SDK level. */
    private static String getStorageKeyForMustUseAndroidUsageStatsOnLollipop() {
        // A model "Model X 2" on SDK 21 gives the key
        // "mustUseAndroidUsageStatsOnLollipop:Model_X_2:21". Spaces are replaced so the model
        // stays one token.
        return String.format("mustUseAndroidUsageStatsOnLollipop:%s:%d", Build.MODEL.replace(" ", "_"), Constants.androidSdkLevel);
    }

    /** Register a foreground task listener.
     * @return false if this listener was already registered.
     */
    @Override
    public boolean registerListener(AppWatcherListener listener) {
        // Dead references are removed first so collected listeners don't pile up in the list.
        purgeListeners();
        synchronized(listeners) {
            for (WeakReference<AppWatcherListener> wrListener : listeners) {
                // Listeners are compared by identity, not equals(), so each distinct object can be
                // registered once.
                if (wrListener.get() == listener) {
                    return false;
                }
            }
            listeners.add(new WeakReference<AppWatcherListener>(listener));
            return true;
        }
    }

    /** Unregister a registered foreground task listener.
     * @return false if this listener was not found.
     */
    @Override
    public boolean unregisterListener(AppWatcherListener listener) {
        boolean shouldPurge = false;
        boolean found = false;
        synchronized(listeners) {
            for (WeakReference<AppWatcherListener> wrListener : listeners) {
                AppWatcherListener registeredListener = wrListener.get();
                if (registeredListener == null) {
                    shouldPurge = true;
                } else {
                    if (registeredListener == listener) {
                        // Clearing the reference makes the purge below remove this entry.
                        wrListener.clear();     // now useless
                        found = true;
                        break;
                    }
                }
            }
            if (found || shouldPurge) {
                purgeListeners();
            }
            return found;
        }
    }

    private void purgeListeners() {
        synchronized(listeners) {
            Iterator<WeakReference<AppWatcherListener>> it = listeners.iterator();
            while (it.hasNext()) {
                AppWatcherListener listener = it.next().get();
                if (listener == null) {
                    it.remove();
                }
            }
        }
    }

    /** Watcher loop: uses Android Usage Stats when applicable, else the pre Lollipop foreground task methods. */
    @Override
    public void run() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, String.format("App watcher thread started, pid=%d, tid=%d", android.os.Process.myPid(), android.os.Process.myTid()));
        }
        // The first sleep uses the shorter interval, because the method is not known before the
        // first check.
        long checkIntervalMs = Math.min(checkIntervalAusMs, checkIntervalPlMs);
        long lastCheckTimeMs = SystemClock.uptimeMillis();
        long deltaTimeMs;
        boolean wasScreenOffLastTime = false;
        DayData.AppSessionInfoMethod appSessionInfoMethod;
        boolean manualRefresh = false;  // indicates that last loop occurred after a manual refresh request.
        while (!pendingStopRequest) {
            long timeNowMs = SystemClock.uptimeMillis();
            deltaTimeMs = timeNowMs - lastCheckTimeMs;
            // Gaps above ten intervals are dropped rather than credited to an app. With the 5 s
            // pre-Lollipop default, any gap over 50,000 ms is ignored, so no single loop can add
            // more than about 50 s of usage.
            if ((deltaTimeMs < 0) || (deltaTimeMs > 10*checkIntervalMs)) {    // should not happen, except on a clock jump
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, String.format("Abnormal elapsed time (%s ms), system clock jump? => ignored", deltaTimeMs));
                }
            } else {
                // Checks closer than minSignificantCheckIntervalMs (default 10 ms) to the previous
                // pass do nothing.
                if ((manualRefresh) || (deltaTimeMs >= minSignificantCheckIntervalMs)) {  // skip checks too close to the previous one, unless refreshing

                    int mustUseAus = mustUseAndroidUsageStats(context);

                    if (mustUseAus == 1) {  // AUS method:
                        checkIntervalMs = checkIntervalAusMs;
                        synchronized(adapterLock) {
                            androidUsageStatsAdapter.processEvents(true, listeners);
                        }
                        appSessionInfoMethod = DayData.AppSessionInfoMethod.USAGE_STATS_PERM;
                    } else if ((mustUseAus == -1) || (mustUseAus == -2)) {  // pre Lollipop method
                        checkIntervalMs = checkIntervalPlMs;
                        boolean isScreenOn = powerManager.isScreenOn();
                        if (isScreenOn) {
                            checkAppsViaOldMethods(deltaTimeMs, wasScreenOffLastTime);
                        } else {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Screen is OFF => don't count app time");
                            }
                        }
                        // This loop's screen state decides, on the next loop, whether the gap is
                        // halved.
                        if (isScreenOn) {
                            wasScreenOffLastTime = false;
                        } else {
                            wasScreenOffLastTime = true;
                        }
                        if (mustUseAus == -1) {
                            appSessionInfoMethod = DayData.AppSessionInfoMethod.PRE_LOLLIPOP;
                        } else {
                            appSessionInfoMethod = DayData.AppSessionInfoMethod.UNDETERMINED_USE_PRE_LOLLIPOP;
                        }
                    } else {    // case 0 (does not have permission to use app stats).
                        checkIntervalMs = checkIntervalAusMs;
                        appSessionInfoMethod = DayData.AppSessionInfoMethod.USAGE_STATS_NO_PERM;
                    }
                    // The method in use is written to the current day's data on every significant
                    // check, so a day records the method last used.
                    dayDataMgr.getDayData().appSessionInfoMethod = appSessionInfoMethod;
                    int appSessionInfoMethodAsInt = appSessionInfoMethod.ordinal();
                    // The initial value -1 matches no ordinal, so the first check always counts as
                    // a change.
                    if (appSessionInfoMethodAsInt != acraLastAppSessionInfoMethodReported) {
                        acraLastAppSessionInfoMethodReported = appSessionInfoMethodAsInt;
                    }
                }
            }
            // Updated even when the check was skipped or the gap rejected, so the time of a
            // skipped loop is discarded, not carried into the next delta.
            lastCheckTimeMs = timeNowMs;
            manualRefresh = false;
            try {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, String.format("will SLEEP %d ms", checkIntervalMs));
                }
                Thread.sleep(checkIntervalMs);
            } catch (InterruptedException ex) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "App watcher thread sleep interrupted");
                }
                if (pendingStopRequest) {
                    break;
                } else {
                    // An interrupt that isn't a stop request comes from refresh(). The next loop
                    // then runs its check even if less than minSignificantCheckIntervalMs has
                    // passed.
                    manualRefresh = true;
                }
            }
        }
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "App watcher thread stopped.");
        }
    }

    public boolean processPendingAppUsageStatsEventsIfApplicable() {
        // The method check and event processing happen under adapterLock, so the adapter can't be
        // swapped between them.
        synchronized (adapterLock) {
            int mustUseAus = mustUseAndroidUsageStats(context);
            if (mustUseAus == 1) {  // AUS method
                return androidUsageStatsAdapter.processEvents(true, listeners);
            }
        }
        return false;
    }

    /** Notifies listeners of the current foreground app, found via getForegroundAppUid(). */
    private void checkAppsViaOldMethods(long deltaTimeMs, boolean wasScreenOffLastTime) {
        assert mustUseAndroidUsageStats(context) < 0;
        int appUid = getForegroundAppUid();
        // A uid of 0 means no foreground app was found. Nothing is notified and the previous
        // foreground uid is kept for the next comparison.
        if (appUid != 0) {
            if (wasScreenOffLastTime) {
                // With a 5,000 ms delta after a screen-off loop, 2,500 ms is credited. If the app
                // also changed from a known one, it is halved again to 1,250 ms.
                deltaTimeMs /= 2;   // guess the change happened in the middle of the gap
            }
            boolean appChanged = (appUid != foregroundAppUid);
            if (appChanged) {
                if (foregroundAppUid != 0) {
                    deltaTimeMs /= 2;   // very rough approximation, but nothing more can be done by such methods
                }
            }
            // The reported timestamp is moved back by the credited time. For example, now minus
            // 1,250 ms in the case above.
            long currentTimestamp = System.currentTimeMillis() - deltaTimeMs;
            synchronized(listeners) {
                boolean shouldPurgeListeners = false;
                for (WeakReference<AppWatcherListener> wrListener : listeners) {
                    AppWatcherListener listener = wrListener.get();
                    if (listener == null) {
                        shouldPurgeListeners = true;
                    } else {
                        try {
                            if ((appChanged) && (foregroundAppUid != 0)) {
                                // Stamped one millisecond before the new app's START_SESSION so
                                // the old session ends strictly before the next one starts.
                                listener.onAppStateChanged(foregroundAppUid, deltaTimeMs, AppWatcherListener.SessionState.END_SESSION, currentTimestamp - 1);
                            }
                            listener.onAppStateChanged(appUid, deltaTimeMs, appChanged ? AppWatcherListener.SessionState.START_SESSION : AppWatcherListener.SessionState.IN_SESSION, currentTimestamp);
                        } catch (Exception ex) {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Unable to invoke app watcher listener's onAppStateChanged() => ignored.");
                            }
                        }
                    }
                }
                if (shouldPurgeListeners) {     // remove references from GC
                    purgeListeners();
                }
            }
            if (appChanged) {
                foregroundAppUid = appUid;
            }
        }
    }

    /** Used only when not using Android Usage Stats API. */
    private void checkPermToGetRunningTasks() throws SecurityException {
        try {
            activityMgr.getRunningTasks(1);
        } catch (SecurityException ex) {
            throw ex;
        } catch (Exception ex) {    // should not occur:
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, String.format("checkPermToGetRunningTasks: can't get running tasks: %s", ex));
            }
            // let's pass through.
        }
    }

    /** Returns 0 above Lollipop MR1. */
    private int getForegroundAppUid() {
        // Below Lollipop the running tasks are read. On Lollipop and MR1 the foreground process is
        // read. Above MR1 no uid can be found this way.
        if (Constants.androidSdkLevel < Build.VERSION_CODES.LOLLIPOP) {
            return getForegroundAppUidWithPerm();
        } else if (Constants.androidSdkLevel <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return getForegroundAppUidNoPerm();
        }
        return 0;
    }

    /** Not usable when using the new (lollipop+) API. */
    private int getForegroundAppUidWithPerm() {
        int uid = 0;
        try {
            // An empty task list or an unknown package throws. The catch turns that into uid 0,
            // meaning no app found.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = activityMgr.getRunningTasks(1).get(0);
            String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
            PackageInfo foregroundAppPackageInfo = context.getPackageManager().getPackageInfo(foregroundTaskPackageName, 0);
            ApplicationInfo app = foregroundAppPackageInfo.applicationInfo;
            uid =  app.uid;
        } catch (Exception ignore) {
            // consider that no app was found
        }
        return uid;
    }

    /** Not usable when pre lollipop API. */
    private static int getForegroundAppUidNoPerm(ActivityManager activityMgr) {
        int uid = 0;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityMgr.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo app : runningAppProcesses) {
                // The first process with foreground importance wins. Others that are also in the
                // foreground are ignored.
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    uid = app.uid;
                    break;
                }
            }
        }
        return uid;
    }

    /** Not usable when pre lollipop API. */
    private int getForegroundAppUidNoPerm() {
        return getForegroundAppUidNoPerm(activityMgr);
    }

    protected synchronized boolean startWatchingApps() {
        // A new thread is started only if there is none or the previous one has died. The stop
        // flag is cleared before starting so the new loop doesn't exit at once.
        boolean alreadyRunning = (watcherThread != null) && (watcherThread.isAlive());
        if (!alreadyRunning) {
            watcherThread = new Thread(this);
            watcherThread.setName(WATCHER_THREAD_NAME);
            pendingStopRequest = false;
            watcherThread.start();
        }
        return !alreadyRunning;
    }

    protected synchronized boolean stopWatchingApps(long maxWaitTimeMs) {
        boolean running =  (watcherThread != null) && (watcherThread.isAlive());
        if (running) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Request app watcher thread to STOP..." );
            }
            // The flag must be set before interrupting. The sleep handler in run() reads it to
            // tell a stop from a refresh, and would otherwise restart the loop as a manual
            // refresh.
            pendingStopRequest = true;
            watcherThread.interrupt();
            // A zero or negative wait means interrupt without waiting. The alive check below then
            // usually reports a failure.
            if (maxWaitTimeMs > 0) {
                try {
                    // SHOULD NOT be called from the UI thread
                    watcherThread.join(maxWaitTimeMs);
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
            // While the thread is still alive, the reference is kept so a later stop or refresh
            // can reach it.
            if (watcherThread.isAlive()) {
                Log.w(TAG, String.format("stopWatchingApps: app watcher thread still alive after %d ms", maxWaitTimeMs));
                return false;
            }
        }
        watcherThread = null;
        return running;
    }

    /** Interrupt any sleep or execution to restart a whole loop => get immediately a fresh look on
     * currently running tasks. */
    public synchronized void refresh() {
        // Handled in run() as a manual refresh: the sleep ends and the next check runs at once.
        if ((watcherThread != null) && (watcherThread.isAlive())) {
            watcherThread.interrupt();
        }
    }

    /** At least the check interval MAY have been changed. */
    @Override
    public void onParamsUpdated(Context context, Map<String, String> oldValues, Map<String, String> newValues) {
        // The run loop reads the new intervals on its next pass. The current sleep keeps its old
        // length.
        setParamsFromParamsMgr();
    }

    /** Creates the AndroidUsageStatsAdapter for the loaded or created day. */
    @Override
    public void onDayDataLoadedOrCreated(DayData dayData) {
        setAndroidUsageStatsAdapterForDay(dayData);
    }
}
