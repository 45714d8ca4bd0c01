package com.daltario.datausage.usage.byapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.analytics.AnalyticsCollector;
import com.daltario.datausage.analytics.AppAnalyticsListener;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.NetworkMonitor.UpdateTrafficInfo;
import com.daltario.datausage.report.AppDataUsageListener;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.usage.UsageCounters;
import com.daltario.datausage.usage.UsageCounters.PeriodType;
import com.daltario.datausage.usage.UsageCounters.UsageType;
import com.daltario.datausage.usage.byapp.AppUsage.UsageChangeData;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr.AppDesc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Maps keyed by Integer are used instead of SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class StdAppUsageUpdater implements AppDataUsageListener, InstalledAppsMgr.AppInstallListener, AppAnalyticsListener, G3wCountersSource {

    private static final String TAG = "3gw.StdAppUsageUpdater";
    private static StdAppUsageUpdater singleton = null;


    /**
     * Only the first context is retained; later calls return the existing instance whatever
     * context they pass. If the constructor throws, the singleton stays null and the next call
     * tries again.
     */
    public static synchronized StdAppUsageUpdater createOrGetInstance(Context context) {
        if (singleton == null) {
            singleton = new StdAppUsageUpdater(context);
        }

        return singleton;
    }


    /**
     * Throws instead of returning null when createOrGetInstance has not succeeded yet.
     */
    public synchronized static StdAppUsageUpdater getInstance() {
        if (singleton != null) { return singleton; }
        else { throw new G3WatchdogException(TAG, "Can't get StdAppUsageUpdater singleton: not created yet."); }
    }


    private AppUsageDao dao;

    private InstalledAppsMgr installedAppsMgr;
    private Context context;

    private int g3wUid;

    private Map<Integer, AppUsage> appUsageByUidMap;
    private Map<String, AppUsage> appUsageByPackageMap;
    private Comparator<AppUsage> orderByNameAscComparator = new Comparator<AppUsage>() {
        @Override
        public int compare(AppUsage app1, AppUsage app2) {
            return app1.labelsAsCsv.compareToIgnoreCase(app2.labelsAsCsv);
        }
    };

    private Comparator<AppUsage> orderByUsageDescComparator = new Comparator<AppUsage>() {
        @Override
        public int compare(AppUsage app1, AppUsage app2) {
            // Reads sortPeriodType and sortUsageType, which sortUsages sets just before sorting,
            // both under this object's lock.
            long usage1 = app1.getTotalUsageForPeriodAndType(sortPeriodType, sortUsageType);
            long usage2 = app2.getTotalUsageForPeriodAndType(sortPeriodType, sortUsageType);
            // Only the sign of the long difference is returned, so a large difference is never
            // narrowed to int; equal usage falls back to case-insensitive label order.
            long comparisonResult = usage2 - usage1;
            if (comparisonResult == 0) {
                return orderByNameAscComparator.compare(app1, app2);
            }
            else {
                return (comparisonResult > 0 ? 1 : -1);
            }
        }
    };

    private PeriodType sortPeriodType;
    private UsageType sortUsageType;

    private AppUsageUpdater appUsageUpdater;

    private AnalyticsCollector dataCollector;

    private Map<Integer, UfoUsage> ufoUsageMap;

    private boolean ufoUsagesInitialized[];

    private ParamsMgr paramsMgr;


    private StdAppUsageUpdater(Context context) {
        this.context = context;

        // Construction fails with G3WatchdogException on devices where per-app counting is
        // unavailable.
        if (!AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(context)) {
            throw new G3WatchdogException(TAG, "Data Usage counting by application is not available on your device");
        }

        installedAppsMgr = InstalledAppsMgr.createOrGetInstance(context);
        this.g3wUid = installedAppsMgr.get3GWatchdogUid();
        installedAppsMgr.registerListener(this, true);

        // The installed apps manager and the DAO must exist before loadAppUsageMap, which reads
        // both.
        dao = AppUsageDaoSharedPrefsImpl.createOrGetInstance(context);

        // load usage map from persistence
        loadAppUsageMap();

        // create UFO's usage map
        createUfoUsageMap();

        // register ourselves as "app data usage listener" to the "app usage updater"
        appUsageUpdater = AppUsageUpdater.createOrGetInstance(context);
        // Registration follows the map loading and UFO setup, because usage callbacks read
        // appUsageByUidMap.
        appUsageUpdater.registerAppDataUsageListener(this);

        // register ourselves as "analytics listener" to the "analytics collector"
        paramsMgr = ParamsMgr.createOrGetInstance(context);
        dataCollector = AnalyticsCollector.createOrGetInstance(context, paramsMgr);
        dataCollector.registerAppAnalyticsListener(this);
    }


    public synchronized void resetCountersAndAnalyticsForPeriod(PeriodType periodType, boolean cleanUp) {
        Collection<AppUsage> appUsages = appUsageByUidMap.values();

        // update in-memory map (reset all counters for the relevant acct period)
        for (AppUsage app : appUsages) {
            app.resetUsageCountersForPeriodType(periodType);
            app.resetAnalyticsForPeriodType(periodType);
        }

        // update persistence layer
        if (cleanUp) {
            dao.storeAppUsages(appUsages);
        }
    }


    public synchronized void resetCountersForPeriodAndUsageType(PeriodType periodType, UsageType usageType, boolean cleanUp) {
        Collection<AppUsage> appUsages = appUsageByUidMap.values();

        // update in-memory map (reset all counters for the relevant acct period)
        for (AppUsage app : appUsages) {
            app.setUsageForPeriodAndType(periodType, usageType, 0, 0);
        }

        // update persistence layer
        if (cleanUp) {
            dao.storeAppUsages(appUsages);
        }
    }


    public synchronized List<AppUsage> getUsages(UsageType usageType, PeriodType periodType, boolean withPositiveTotalUsage) {
        List<AppUsage> appUsages = new ArrayList<AppUsage>();
        for (AppUsage app : appUsageByUidMap.values()) {
            // skip zero usage if requested (method param)
            if (!withPositiveTotalUsage || (app.getTotalUsageForPeriodAndType(periodType, usageType) > 0)) {
                // remember to add a clone of "app", not "app" itself!
                // otherwise, it would be possible to mutate the content of "appUsageByUidMap" from outside the class!
                appUsages.add(app.clone());
            }
        }
        return appUsages;
    }


    public synchronized AppUsage getAppUsage(int appUid) {
        AppUsage appUsage = appUsageByUidMap.get(appUid);
        // remember to return a clone of "appUsage", not "appUsage" itself!
        // otherwise, it would be possible to mutate the content of "appUsageByUidMap" from outside the class!
        return appUsage != null ? appUsage.clone() : null;
    }


    public synchronized AppUsage getAppUsage(String packageName) {
        AppUsage appUsage = appUsageByPackageMap.get(packageName);
        // remember to return a clone of "appUsage", not "appUsage" itself!
        // otherwise, it would be possible to mutate the content of "appUsageByPackageMap" from outside the class!
        return appUsage != null ? appUsage.clone() : null;
    }


    public synchronized List<AppUsage> sortUsages(UsageType usageType, PeriodType periodType, List<AppUsage> appList) {
        this.sortPeriodType = periodType;
        this.sortUsageType = usageType;
        // Sorts the given list in place and returns the same list, by descending usage for the
        // given types.
        Collections.sort(appList, orderByUsageDescComparator);
        return appList;
    }


    public synchronized List<String> getDataToExport() {
        List<String> lines = new ArrayList<String>();
        for (AppUsage appUsage : appUsageByUidMap.values()) {
            lines.add(appUsage.toCsv());
        }
        return lines;
    }


    /**
     * Storage is replaced first, then the maps are reloaded from it, and only then are the per-app
     * last values re-initialised.
     */
    public synchronized void importData(List<String> csvLines, Calendar acctPeriodStart) {
        dao.importData(csvLines, acctPeriodStart);
        loadAppUsageMap();
        appUsageUpdater.initAppXxLastForAllApps();
    }


    private synchronized void loadAppUsageMap() {
        // Both lookup maps are rebuilt from scratch, so data loaded earlier (for instance before
        // an import) is discarded.
        appUsageByUidMap = new HashMap<Integer, AppUsage>();
        appUsageByPackageMap = new HashMap<String, AppUsage>();

        SparseArray<AppDesc> installedAppsMap = installedAppsMgr.getInstalledAppsMap();

        dao.startTransaction();
        try {

            List<AppUsage> appUsageList = loadAppUsagesFromStorage(installedAppsMap);
            for (AppUsage app : appUsageList) {
                int appUid = app.uid;

                // paranoiac code
                if (!app.uninstalled && (installedAppsMap.indexOfKey(appUid) < 0)) {
                    onAppUnregistered(appUid);
                }
                else {
                    // ok, register the app
                    appUsageByUidMap.put(appUid, app);
                    appUsageByPackageMap.put(app.packageName, app);
                }
            }

            // register (or update) all installed applications, to cover the case where
            //  app 'foo' uninstalled, then a new app 'bar' installed. 'bar' app can have the same
            //  UID as 'foo' app had, so stored data for 'foo' could be connected to the
            //  newly installed 'bar' app; we have to deal with it here
            for (int i = 0; i < installedAppsMap.size(); i++) {
                AppDesc appInstalled = installedAppsMap.get(installedAppsMap.keyAt(i));
                int appInstalledUid = appInstalled.uid;
                AppUsage managedApp = appUsageByUidMap.get(appInstalledUid);
                if (managedApp != null) {
                    // uninstalled application registered under the UID of an installed application
                    // => now, the new application is installed (so, their packageNames mismatch)
                    if (managedApp.uninstalled) {
                        // keep old usage, but move it under a dummy UID
                        int newDummyUid = getUninstalledAppDummyId(managedApp);
                        managedApp.uid = newDummyUid;
                        appUsageByUidMap.remove(appInstalledUid);
                        appUsageByUidMap.put(newDummyUid, managedApp);
                        appUsageByPackageMap.put(managedApp.packageName, managedApp);
                        dao.storeAppUsage(managedApp);
                        // The real UID is freed, so clearing managedApp makes the check below
                        // register the newly installed app under it.
                        managedApp = null;
                    }
                }
                if (managedApp == null) {
                    // app was not installed in the previous session (or its UID changed dynamically)
                    appInstalled = new AppDesc(appInstalledUid, appInstalled.packageName, appInstalled.labelsAsCsv, null, -1);
                    onAppRegistered(appInstalled, false, false);
                }
                // else, all is ok: 'appInfo' and 'app' are the same, nothing to do!
            }

            // Both the loading pass and the registration loop are committed together; any
            // exception rolls back and is rethrown as G3WatchdogException.
            dao.commit();
        }

        catch (Exception e) {
            dao.rollback();
            throw new G3WatchdogException(e, TAG, "loadAppUsageMap: persistence error");
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            StringBuffer buf = new StringBuffer("Monitored applications:");
            for (AppUsage app : appUsageByUidMap.values()) {
                buf.append("\n    ").append(app.labelsAsCsv).append(" (uid=").append(app.uid).append(", package=").append(app.packageName).append(')');
            }
            Log.d(TAG, buf.toString());
        }
    }


    /**
     * Checks the consistency of the stored information about applications vs. the installed applications list.
     * In case any inconsistency is found, changes are made in the list of data returned and the same changes
     * saved in the storage of persistent data.
     * Three situations are covered:
     * <ol>
     * <li>An application was upgraded (reinstalled) with a new version.<br/>
     *     Such an application should be registered under the same UID as its former version had, but the UID
     *     could change without reinstalling it, so we update it in the return value
     * <li>An application was upgraded (reinstalled) with a new label.
     *     Such an application should be registered under the same UID as its former version had, but the 
     *     labels can change without reinstalling it, so we update them in the return value
     * <li>An application was removed from system and the user still want to keep its statistics.
     *     In that case, its persistent statistics must be saved and the application itself must be put on a virtual
     *     list of uninstalled applications, to keep record about all persistent statistics in the whole system
     * </ol>
     * @param installedAppsMap Map that includes all installed applications
     * @return List of monitored applications
     */
    private synchronized List<AppUsage> loadAppUsagesFromStorage(SparseArray<AppDesc> installedAppsMap) {
        Map<String, AppDesc> installedAppsPkgNameToAppDescMap = new HashMap<String, AppDesc>();
        for (int i=0; i<installedAppsMap.size(); i++) {
            AppDesc installedApp = installedAppsMap.get(installedAppsMap.keyAt(i));
            installedAppsPkgNameToAppDescMap.put(installedApp.packageName, installedApp);
        }

        List<AppUsage> appUsageList = new ArrayList<AppUsage>();
        boolean dirty = false;
        for (AppUsage appUsage : dao.loadAppUsages()) {
            // Stored entries are matched to installed apps by package name, not UID, so the UID
            // and labels of a match are taken from the device.
            AppDesc installedApp = installedAppsPkgNameToAppDescMap.get(appUsage.packageName);
            if (installedApp != null) {
                // app is installed on the user's device => do nothing
                // unless uid or labels change (possible in case of device config change!)

                // adjust appUid if necessary
                // (synchronize with device)
                int installedUid = installedApp.uid;
                if (installedUid != appUsage.uid) {
                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, String.format("loadAppUsagesFromStorage: Adjusted appUid (%d -> %d) for app %s (changed in system)", appUsage.uid, installedUid, appUsage.packageName));
                    }
                    appUsage.uid = installedUid;
                    dirty = true;
                }

                // adjust packageLabels if necessary
                // (synchronize with device)
                String installedLabelsAsCsv = installedApp.labelsAsCsv;
                if (!installedLabelsAsCsv.equals(appUsage.labelsAsCsv)) {
                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, String.format("loadAppUsagesFromStorage: Adjusted appLabels (%s -> %s) for app %s (changed in system)", appUsage.labelsAsCsv, installedLabelsAsCsv, appUsage.packageName));
                    }
                    appUsage.setLabelsFromCsv(installedLabelsAsCsv);
                    dirty = true;
                }

                appUsageList.add(appUsage);
            }
            else {
                // app is not installed on the user's device
                if (appUsage.uid == InstalledAppsMgr.ANDROID_SYSTEM_UID) {
                    // "android" app must be accounted for
                    // update its packageName and preferred label so that the app doesn't appear as 'unaccounted.for'
                    appUsage.packageName = InstalledAppsMgr.ANDROID_SYSTEM_PACKAGE_NAME;
                    appUsage.labelsAsCsv = InstalledAppsMgr.ANDROID_SYSTEM_LABELS;
                    appUsage.labels = new String[] { InstalledAppsMgr.ANDROID_SYSTEM_LABELS };
                    appUsageList.add(appUsage);
                    dirty = true;
                }
                else {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, String.format("loadAppUsagesFromStorage: application %s (%s) not found, probably uninstalled", appUsage.getPreferredLabel(), appUsage.packageName));
                    }

                    // ufff, the app appears to be uninstalled
                    // IMPORTANT: REGISTER THE APP IN THE CACHE ONLY IF IT HOLDS SOME USAGES FOR THE CURRENT PERIODS!!!
                    //            IN CASE IT DOESN'T HOLD ANY USAGE, DO NOT ADD THE APP TO THE APP USAGE LIST!
                    //            (IN ORDER TO SIMULATE THE REMOVAL OF THE APP!)
                    if (appUsage.hasUsageForCurrentPeriods()) {
                        appUsage.uninstalled = true;
                        // generate a new dummy UID to the app, only if it hasn't it already!
                        if (!hasUninstalledAppDummyUid(appUsage)) {
                            appUsage.uid = getUninstalledAppDummyId(appUsage);
                            dirty = true;
                        }

                        appUsageList.add(appUsage);
                    }
                    else {
                        // the removed app does NOT hold any usage, so we don't add it to the list of known AppUsage's
                        dirty = true;
                    }
                }
            }
        }

        // save the modified list of AppUsages in the persistence
        if (dirty) {
            dao.startTransaction();
            try {
                dao.clear();
                for (AppUsage appUsage : appUsageList) {
                    dao.storeAppUsage(appUsage);
                }
                dao.commit();
            }
            catch (Exception e) {
                dao.rollback();
                throw new G3WatchdogException(e, TAG, "loadAppUsagesFromStorage: persistence error");
            }
        }

        return appUsageList;
    }


    private boolean hasUninstalledAppDummyUid(AppUsage app) {
        // Dummy UIDs for uninstalled apps are always at or below -10000, the negation of a regular
        // application UID.
        return (app.uid <= -InstalledAppsMgr.FIRST_NON_SYSTEM_APP_UID);
    }


    private int getUninstalledAppDummyId(AppUsage app) {
        int uid = app.uid;
        if (app.uid > -InstalledAppsMgr.FIRST_NON_SYSTEM_APP_UID) {
            // only regular application uids (>= 10000) are negated
            if (uid >= InstalledAppsMgr.FIRST_NON_SYSTEM_APP_UID) {
                // A regular UID becomes its negative, e.g. 10123 becomes -10123, which lands in
                // the range hasUninstalledAppDummyUid recognises; UIDs already at -10000 or below
                // are returned unchanged.
                uid = -uid;
            }
            else {
                // UIDs between -9999 and 9999 (system UIDs, including 1000) cannot be mapped into
                // the dummy range, so they keep their value and may still collide with an
                // installed app.
                Log.w(TAG, String.format("getUninstalledAppDummyId: app uid out of range (%d), kept it unchanged", uid));
            }
        }
        return uid;
    }


    /**
     * Initialize (allocate memory for) UFO's usage map.
     */
    private void createUfoUsageMap() {
        // note: needs synchronization: UFO's numbers can be calculated in different threads
        ufoUsageMap = new Hashtable<Integer, UfoUsage>();

        // init UFO's numbers
        for (int p=0; p<PeriodType.values().length; p++) {
            for (int t=0; t<UsageType.values().length; t++) {
                // Every (period type, usage type) pair gets its own UFO entry, all sharing UID
                // -100.
                UfoUsage ufo = new UfoUsage(InstalledAppsMgr.UFO_UID, InstalledAppsMgr.UFO_PACKAGE_NAME, InstalledAppsMgr.UFO_LABELS);
                ufoUsageMap.put(getUfoUsageMapKey(p,t), ufo);
            }
        }

        // init array indicating for which UsageTypes the UFO AppUsages have counter values
        ufoUsagesInitialized = new boolean[UsageType.values().length];
        for (UsageType usageType : UsageType.values()) {
            ufoUsagesInitialized[usageType.ordinal()] = false;
        }
    }


    /**
     * Simple getter for UFO usage.
     * @param periodType Period Type in which UFO usage must be returned
     * @param usageType Usage Type in which UFO usage must be returned
     * @return UFO usage
     */
    public UfoUsage getUfoUsage(PeriodType periodType, UsageType usageType) {
        return ufoUsageMap.get(getUfoUsageMapKey(periodType, usageType));
    }


    /**
     * Resets UFO accumulated usage, as well as UFO the "current usage change".
     */
    public void resetUfoUsage(PeriodType periodType, UsageType usageType) {
        UfoUsage ufo = getUfoUsage(periodType, usageType);
        ufo.resetAllCounters();
    }


    /**
     * Utility method to generate key for UFO usage object, given period type and usage type.
     * @param periodType Period Type for which UFO usage must be returned.
     * @param usageType Usage Type for which UFO usage must be returned.
     * @return Key to "UfoUsage" map entry with requested arguments
     */
    private Integer getUfoUsageMapKey(PeriodType periodType, UsageType usageType) {
        return getUfoUsageMapKey(periodType.ordinal(), usageType.ordinal());
    }


    /**
     * Utility method to generate key for UFO usage object, given period type ordinal and usage type ordinal.
     * @param periodTypeOrdinal Period Type ordinal for which UFO usage must be returned.
     * @param usageTypeOrdinal Usage Type ordinal for which UFO usage must be returned.
     * @return Key to "UfoUsage" map entry with requested arguments
     */
    private Integer getUfoUsageMapKey(int periodTypeOrdinal, int usageTypeOrdinal) {
        // Keys are periodOrdinal*100 + usageOrdinal, so period 2 with usage 1 gives 201; keys stay
        // distinct only while UsageType has fewer than 100 values.
        return periodTypeOrdinal*100 + usageTypeOrdinal;
    }


    /**
     * Calculates a "virtual application" with the usage that is not accounted for by any managed application.
     *
     * @param globalUsageCounters Array of global usage counters, needed for computing UFO's "portion" of global usage
     */
    public synchronized void updateUfoUsages(UsageCounters[] globalUsageCounters) {
        Collection<AppUsage> appUsages = appUsageByUidMap.values();

        // UFO usage is computed for every PeriodType; then the change data computed for PeriodType.PLAN
        // is copied to all the other PeriodTypes
        for (UsageType usageType : UsageType.values()) {
            // This is false on the first pass for each usage type, so that pass only stores a
            // baseline; computing deltas against the initial zero counters would report the whole
            // accumulated usage as a single change.
            boolean updateChangeCounters = ufoUsagesInitialized[usageType.ordinal()];

            for (PeriodType periodType : PeriodType.values()) {
                UfoUsage ufoUsage = getUfoUsage(periodType, usageType);
                UfoUpdateResult updateResult = updateOneUfoAppUsage(periodType, usageType, appUsages, globalUsageCounters, updateChangeCounters);
                ufoUsage.lastUpdateResult = updateResult;
            }

            if (updateChangeCounters) {

                // Only the PLAN change data is kept; the deltas and changes of every other period
                // type are overwritten with PLAN's, so all period types report the same change.
                UfoUsage refUfo = getUfoUsage(PeriodType.PLAN, usageType);
                UsageChangeData refUfoChange = refUfo.getChangeForUsageType(usageType);

                for (PeriodType periodType : PeriodType.values()) {
                    if (periodType == PeriodType.PLAN) continue;

                    UfoUsage ufoUsage = getUfoUsage(periodType, usageType);
                    UsageChangeData ufoChange = ufoUsage.getChangeForUsageType(usageType);

                    ufoChange.rxDelta = refUfoChange.rxDelta;
                    ufoChange.txDelta = refUfoChange.txDelta;
                    ufoChange.rxChange = refUfoChange.rxChange;
                    ufoChange.txChange = refUfoChange.txChange;
                }

            } // if

            ufoUsagesInitialized[usageType.ordinal()] = true;

        } // for(usageType)
    }


    public UfoUpdateResult updateOneUfoAppUsage(PeriodType usagePeriodType, UsageType usageType, Collection<AppUsage> appUsages, UsageCounters[] globalUsageCounters, boolean updateChangeCounters) {
        long sigmaUapRx = 0, sigmaUapTx = 0;
        for (AppUsage app : appUsages) {
            long[] rxTx = app.getUsageForPeriodAndType(usagePeriodType, usageType);
            long rxBytes = rxTx[0];
            long txBytes = rxTx[1];

            sigmaUapRx += rxBytes;
            sigmaUapTx += txBytes;
        } // for

        long ufoRx, ufoTx;
        UsageCounters counters = globalUsageCounters[usageType.ordinal()];
        long deviceDataCountersForCurPeriod[];
        deviceDataCountersForCurPeriod = counters.getCountersForPeriod(usagePeriodType);
        // UFO usage is whatever the device counted that no monitored app accounts for, e.g. device
        // rx 1000 minus apps rx 700 gives ufoRx 300; uninstalled apps kept under dummy UIDs are
        // part of the app sum.
        ufoRx = deviceDataCountersForCurPeriod[0] - sigmaUapRx;
        ufoTx = deviceDataCountersForCurPeriod[1] - sigmaUapTx;

        UfoUsage ufoUsage = getUfoUsage(usagePeriodType, usageType);

        // The UFO is listed only when rx+tx is positive; each side is then clamped at zero on its
        // own, so rx 300 with tx -50 lists the UFO with rx 300 and tx 0.
        boolean shouldShowUfoAppInList = ((ufoRx+ufoTx) > 0);
        if (shouldShowUfoAppInList) {
            ufoRx = Math.max(ufoRx, 0);
            ufoTx = Math.max(ufoTx, 0);
            if (updateChangeCounters) {
                UsageChangeData ufoChangeData = ufoUsage.getChangeForUsageType(usageType);
                // get previously stored UFO data for the given period
                long[] ufoUsageData = ufoUsage.getUsageForPeriodAndType(usagePeriodType, usageType);
                long prevUfoRx = ufoUsageData[0];
                long prevUfoTx = ufoUsageData[1];
                ufoChangeData.rxDelta = (ufoRx-prevUfoRx);
                ufoChangeData.txDelta = (ufoTx-prevUfoTx);
                ufoChangeData.rxChange += ufoChangeData.rxDelta;
                ufoChangeData.txChange += ufoChangeData.txDelta;
            } // if
            ufoUsage.setUsageForPeriodAndType(usagePeriodType, usageType, ufoRx, ufoTx);
            // When the UFO is listed, the listed apps plus the UFO cover the whole device counter,
            // so the returned sums become the device totals instead of the per-app sums.
            sigmaUapRx = deviceDataCountersForCurPeriod[0];
            sigmaUapTx = deviceDataCountersForCurPeriod[1];
        }
        else {
            // UFO is not accounted in the current session
            ufoUsage.resetAllCounters();
        }

        return new UfoUpdateResult(shouldShowUfoAppInList, sigmaUapRx, sigmaUapTx);
    }


    /**
     * Adds a "virtual application" with the usage that is not accounted for by any managed application, and only if there is such usage.
     *
     * @param usagePeriodType Period Type for which usage must be added
     * @param usageType Usage Type for which usage must be added
     * @param appList Application list (with values)
     * @param usageCounters Global Usage Counters
     * @return Array with 2 counters: first one is sigma RX of the listed apps, the second one sigma TX of the listed apps
     */
    public long[] addUfoPseudoAppIfAppropriate(PeriodType usagePeriodType, UsageType usageType, List<AppUsage> appList, UsageCounters[] usageCounters) {
        UfoUsage ufoUsage = getUfoUsage(usagePeriodType, usageType);

        // TODO: optimise this
        updateUfoUsages(usageCounters);

        UfoUpdateResult result = ufoUsage.lastUpdateResult;
        if (result.shouldBeAddedToAppList) {
            appList.add(ufoUsage);
        }

        return new long[] { result.sigmaUapRx, result.sigmaUapTx };
    }


    @Override
    public synchronized void onAppRegistered(AppDesc appDesc, boolean replacing, boolean movedFromSdCard) {
        // manage all cases:
        // 1. replacing && registered => nothing to do
        // 2. replacing && !registered => app was previously removed => add it!
        // 3. !replacing && registered => app was previously only asleep (removed & then added again as part of the "replacing" --> INSTALL procedure) => unmark its DELETED property
        // 4. !replacing && !registered => app has never been registered => add it!

        int appUid = appDesc.uid;
        String appPackageName = appDesc.packageName;
        String appLabels = appDesc.labelsAsCsv;

        boolean isAppRegistered = appUsageByUidMap.containsKey(appUid);
        boolean doRegisterApp = true;
        if (replacing) {
            if (!isAppRegistered) {
                Log.w(TAG, String.format("onAppInstalled(replacing=true): app (uid=%d, packageName=%s, labels=%s) not registered => created", appUid, appPackageName, appLabels));
            }
            else {
                doRegisterApp = false;
            }
        }
        else {
            if (isAppRegistered) {
                appUsageByUidMap.get(appUid).uninstalled = false;
                Log.w(TAG, String.format("onAppInstalled(replacing=false): app (uid=%d, packageName=%s, labels=%s) already registered (probably moved between SD card and memory) => keep it unchanged", appUid, appPackageName, appLabels));
                doRegisterApp = false;
            }
        }
        if (doRegisterApp) {
            AppUsage appUsage = new AppUsage(appUid, appPackageName, appLabels);
            appUsageByUidMap.put(appUid, appUsage);
            appUsageByPackageMap.put(appUsage.packageName, appUsage);
            dao.storeAppUsage(appUsage);
        }
    }


    @Override
    public synchronized void onAppUnregistered(int appUid) {
        if (appUsageByUidMap.containsKey(appUid)) {
            AppUsage usage = appUsageByUidMap.get(appUid);
            // An app with usage in the current periods stays in memory and storage, only flagged
            // uninstalled; otherwise it is removed from both maps and from storage.
            if (usage.hasUsageForCurrentPeriods()) {
                // DON'T REMOVE THE APP FROM THE STORED PERSISTENT DATA!!!
                usage.uninstalled = true;
            }
            else {
                // o yes, the removed app does NOT hold any usage, so we can remove it from all relevant places
                AppUsage usageRemoved = appUsageByUidMap.remove(appUid);
                if (usageRemoved != null) {
                    appUsageByPackageMap.remove(usage.packageName);
                    dao.deleteAppUsage(appUid);
                }
            }
        }
    }


    @Override
    public void onPreAppUsagesUpdated(UsageType usageType, UpdateTrafficInfo updateGlobalUsageInfo) {
        // reset usage deltas prior to each usage update
        List<AppUsage> appList = getUsages(usageType, PeriodType.DAY, true);
        for (AppUsage app : appList) {
            for (UsageChangeData changeData : app.changes) {
                changeData.resetDelta();
            }
        }
        dao.startTransaction();
    }


    @Override
    public synchronized void onAppUsageUpdated(int appUid, UsageType usageType, long rxDelta, long txDelta,
                                               long rxAdjustedDelta, long txAdjustedDelta) {
        AppUsage appUsage = appUsageByUidMap.get(appUid);
        if (appUsage != null) {
            // Counters grow by the adjusted deltas, while the change data shown in the UI records
            // the raw deltas.
            appUsage.updateUsageForType(usageType, rxAdjustedDelta, txAdjustedDelta);
            dao.storeAppUsage(appUsage);

            // remember usage counters so that UI can display them if the user so requests!
            UsageChangeData changeData = appUsage.getChangeForUsageType(usageType);
            changeData.rxDelta = rxDelta;
            changeData.txDelta = txDelta;
        }
    }


    @Override
    public void onPostAppUsagesUpdated() {
        dao.commit();
    }


    @Override
    public void onAnalyticsChanged(int appUid, long timeSpentOnForegroundMs, int sessionCount) {
        // Unknown UIDs are ignored; the analytics are only updated in memory here and are not
        // stored by this method.
        AppUsage appUsage = appUsageByUidMap.get(appUid);
        if (appUsage != null) {
            appUsage.updateAnalytics(timeSpentOnForegroundMs, sessionCount);
        }
    }


    @Override
    public long[] getAppUsageForPeriodAndType(int uid, PeriodType periodType, UsageType usageType) {
        // Returns null for an unknown UID; the counters are read from a clone of the stored entry.
        AppUsage appUsage = getAppUsage(uid);
        return (appUsage != null ? appUsage.getUsageForPeriodAndType(periodType, usageType) : null);
    }


    private static class UfoUsage extends AppUsage {

        private static final long serialVersionUID = -385943077699651786L;

        /**
         * Stays null until updateUfoUsages has run at least once.
         */
        private UfoUpdateResult lastUpdateResult = null;

        public UfoUsage(int uid, String packageName, String appLabel) {
            super(uid, packageName, appLabel);
        }
    }


    private static class UfoUpdateResult {

        boolean shouldBeAddedToAppList;

        long sigmaUapRx;
        long sigmaUapTx;

        public UfoUpdateResult(boolean shouldBeAddedToAppList, long sigmaUapRx, long sigmaUapTx) {
            this.shouldBeAddedToAppList = shouldBeAddedToAppList;

            this.sigmaUapRx = sigmaUapRx;
            this.sigmaUapTx = sigmaUapTx;
        }
    }
}
