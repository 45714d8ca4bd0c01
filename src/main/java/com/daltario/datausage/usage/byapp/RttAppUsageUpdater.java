/*
 * Keeps one log of per-app traffic samples for each usage type, fed by the shared AppUsageUpdater
 * through listener callbacks, and turns a log into a sorted per-app usage list on request. In each
 * update round, onPreAppUsagesUpdated adds a sample to every log and remembers the active type's
 * sample. onAppUsageUpdated then adds each app's adjusted deltas to that remembered sample, and
 * onPostAppUsagesUpdated purges old samples. A single lazily created instance owns the logs, so
 * createOrGetInstance must run before getInstance.
 */
package com.daltario.datausage.usage.byapp;

import static com.daltario.datausage.usage.byapp.AppUsageLog.sortAppUsageList;

import android.content.Context;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.NetworkMonitor.UpdateTrafficInfo;
import com.daltario.datausage.report.AppDataUsageListener;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.usage.UsageCounters.UsageType;
import com.daltario.datausage.usage.byapp.AppUsageLog.AppUsage;
import com.daltario.datausage.usage.byapp.AppUsageLog.ConsumerAppList;
import com.daltario.datausage.usage.byapp.AppUsageLog.LogSample;

import java.util.List;

/**
 * Class doing Real Time Traffic monitoring of app usages.
 * <p>
 * This class registers a {@link AppDataUsageListener} with the underlying {@link AppUsageUpdater}
 * and manages a set of {@link AppUsageLog}, one log per usage type.
 * <p> 
 * {@link AppUsageLog} contains {@link AppUsageLog.LogSample} samples from which Real Time Traffic
 * can be extracted, using methods like {@link #getUsages(UsageType)}.
 */
public class RttAppUsageUpdater implements AppDataUsageListener {

    private static final String TAG = "3gw.RttAppUsageUpdater";

    /**
     * Only read or written inside the synchronized static methods, so both accessors see the same
     * instance.
     */
    private static RttAppUsageUpdater singleton = null;

    /**
     * Indexed by UsageType ordinal, with one entry per constant, all filled by the constructor.
     */
    private AppUsageLog[] appUsageLogs;

    private int g3wUid;
    private AppUsageUpdater appUsageUpdater;

    /**
     * Sample of the active usage type for the current update round; it is null until the first
     * onPreAppUsagesUpdated, so onAppUsageUpdated depends on that call coming first.
     */
    private LogSample sample;

    public synchronized static RttAppUsageUpdater createOrGetInstance(Context context) {
        if (singleton == null) {
            singleton = new RttAppUsageUpdater(context);
        }
        return singleton;
    }

    /**
     * Throws rather than creating an instance, because no Context is available here.
     */
    public synchronized static RttAppUsageUpdater getInstance() {
        if (singleton == null) {
            throw new G3WatchdogException(TAG, "Can't get RttAppUsageUpdater singleton: not created yet.");
        }

        return singleton;
    }

    /**
     * If the device check throws, singleton stays null, so a later createOrGetInstance call runs
     * the check again.
     */
    private RttAppUsageUpdater(Context context) {
        if (! AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(context)) {
            throw new G3WatchdogException(TAG, "Real Time Traffic monitoring is not available on your device");
        }

        g3wUid = InstalledAppsMgr.createOrGetInstance(context).get3GWatchdogUid();

        appUsageLogs = new AppUsageLog[UsageType.values().length];

        for (UsageType usageType: UsageType.values()) {
            appUsageLogs[usageType.ordinal()] = new AppUsageLog(context, usageType.name());
        }

        appUsageUpdater = AppUsageUpdater.createOrGetInstance(context);
        // Registration comes after every log exists, so any callback that uses appUsageLogs finds
        // all entries present.
        appUsageUpdater.registerAppDataUsageListener(this);
	}

	public synchronized void reset(UsageType usageType) {
        clearAppUsageLog(usageType);
	}

    /**
     * Removes the app from every sample in that type's log; an app with no entries leaves the log
     * unchanged.
     */
    public synchronized void removeAppUsage(UsageType usageType, int appUid) {
        AppUsageLog appUsageLog = getAppUsageLogForUsageType(usageType);
        for (LogSample sample : appUsageLog.getSamples()) {
            if (sample.appUsageMap.containsKey(appUid)) {
                sample.appUsageMap.remove(appUid);
            }
        }
    }

    public synchronized void clearAppUsageLog(UsageType usageType) {
        AppUsageLog appUsageLog = getAppUsageLogForUsageType(usageType);
        appUsageLog.reset();
    }

    public synchronized void purgeLogsOfOldSamples() {
        for (UsageType usageType: UsageType.values()) {
            final AppUsageLog appUsageLog = appUsageLogs[usageType.ordinal()];
            appUsageLog.purgeOldSamples();
        }
    }

    /**
     * g3wUid is this app's own uid from InstalledAppsMgr, deleted from each type's log;
     * adjustGlobalUsage is passed through unchanged.
     */
    public synchronized void delete3gwUsage(boolean adjustGlobalUsage) {
        for (UsageType usageType: UsageType.values()) {
            AppUsageLog appUsageLog = appUsageLogs[usageType.ordinal()];
            appUsageLog.deleteUsageDataForApp(g3wUid, adjustGlobalUsage);
        }
    }

    public synchronized List<AppUsage> getUsages(UsageType usageType) {

        final AppUsageLog appUsageLog = getAppUsageLogForUsageType(usageType);
        ConsumerAppList consumerAppList = appUsageLog.getConsumerAppList(false);

        List<AppUsage> appUsageList = consumerAppList.appUsageList;

        // If there is some UFO traffic, add a fictitious app with UID -100
        long ufoRx = consumerAppList.ufoRx;
        long ufoTx = consumerAppList.ufoTx;
        // Unattributed traffic gets an entry only when rx plus tx is positive, so zero on both
        // sides adds nothing; sorting afterwards places that entry like any real app.
        if (ufoRx + ufoTx > 0) {
            appUsageList.add(new AppUsage(
                    InstalledAppsMgr.UFO_UID, ufoRx, ufoTx, consumerAppList.ufoChangeSinceLastRefresh));
        }

        sortAppUsageList(appUsageList);

        return appUsageList;
    }

    private AppUsageLog getAppUsageLogForUsageType(UsageType usageType) {
        return appUsageLogs[usageType.ordinal()];
    }

    //
    // AppDataUsageListener interface
    //

    @Override
    public void onPreAppUsagesUpdated(UsageType activeUsageType, UpdateTrafficInfo updateGlobalUsageInfo) {
        // Every log gets a sample each round so that all logs advance together. Only the active
        // mobile type receives the global deltas, and the other gets zeros. For example, with
        // ROAMING active and rxDelta 500, LOCAL records 0/0 and ROAMING records 500/txDelta.
        long rxNormal, txNormal;

        AppUsageLog appUsageLogLocal = getAppUsageLogForUsageType(UsageType.LOCAL);
        if (activeUsageType == UsageType.LOCAL) {
            rxNormal = updateGlobalUsageInfo.rxDelta;
            txNormal = updateGlobalUsageInfo.txDelta;
        } else {
            rxNormal = txNormal = 0;
        }
        LogSample sampleLocal = appUsageLogLocal.createAndAddSample(updateGlobalUsageInfo.timestampMs, rxNormal, txNormal);

        AppUsageLog appUsageLogRoaming = getAppUsageLogForUsageType(UsageType.ROAMING);
        if (activeUsageType == UsageType.ROAMING) {
            rxNormal = updateGlobalUsageInfo.rxDelta;
            txNormal = updateGlobalUsageInfo.txDelta;
        } else {
            rxNormal = txNormal = 0;
        }
        LogSample sampleRoaming = appUsageLogRoaming.createAndAddSample(updateGlobalUsageInfo.timestampMs, rxNormal, txNormal);

        AppUsageLog appUsageLogWifi = getAppUsageLogForUsageType(UsageType.WIFI);
        // Wi-Fi always records its own deltas, whatever the active type is.
        LogSample sampleWifi = appUsageLogWifi.createAndAddSample(updateGlobalUsageInfo.timestampMs,
                                                                      updateGlobalUsageInfo.rxDeltaWifi,
                                                                      updateGlobalUsageInfo.txDeltaWifi);
        // Any type other than LOCAL or ROAMING falls to the Wi-Fi sample through default.
        switch (activeUsageType) {
        case LOCAL:
            sample = sampleLocal;
            break;
        case ROAMING:
            sample = sampleRoaming;
            break;
        case WIFI:
        default:
            sample = sampleWifi;
            break;
        }
    }

    @Override
    public void onAppUsageUpdated(
            int appUid, UsageType usageType,
            long rxDelta, long txDelta,
            long rxAdjustedDelta, long txAdjustedDelta) {
        // The usageType argument is ignored; the adjusted deltas go to whichever sample
        // onPreAppUsagesUpdated picked for this round.
        sample.addAppMeasurement(appUid, rxAdjustedDelta, txAdjustedDelta);
    }

    @Override
    public void onPostAppUsagesUpdated() {
        // Each of the three logs is trimmed after every round so that old samples are dropped as
        // new ones arrive.
        AppUsageLog appUsageLogLocal = getAppUsageLogForUsageType(UsageType.LOCAL);
        appUsageLogLocal.purgeOldSamples();

        AppUsageLog appUsageLogRoaming = getAppUsageLogForUsageType(UsageType.ROAMING);
        appUsageLogRoaming.purgeOldSamples();

        AppUsageLog appUsageLogWifi = getAppUsageLogForUsageType(UsageType.WIFI);
        appUsageLogWifi.purgeOldSamples();
    }
}
