/*
 * Keeps a per-application data usage log up to date by turning raw counters into per-update deltas
 * and handing them to registered listeners. updateUsages works out whether the interval counts as
 * local mobile, roaming or Wi-Fi. For each installed app, and for each tethering pseudo app, it
 * takes a delta from the NetworkStats day totals when an adapter is passed, or else from
 * cumulative counters of the selected vintage stats source or a tethered interface. It then limits
 * or raises those deltas against device-wide day counters, notifies listeners before, per app and
 * after, and stores the new last values. Tethering start and stop callbacks reset those last
 * values or ask the service to refresh.
 */
package com.daltario.datausage.report;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.AndroidNetworkStatsAdapter;
import com.daltario.datausage.net.NetHelper;
import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.net.NetworkMonitor.UpdateTrafficInfo;
import com.daltario.datausage.net.TetheringStateTracker;
import com.daltario.datausage.net.TetheringStateTracker.TetheringStateListener;
import com.daltario.datausage.net.UsageByAppStatsSource;
import com.daltario.datausage.net.UsageByAppStatsSourceMgr;
import com.daltario.datausage.service.NetMonitorService.MobileConnectionState;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.UsageCounters;
import com.daltario.datausage.usage.UsageCounters.PeriodType;
import com.daltario.datausage.usage.UsageCounters.UsageType;
import com.daltario.datausage.usage.byapp.AppUsage;
import com.daltario.datausage.usage.byapp.AppXxLastMgr;
import com.daltario.datausage.usage.byapp.AppXxLastNsDayMgr;
import com.daltario.datausage.usage.byapp.AppXxLastNsDayMgr.AppXxLastNsDay;
import com.daltario.datausage.usage.byapp.G3wCountersSource;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;
import com.daltario.datausage.usage.byapp.StdAppUsageUpdater;
import com.daltario.datausage.util.TimeChangeDetector;
import com.daltario.datausage.util.TimeChangeDetectorImpl;
import com.daltario.datausage.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Updates per-application data usage, using Android NetworkStats when available, or a vintage usage-by-app
 * stats source otherwise, and notifies the registered {@link AppDataUsageListener}s.</p>
 *
 * <p>When UID is a negative special value (ex: tethering), the usage is read from the tethered interface.
 * Use {@link InstalledAppsMgr} methods to get UID values from package names.</p>
 *
 */
@SuppressLint("UseSparseArrays")
@TargetApi(8)
public class AppUsageUpdater implements TetheringStateListener, AppDataUsageSource {

	/**
	 * Possible application data usage counting results.
	 *
	 */
	public enum CountingAbility {
		/** No counting method available on this device. */
		NONE,
		/** Android NetworkStats is used, the "usage access" permission has been granted. */
		NETWORKSTATS,
		/** Android NetworkStats exists, but the "usage access" permission has not been granted. */
		NETWORKSTATS_NO_PERM,
		/** A vintage usage-by-app stats source is used. */
		VINTAGE_SOURCE
	};

	/**
	 * Sentinel for an unknown counter. It is used for raw rx/tx, for NetworkStats day totals and
	 * for stored last values, and every comparison against it must use this exact value.
	 */
	private static final long TRAFFIC_UNDETERMINED = -1;

	private static final String TAG = "3gw.AppUsageUpdater";

	/**
	 * Set only through createOrGetInstance. If the constructor throws, it stays null and
	 * getInstance keeps failing.
	 */
	private static AppUsageUpdater singleton = null;
	/**
	 * Tri-state cache: null until getCurrentCountingAbility first asks the source manager, then
	 * the answer is reused for the life of the process.
	 */
	private static Boolean hasOldAvailableUbaSource = null;

	private Context context;
	/**
	 * Source actually read by getTrafficNumbersForApp. It is the first available source unless a
	 * memorized alternate ID matched another one, and it is null when none is available.
	 */
	private UsageByAppStatsSource statsSource;
	private List<UsageByAppStatsSource> availableStatsSources;
	/**
	 * True only when the memorized alternate ID matched a source other than the first in the list.
	 */
	private boolean usingAltStatsSource;
	private G3wCountersSource g3wCountersSource;
	private SettingsMgr settingsMgr;
	private InstalledAppsMgr installedAppsMgr;
	private AppXxLastMgr appXxLastMgr;
	private AppXxLastNsDayMgr appXxLastNsDayMgr;
	/**
	 * Null until the first updateUsages call. After that, it records whether the previous run was
	 * given a NetworkStats adapter, so a switch back to vintage counting can be detected.
	 */
	private Boolean usedNetworkStats;
	/**
	 * Weak references, so registering does not keep a listener reachable. Entries whose referent
	 * is gone are removed on register, unregister and after each post-update notification.
	 */
	private List<WeakReference<AppDataUsageListener>> dataUsageListeners;
	private TetheringStateTracker tetheringStateTracker;

	/**
	 * Synchronized on the class, so concurrent first calls build only one instance. The context is
	 * only used on that first call.
	 */
	public static synchronized AppUsageUpdater createOrGetInstance(Context context) {
		if (singleton == null)
			singleton = new AppUsageUpdater(context);
		return singleton;
	}

	/**
	 * Throws rather than returning null, so callers must have called createOrGetInstance earlier
	 * in the process.
	 */
	public static synchronized AppUsageUpdater getInstance() {
		if (singleton == null) {
			throw new G3WatchdogException(TAG, "Can't get AppUsageUpdater singleton: not created yet.");
		}
		return singleton;
	}

	/**
	 * <p>Gives current application data usage counting results on this device.</p>
	 *
	 * @return
	 * <p><b>None</b> means Android version is below 2.2, or no vintage stats source is available and
	 * NetworkStats can't be used (before Android 6.0, or Android 6.0 without "usage access" permission).</p>
	 *
	 * <p><b>Vintage stats source</b> means a vintage stats source is available, on Android below 6.0,
	 * or on Android 6.0 without "usage access" permission.</p>
	 *
	 * <p><b>Netstats no permission</b> means we are on Android 7.0+, but the "usage access" permission has not been granted.</p>
	 *
	 * <p><b>Netstats</b> means we are on Android 6.0+ and the "usage access" permission has been granted.</p>
	 *
	 */
	public static CountingAbility getCurrentCountingAbility(Context context) {
		// Starts from NONE, which is also the result below API 8. Example on API 23 without usage
		// access: NETWORKSTATS is skipped, and the result is VINTAGE_SOURCE only if the cached
		// vintage check found a source. On API 24 and above, the result is never VINTAGE_SOURCE or
		// NONE.
		CountingAbility countingAbility = CountingAbility.NONE;
		if (Build.VERSION.SDK_INT >= 8) {
			// Computed once, then cached.
			if (hasOldAvailableUbaSource == null) {
				// The vintage check runs even on API 24 and above, where its result is then not
				// used.
				hasOldAvailableUbaSource = UsageByAppStatsSourceMgr.createOrGetInstance(context).hasAvailableSource();
			}
			if (Build.VERSION.SDK_INT < 23) {
				countingAbility = (hasOldAvailableUbaSource ? CountingAbility.VINTAGE_SOURCE : CountingAbility.NONE);
			} else if (Build.VERSION.SDK_INT < 24) {
				if (AndroidNetworkStatsAdapter.hasNetworkStatsPermission(context)) {
					countingAbility = CountingAbility.NETWORKSTATS;
				} else {
					countingAbility = (hasOldAvailableUbaSource ? CountingAbility.VINTAGE_SOURCE : CountingAbility.NONE);
				}
			} else {
				if (AndroidNetworkStatsAdapter.hasNetworkStatsPermission(context))
					countingAbility = CountingAbility.NETWORKSTATS;
				else
					countingAbility = CountingAbility.NETWORKSTATS_NO_PERM;
			}
		}
		return countingAbility;
	}

	/**
	 * Return true if application data usage counting feature is already available on this device, or could be
	 * made available with a configuration change (ex: Android 6.0+ permission).
	 *
	 */
	public static boolean isAppDataUsageCountingPotentiallyAvailableOnThisDevice(Context context) {
		// NETWORKSTATS_NO_PERM counts as potentially available, since granting usage access would
		// enable counting.
		return (getCurrentCountingAbility(context) != CountingAbility.NONE);
	}

	/**
	 * Return true if the application data usage counting feature is currently available (or usable) on this device.
	 * If return false, isAppDataUsageCountingPotentiallyAvailableOnThisDevice() can tell you if this feature is potentially available,
	 * or if it is completely unavailable.
	 *
	 * @return true if current ability is {@link CountingAbility#NETWORKSTATS} or {@link CountingAbility#VINTAGE_SOURCE}.
	 *
	 */
	public static boolean isAppDataUsageCountingCurrentlyAvailableOnThisDevice(Context context) {
		CountingAbility countingAbility = getCurrentCountingAbility(context);
		// NETWORKSTATS_NO_PERM is excluded, so this can be false while the potential check above
		// is true.
		return ((countingAbility == CountingAbility.NETWORKSTATS) || (countingAbility == CountingAbility.VINTAGE_SOURCE));
	}

	public static boolean isAppDataUsageCountingCurrentlyDisabledOnThisDevice(Context context) {
		// True only on API 24 and above without usage access.
		CountingAbility countingAbility = getCurrentCountingAbility(context);
		return (countingAbility == CountingAbility.NETWORKSTATS_NO_PERM);
	}

	private AppUsageUpdater(Context context) {
		// Building the singleton fails with G3WatchdogException whenever getCurrentCountingAbility
		// returns NONE.
		if (!isAppDataUsageCountingPotentiallyAvailableOnThisDevice(context)) {
			throw new G3WatchdogException(TAG, "Application data usage counting is not available on your device");
		}

		// The singleton holds the application context, which lives as long as the process, so the
		// caller's context is not retained.
		this.context = context.getApplicationContext();
		this.g3wCountersSource = null;
		this.settingsMgr = SettingsMgr.getInstance(this.context);
		this.installedAppsMgr = InstalledAppsMgr.createOrGetInstance(this.context);

		// Must run before appXxLastMgr is built, because that manager is tied to the chosen
		// statsSource. With no vintage source, appXxLastMgr stays null and vintage deltas are
		// always zero.
		determineVintageUbaStatsSource();
		this.appXxLastMgr = (this.statsSource != null ? new AppXxLastMgr(this.installedAppsMgr, this.statsSource) : null);

		this.usedNetworkStats = null;
		// The NetworkStats last-value manager exists only where NetworkStats could be used.
		// updateUsages dereferences it whenever an adapter is passed, so callers must pass null
		// elsewhere.
		if (AndroidNetworkStatsAdapter.canPotentiallyBeUsedOnThisDevice())
			this.appXxLastNsDayMgr = AppXxLastNsDayMgr.createOrGetInstance(this.context, this.installedAppsMgr, getTimeChangeDetector());
		else
			this.appXxLastNsDayMgr = null;

		this.dataUsageListeners = new ArrayList<WeakReference<AppDataUsageListener>>();

		this.tetheringStateTracker = TetheringStateTracker.createOrGetInstance(this.context);
		// Registers for tethering callbacks, then refreshes so the tracker reflects the tethering
		// state current at construction.
		this.tetheringStateTracker.registerListener(this);
		this.tetheringStateTracker.refresh();
	}

	/**
	 * Until this is set, the NetworkStats deviation correction in updateUsages is skipped for
	 * every app.
	 */
	public void setG3wCountersSource(G3wCountersSource g3wCountersSource) {
		this.g3wCountersSource = g3wCountersSource;
	}

	/**
	 * Determines which {@link UsageByAppStatsSource} should be used on this device.
	 *
	 * It is called at construction and when settings change.
	 *
	 */
	private void determineVintageUbaStatsSource() {
		// Resets both fields first, so an empty source list leaves statsSource null and
		// usingAltStatsSource false. Example: with sources [A, B] and memorized ID "B", B is used
		// and flagged as alternate; with memorized ID "C", A is kept and the memorized ID is
		// deleted.
		this.statsSource = null;
		this.usingAltStatsSource = false;
		UsageByAppStatsSourceMgr usageByAppStatsSourceMgr = UsageByAppStatsSourceMgr.createOrGetInstance(context);
		this.availableStatsSources = usageByAppStatsSourceMgr.getAvailableSources();
		if (!this.availableStatsSources.isEmpty()) {
			this.statsSource = availableStatsSources.get(0);

			// Determining alternate stats source
			String altStatsSourceId = settingsMgr.getUbaAltStatsSourceId();
			// A memorized ID equal to the first source's ID is not looked up and not flagged,
			// because that source is already the default.
			if ((altStatsSourceId != null) && !altStatsSourceId.equals(this.statsSource.getId())) {
				boolean foundSource = false;
				for (UsageByAppStatsSource statsSource : availableStatsSources) {
					if (statsSource.getId().equals(altStatsSourceId)) {
						foundSource = true;
						this.statsSource = statsSource;
						this.usingAltStatsSource = true;
						break;
					}
				}
				if (!foundSource) {
					settingsMgr.deleteUbaAltStatsSourceId();
					if (Log.isLoggable(TAG, Log.DEBUG))
						Log.d(TAG, "Invalid memorized UBA stats source => deleted");
				}
			}
		}
	}

	public UsageByAppStatsSource getUbaStatsSource() {
		return this.statsSource;
	}

	public UsageByAppStatsSource getUbaAltStatsSource() {
		// The alternate is always the second available source, whichever source is currently in
		// use.
		return (availableStatsSources.size() >= 2 ? availableStatsSources.get(1) : null);
	}

	public String getUbaAltStatsSourceId() {
		UsageByAppStatsSource source = getUbaAltStatsSource();
		return (source != null ? source.getId() : null);
	}

	public boolean isUsingUbaAltStatsSource() {
		return usingAltStatsSource;
	}

	public String getTrafficStatsSourceId() {
		return (statsSource != null ? statsSource.getId() : null);
	}

	private TimeChangeDetector getTimeChangeDetector() {
		NetworkMonitor networkMonitor = NetworkMonitor.getInstanceOrNull();
		// Uses the NetworkMonitor's detector when that monitor exists, so both share one
		// time-change view; otherwise it falls back to the shared detector instance.
		return (networkMonitor != null ? networkMonitor.getTimeChangeDetector() : TimeChangeDetectorImpl.createOrGetInstance(context));
	}

	public void onSettingsChanged() {
		// Only reruns source selection. It does not rebuild appXxLastMgr.
		determineVintageUbaStatsSource();
	}

	/**
	 * Synchronized with updateUsages on this instance, so last values are never re-initialised in
	 * the middle of an update.
	 */
	public synchronized void initAppXxLastForAllApps() {
		if (appXxLastMgr != null) {
			appXxLastMgr.initAppXxLastForAllApps();
		}
		if (appXxLastNsDayMgr != null) {
			appXxLastNsDayMgr.initAppXxLastForAllApps(true);
		}
	}

	@Override
	public boolean registerAppDataUsageListener(AppDataUsageListener listener) {
		// Purges cleared references first, so a dead entry cannot hide a free slot. The duplicate
		// check then compares by identity, and a listener that is already registered makes this
		// return false.
		purgeDataUsageListeners();
		synchronized (dataUsageListeners) {
			for (WeakReference<AppDataUsageListener> wrListener : dataUsageListeners) {
				if (wrListener.get() == listener)
					return false;
			}
			dataUsageListeners.add(new WeakReference<AppDataUsageListener>(listener));
		}
		return true;
	}

	@Override
	public boolean unregisterAppDataUsageListener(AppDataUsageListener listener) {
		// A matching reference is cleared rather than removed inside the for-each loop, which
		// would fail. The purge then drops it together with any dead entries.
		boolean doPurge = false, found = false;
		synchronized (dataUsageListeners) {
			for (WeakReference<AppDataUsageListener> wrListener : dataUsageListeners) {
				AppDataUsageListener registeredListener = wrListener.get();
				if (registeredListener == null) {
					doPurge = true;
				} else if (registeredListener == listener) {
					wrListener.clear();
					found = true;
					break;
				}
			}
			if (found || doPurge) {
				// The purge scans the whole list, so dead entries after the matching one are
				// removed too. Calling it while holding the lock works because Java monitors are
				// reentrant.
				purgeDataUsageListeners();
			}
		}
		return found;
	}

	private void purgeDataUsageListeners() {
		synchronized (dataUsageListeners) {
			// An explicit Iterator is needed because removing through it is the only way to delete
			// elements during iteration without a ConcurrentModificationException.
			for (Iterator<WeakReference<AppDataUsageListener>> i = dataUsageListeners.iterator(); i.hasNext(); ) {
				AppDataUsageListener listener = i.next().get();
				if (listener == null) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Synchronized per instance. A non-null adapter selects NetworkStats mode, in which
	 * appXxLastNsDayMgr must exist. updateGlobalUsageInfo supplies the timestamp for the day
	 * window and is passed on to the pre-update listeners.
	 */
	public synchronized void updateUsages(AndroidNetworkStatsAdapter androidNetworkStatsAdapter, boolean countWimaxAsMobile, MobileConnectionState curNetworkState, MobileConnectionState prevNetworkState,
	                                      UpdateTrafficInfo updateGlobalUsageInfo, boolean countRoamingAsLocalMobile, boolean adjustNetworkStatsDeviation) {

		// The interval counts as mobile if either the current or the previous state is mobile, so
		// a mobile-to-Wi-Fi switch is still charged to mobile.
		UsageType usageType = getUsageTypeFromNetworkState(curNetworkState, prevNetworkState, countRoamingAsLocalMobile);
		// Same roaming rule as getUsageTypeFromNetworkState. It is recomputed here for the Wi-Fi
		// tethering pseudo app.
		boolean isRoaming = (NetHelper.isRoaming(context) && !countRoamingAsLocalMobile);
		boolean isTetheringViaWifi = NetHelper.isTetheringViaWifi(context);

		// Get global delta (i.e. whole phone)
		NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
		StdAppUsageUpdater stdAppUsageUpdater = StdAppUsageUpdater.getInstance();
		// Sums what apps already have for today under this usage type. The UFO_UID entry is left
		// out of the sum.
		List<AppUsage> appUsages = stdAppUsageUpdater.getUsages(usageType, PeriodType.DAY, true);
		long rxApps = 0, txApps = 0;
		for (AppUsage appUsage : appUsages) {
			if (appUsage.uid != InstalledAppsMgr.UFO_UID) {
				long[] usages = appUsage.getUsageForPeriodAndType(PeriodType.DAY, usageType);
				rxApps += usages[0];
				txApps += usages[1];
			}
		}
		long rxDeltaGlobal, txDeltaGlobal;
		// The global delta is the device day counter minus the per-app day sum. Example: mobile
		// rxDay 10,000,000 and apps 8,000,000 gives rxDeltaGlobal 2,000,000, the most the vintage
		// path may hand out this run.
		if (usageType == UsageType.LOCAL) {
			UsageCounters mobileUsage = networkMonitor.getMobileCtrs();
			rxDeltaGlobal = mobileUsage.rxDay - rxApps;
			txDeltaGlobal = mobileUsage.txDay - txApps;
		} else if (usageType == UsageType.ROAMING) {
			UsageCounters roamingUsage = networkMonitor.getRoamingCtrs();
			rxDeltaGlobal = roamingUsage.rxDay - rxApps;
			txDeltaGlobal = roamingUsage.txDay - txApps;
		} else {
			UsageCounters wifiUsage = networkMonitor.getWifiCtrs();
			rxDeltaGlobal = wifiUsage.rxDay - rxApps;
			txDeltaGlobal = wifiUsage.txDay - txApps;
		}

		// Current tethering state
		tetheringStateTracker.refresh();

		// Listeners always get the pre-update call before any per-app call, and the post-update
		// call at the end.
		notifyListenersOfPreUpdate(usageType, updateGlobalUsageInfo);

		Map<Integer, AppUsageChange> appUsageChanges = new HashMap<Integer, AppUsageChange>();
		// These two maps hold only apps whose own delta exceeds the whole global delta;
		// adjustDelta scales these first.
		Map<Integer, Long> rxOvervaluedDeltaUsages = new HashMap<Integer, Long>();
		Map<Integer, Long> txOvervaluedDeltaUsages = new HashMap<Integer, Long>();
		long rxDeltas = 0, txDeltas = 0, rxOvervaluedDeltas = 0, txOvervaluedDeltas = 0;

		int nsNetworkType = -1;
		Map<Integer, long[]> dataUsageByAppMap = null;
		Map<Integer, long[]> wimaxUsageByAppMap = null;
		// WiMAX traffic is merged only into local or roaming counting, never into Wi-Fi.
		boolean effectiveCountWimaxAsMobile = (countWimaxAsMobile && ((usageType == UsageType.LOCAL) || (usageType == UsageType.ROAMING)));
		boolean useNetworkStats = (androidNetworkStatsAdapter != null);
		if (useNetworkStats) {
			nsNetworkType = UsageCounters.getNetworkTypeForUsageType(usageType);
			// Query window: from the start of the update timestamp's day to the earlier of that
			// timestamp and the end of that day. The maps therefore hold day totals, not deltas.
			long startOfDayMs = Util.getStartOfDayDateMs(updateGlobalUsageInfo.timestampMs);
			long endTimeMs = Math.min(updateGlobalUsageInfo.timestampMs, Util.getEndOfDayDateMs(startOfDayMs));
			// If NetworkStats has no data for this network type, the map stays null and every app
			// falls back to the vintage path below.
			if (androidNetworkStatsAdapter.isAvailableOnThisDevice(context, nsNetworkType)) {
				dataUsageByAppMap = androidNetworkStatsAdapter.getUsageByApp(nsNetworkType, startOfDayMs, endTimeMs);
			}
			if (effectiveCountWimaxAsMobile && androidNetworkStatsAdapter.isAvailableOnThisDevice(context, ConnectivityManager.TYPE_WIMAX)) {
				wimaxUsageByAppMap = androidNetworkStatsAdapter.getUsageByApp(ConnectivityManager.TYPE_WIMAX, startOfDayMs, endTimeMs);
			}
		}

		// Computing deltas for each app
		Integer nsAppUid;
		long rx, tx, rxNsDay, txNsDay, rxNsDayWimax, txNsDayWimax, rxDelta, txDelta;
		boolean rxTxSwap, actuallyUsedNetworkStats;
		boolean tetheredUsageAssigned = false;

		for (InstalledAppsMgr.AppDesc app : installedAppsMgr.getInstalledAppsList()) {
			UsageType effectiveUsageType;
			boolean adjustNSDeviation;
			int appUid = app.uid;
			nsAppUid = appUid;
			// Raw cumulative counters are read for every app, even in NetworkStats mode. They are
			// stored as vintage last values and also serve as the fallback.
			long[] trafficNumbers = getOneAppUsageNumbers(appUid);
			rx = trafficNumbers[0];
			tx = trafficNumbers[1];
			rxTxSwap = (trafficNumbers[2] != 0);

			// -110: Wi-Fi tethering pseudo app
			if ((appUid == InstalledAppsMgr.WIFI_TETHERING_UID) && isTetheringViaWifi) {
				// While tethering over Wi-Fi, the Wi-Fi tethering pseudo app is charged to roaming
				// or local, even when the interval itself is classified as Wi-Fi.
				effectiveUsageType = (isRoaming ? UsageType.ROAMING : UsageType.LOCAL);
			} else {
				effectiveUsageType = usageType;
			}

			// Per-app reset. The delta fields are always overwritten below, either by the
			// NetworkStats branch or by the vintage fallback.
			rxNsDay = txNsDay = rxNsDayWimax = txNsDayWimax = TRAFFIC_UNDETERMINED;
			rxDelta = txDelta = -1;
			actuallyUsedNetworkStats = false;
			boolean effectiveAdjustNetworkStatsDeviation = adjustNetworkStatsDeviation;
			if (useNetworkStats && (dataUsageByAppMap != null)) {
				// Maps the installed UID to the UID NetworkStats reports, which can differ from
				// the installed one for pseudo apps.
				nsAppUid = appXxLastNsDayMgr.getNsAppUid(appUid, true);
				long[] nsUsages = getNsDeltaUsageForOneApp(nsNetworkType, appUid, nsAppUid, dataUsageByAppMap);
				rxNsDay = nsUsages[2];
				txNsDay = nsUsages[3];
				// NetworkStats counts for this app only when both day totals are known. An app
				// absent from the map yields zeros, which count as known.
				if ((rxNsDay != TRAFFIC_UNDETERMINED) && (txNsDay != TRAFFIC_UNDETERMINED)) {
					actuallyUsedNetworkStats = true;
					rxDelta = nsUsages[0];
					txDelta = nsUsages[1];
					// WiMAX deltas are added only on top of a usable mobile result, and only when
					// both WiMAX totals are known.
					if (effectiveCountWimaxAsMobile && (wimaxUsageByAppMap != null)) {
						nsUsages = getNsDeltaUsageForOneApp(ConnectivityManager.TYPE_WIMAX, appUid, nsAppUid, wimaxUsageByAppMap);
						rxNsDayWimax = nsUsages[2];
						txNsDayWimax = nsUsages[3];
						if ((rxNsDayWimax != TRAFFIC_UNDETERMINED) && (txNsDayWimax != TRAFFIC_UNDETERMINED)) {
							rxDelta += nsUsages[0];
							txDelta += nsUsages[1];
						}
					}
				}
				// -5: NetworkStats UID shared by all tethering pseudo apps; only one of them gets the usage
				if (nsAppUid == AndroidNetworkStatsAdapter.NETWORKSTATS_UID_TETHERING) {
					// The first tethering pseudo app whose mapping without the flag is non-null
					// keeps the shared usage. Every other one gets zero deltas, is marked as
					// NetworkStats so the vintage fallback does not count it again, and gets no
					// deviation correction.
					if (!tetheredUsageAssigned && (appXxLastNsDayMgr.getNsAppUid(appUid, false) != null)) {
						tetheredUsageAssigned = true;
					} else {
						actuallyUsedNetworkStats = true;
						rxDelta = txDelta = 0;
						effectiveAdjustNetworkStatsDeviation = false;
					}
				}
			}

			if (!actuallyUsedNetworkStats) {
				// The vintage fallback also runs in NetworkStats mode for any app whose
				// NetworkStats totals were unusable.
				long[] vintageDelta = getDeltaUsageForOneApp(appUid, rx, tx, rxTxSwap);
				rxDelta = vintageDelta[0];
				txDelta = vintageDelta[1];
			}

			// NetworkMonitor can suspend the correction separately for the Wi-Fi and mobile day
			// counters.
			String nsDoNotAdjustDayCounterKey = ((effectiveUsageType == UsageType.WIFI) ? "nsDoNotAdjustWifiDayCounter" : "nsDoNotAdjustMobileDayCounter");
			boolean nsDoNotAdjustDayCounter = networkMonitor.getNSDoNotAdjustDayCounterFlag(nsDoNotAdjustDayCounterKey);
			adjustNSDeviation = (actuallyUsedNetworkStats && effectiveAdjustNetworkStatsDeviation && !nsDoNotAdjustDayCounter);
			if (adjustNSDeviation && (g3wCountersSource != null)) {

				// The correction needs this app's stored day counters. When none exist, the delta
				// is left unchanged.
				long[] g3wDayCtrs = g3wCountersSource.getAppUsageForPeriodAndType(appUid, PeriodType.DAY, effectiveUsageType);
				if (g3wDayCtrs != null) {
					long g3wRxDay = g3wDayCtrs[0], g3wTxDay = g3wDayCtrs[1];
					UsageType otherUsageType;
					// Local and roaming day counters are added together, so a mobile NetworkStats
					// day total is compared against all of the app's mobile counting.
					switch (effectiveUsageType) {
						case LOCAL:
							otherUsageType = UsageType.ROAMING;
							break;
						case ROAMING:
							otherUsageType = UsageType.LOCAL;
							break;
						default:
							otherUsageType = null;
							break;
					}
					if (otherUsageType != null) {
						g3wDayCtrs = g3wCountersSource.getAppUsageForPeriodAndType(appUid, PeriodType.DAY, otherUsageType);
						if (g3wDayCtrs != null) {
							g3wRxDay += g3wDayCtrs[0];
							g3wTxDay += g3wDayCtrs[1];
						}
					}
					if (rxDelta >= 0) {
						long rxNsTotal = (rxNsDay != TRAFFIC_UNDETERMINED ? rxNsDay : 0) + (rxNsDayWimax != TRAFFIC_UNDETERMINED ? rxNsDayWimax : 0);
						// The delta is only ever raised, never lowered. Example: rxNsTotal 5000,
						// g3wRxDay 4000 and rxDelta 600 give a deviation of 400, so rxDelta
						// becomes 1000; with rxDelta 1200 the deviation is negative and nothing
						// changes.
						long rxDeviation = rxNsTotal - (g3wRxDay + rxDelta);
						if (rxDeviation > 0) {
							rxDelta += rxDeviation;
						}
					}
					if (txDelta >= 0) {
						long txNsTotal = (txNsDay != TRAFFIC_UNDETERMINED ? txNsDay : 0) + (txNsDayWimax != TRAFFIC_UNDETERMINED ? txNsDayWimax : 0);
						long txDeviation = txNsTotal - (g3wTxDay + txDelta);
						if (txDeviation > 0) {
							txDelta += txDeviation;
						}
					}
				}
			}

			// The adjusted deltas start equal to the raw deltas; adjustDelta may later lower only
			// the adjusted ones.
			AppUsageChange appUsageChange = new AppUsageChange(appUid, app.packageName, effectiveUsageType, rx, tx, nsAppUid, rxNsDay, txNsDay, rxNsDayWimax, txNsDayWimax, rxDelta, txDelta);
			appUsageChanges.put(appUid, appUsageChange);

			rxDeltas += rxDelta;
			// An app is overvalued when its delta alone exceeds the remaining global delta, not
			// the sum of all apps.
			if (rxDelta > rxDeltaGlobal) {
				rxOvervaluedDeltaUsages.put(appUid, rxDelta);
				rxOvervaluedDeltas += rxDelta;
			}
			txDeltas += txDelta;
			if (txDelta > txDeltaGlobal) {
				txOvervaluedDeltaUsages.put(appUid, txDelta);
				txOvervaluedDeltas += txDelta;
			}
		}

		// Adjust deltas of apps (sum can't exceed device wide daily delta)
		boolean shouldAdjustVintageDelta = !useNetworkStats;
		if (shouldAdjustVintageDelta && (rxDeltas > rxDeltaGlobal)) {
			adjustDelta(appUsageChanges, rxDeltaGlobal, rxDeltas, rxOvervaluedDeltaUsages, rxOvervaluedDeltas, 0);
		}
		if (shouldAdjustVintageDelta && (txDeltas > txDeltaGlobal)) {
			adjustDelta(appUsageChanges, txDeltaGlobal, txDeltas, txOvervaluedDeltaUsages, txOvervaluedDeltas, 1);
		}

		// Updating ctrs for real this time
		for (AppUsageChange appUsageChange : appUsageChanges.values()) {
			// Per-app notifications and last-value storage happen only after all deltas are final,
			// so listeners never see pre-scaling values.
			updateOneAppUsage(appUsageChange);
		}

		// If NetworkStats was used last time but not now, the stored NetworkStats counters are reset.
		boolean statsWereUsedFlag = (!useNetworkStats && (usedNetworkStats != null) && usedNetworkStats);
		if (statsWereUsedFlag) {
			appXxLastNsDayMgr.initAllAppXxLastsToUndetermined();
		}
		// store() is called whenever NetworkStats last values may have changed in this run.
		if (useNetworkStats || statsWereUsedFlag) {
			appXxLastNsDayMgr.store();
		}
		usedNetworkStats = useNetworkStats;

		notifyListenersOfPostUpdate();
	}

	/**
	 * Scales down deltas of apps so that their sum does not exceed the device wide delta.
	 *
	 */
	private void adjustDelta(Map<Integer, AppUsageChange> appUsageChanges, long globalDelta, long appsDelta, Map<Integer, Long> overvaluedDeltas, long overvaluedAppsDelta, int rxTx) {
		// Shrinks the adjusted rx (rxTx 0) or tx (rxTx 1) deltas so the excess over the global
		// delta is removed. Only the adjusted fields change, and the raw deltas still reach
		// listeners.
		long diff = ((appsDelta - globalDelta) > 0 ? (appsDelta - globalDelta) : 0);
		if (!overvaluedDeltas.isEmpty()) {
			// Only overvalued apps absorb the excess. Example: global 1000, apps 1500, overvalued
			// A 1200: diff 500, coeff 1 - 500/1200 = 0.583, and A becomes 700, so the total is
			// 1000.
			float adjustCoeff = (overvaluedAppsDelta != 0 ? 1.0f - ((float) diff / overvaluedAppsDelta) : 1.0f);
			for (Map.Entry<Integer, Long> entry : overvaluedDeltas.entrySet()) {
				int appUid = entry.getKey();
				long delta = entry.getValue(), adjustedDelta = Math.round(delta * adjustCoeff);
				if (rxTx == 0) {
					appUsageChanges.get(appUid).rxAdjustedDelta = adjustedDelta;
					if (Log.isLoggable(TAG, Log.DEBUG))
						Log.d(TAG, String.format("%s - rxDelta (old / new): %d / %d", appUsageChanges.get(appUid).packageName, delta, adjustedDelta));
				} else {
					appUsageChanges.get(appUid).txAdjustedDelta = adjustedDelta;
					if (Log.isLoggable(TAG, Log.DEBUG))
						Log.d(TAG, String.format("%s - txDelta (old / new): %d / %d", appUsageChanges.get(appUid).packageName, delta, adjustedDelta));
				}
			}
		} else {
			// With no overvalued app, every positive delta shrinks by the same factor. Example:
			// global 900 with two apps at 600: diff 300, coeff 0.75, and each becomes 450.
			float adjustCoeff = (appsDelta != 0 ? 1.0f - ((float) diff / appsDelta) : 1.0f);
			for (AppUsageChange appUsageChange : appUsageChanges.values()) {
				long delta = ((rxTx == 0) ? appUsageChange.rxDelta : appUsageChange.txDelta);
				if (delta > 0) {
					long adjustedDelta = Math.round(delta * adjustCoeff);
					if (rxTx == 0) {
						appUsageChange.rxAdjustedDelta = adjustedDelta;
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.d(TAG, String.format("%s - rxDelta (old / new): %d / %d", appUsageChange.packageName, delta, adjustedDelta));
					} else {
						appUsageChange.txAdjustedDelta = adjustedDelta;
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.d(TAG, String.format("%s - txDelta (old / new): %d / %d", appUsageChange.packageName, delta, adjustedDelta));
					}
				}
			}
		}
	}

	/**
	 * <p>No change is activated here, the current counters are returned.<p>
	 *
	 * @return "rx" and "tx" counters for one app, "rxTxSwap" boolean.
	 * <li>rx: total rx bytes, 0 if a tethered interface can't be read, or -1 if undetermined.
	 * <li>tx: total tx bytes, 0 if a tethered interface can't be read, or -1 if undetermined.
	 * <li>rxTxSwap: 1 if rx and tx are to be swapped, 0 otherwise.
	 *
	 */
	public long[] getOneAppUsageNumbers(int appUid) {
		// Tethering pseudo apps report 0, not undetermined, when no interface is tethered or its
		// counters can't be read. Regular apps report TRAFFIC_UNDETERMINED when the vintage source
		// gives nothing.
		long rx, tx;
		boolean rxTxSwap = false;

		switch (appUid) {
			case InstalledAppsMgr.USB_TETHERING_UID: {	// USB tethering pseudo app
				String usbTetheredInterfaceName = tetheringStateTracker.getUsbTetheredInterfaceName();
				if (usbTetheredInterfaceName != null) {
					long[] trafficNumbers = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(usbTetheredInterfaceName);
					if (trafficNumbers != null) {
						rx = trafficNumbers[0];
						tx = trafficNumbers[1];
						// Only counters read from a tethered interface set the swap flag;
						// getDeltaUsageForOneApp then exchanges rx and tx.
						rxTxSwap = true;
					} else {
						rx = tx = 0;
					}
				} else
					rx = tx = 0;
			}
			break;
			case InstalledAppsMgr.WIFI_TETHERING_UID: {	// Wi-Fi tethering pseudo app
				String wifiTetheredInterfaceName = tetheringStateTracker.getWifiTetheredInterfaceName();
				if (wifiTetheredInterfaceName != null) {
					long[] trafficNumbers = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(wifiTetheredInterfaceName);
					if (trafficNumbers != null) {
						rx = trafficNumbers[0];
						tx = trafficNumbers[1];
						rxTxSwap = true;
					} else {
						rx = tx = 0;
					}
				} else
					rx = tx = 0;
			}
			break;
			case InstalledAppsMgr.BLUETOOTH_TETHERING_UID: {	// Bluetooth tethering pseudo app
				String btTetheredInterfaceName = tetheringStateTracker.getBluetoothTetheredInterfaceName();
				if (btTetheredInterfaceName != null) {
					long[] trafficNumbers = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(btTetheredInterfaceName);
					if (trafficNumbers != null) {
						rx = trafficNumbers[0];
						tx = trafficNumbers[1];
						rxTxSwap = true;
					} else {
						rx = tx = 0;
					}
				} else {
					rx = tx = 0;
				}
			}
			break;
			default: {
				long[] trafficNumbers = getTrafficNumbersForApp(appUid);
				if (trafficNumbers != null) {
					rx = trafficNumbers[0];
					tx = trafficNumbers[1];
				} else {
					rx = tx = TRAFFIC_UNDETERMINED;
				}
			}
		}

		return new long[]{rx, tx, (rxTxSwap ? 1 : 0)};
	}

	/**
	 * <p>No change is activated here, the real usage deltas are returned.<p>
	 *
	 * @return rx/tx deltas of cumulated USB tethered traffic since last updateUsages.
	 */
	public long[] getUsbTetheredDeltaUsage(boolean swapRxTxUsage) {

		// Nothing is stored here, so the returned delta keeps growing until the next updateUsages
		// records new last values.
		long[] trafficNumbers = getOneAppUsageNumbers(InstalledAppsMgr.USB_TETHERING_UID);
		boolean rxTxSwap = (trafficNumbers[2] != 0);

		return getDeltaUsageForOneApp(InstalledAppsMgr.USB_TETHERING_UID, trafficNumbers[0], trafficNumbers[1], rxTxSwap);
	}

	private void updateOneAppUsage(AppUsageChange appUsageChange) {

		int appUid = appUsageChange.appUid;
		UsageType usageType = appUsageChange.usageType;
		long rxDelta = appUsageChange.rxDelta, txDelta = appUsageChange.txDelta;

		boolean nonStandardTethering;
		// A tethering pseudo app's delta is dropped when the connection doesn't match. Wi-Fi
		// tethering requires internet over mobile, while USB and Bluetooth tethering require any
		// internet connection.
		switch (appUid) {
			case InstalledAppsMgr.WIFI_TETHERING_UID: {	// Wi-Fi tethering pseudo app
				nonStandardTethering = !NetHelper.isConnectedToInternetViaMobile(context);
			}
			break;
			case InstalledAppsMgr.USB_TETHERING_UID:	// USB tethering pseudo app
			case InstalledAppsMgr.BLUETOOTH_TETHERING_UID: {	// Bluetooth tethering pseudo app
				nonStandardTethering = !NetHelper.isConnectedToInternet(context);
			}
			break;
			default: {
				nonStandardTethering = false;
			}
		}

		if (nonStandardTethering) {
			rxDelta = txDelta = 0;
		}

		// Listeners get a per-app update when either delta is positive.
		if ((rxDelta > 0) || (txDelta > 0))
			notifyListenersOfUsageUpdated(appUid, usageType, rxDelta, txDelta, appUsageChange.rxAdjustedDelta, appUsageChange.txAdjustedDelta);

		// Last values are stored even when the delta was zeroed above, so dropped tethered traffic
		// is skipped for good rather than counted later.
		if (appXxLastMgr != null) {
			appXxLastMgr.setXxLastForApp(appUid, appUsageChange.rx, appUsageChange.tx);
		}
		// NetworkStats last values are stored only when known. The network type comes from this
		// app's effective usage type, which can differ from the interval's type for the Wi-Fi
		// tethering pseudo app.
		if (appUsageChange.rxNsDay != TRAFFIC_UNDETERMINED) {
			int networkType = UsageCounters.getNetworkTypeForUsageType(usageType);
			appXxLastNsDayMgr.setXxLastForApp(appUsageChange.appUid, networkType, appUsageChange.rxNsDay, appUsageChange.txNsDay);
		}
		if (appUsageChange.rxNsDayWimax != TRAFFIC_UNDETERMINED) {
			appXxLastNsDayMgr.setXxLastForApp(appUsageChange.appUid, ConnectivityManager.TYPE_WIMAX, appUsageChange.rxNsDayWimax, appUsageChange.txNsDayWimax);
		}
	}

	/**
	 * Returns {rxDelta, txDelta, rxDayTotal, txDayTotal}. An app missing from the map gives all
	 * zeros; a missing or undetermined last value gives zero deltas plus the current totals, which
	 * then become the baseline.
	 */
	private long[] getNsDeltaUsageForOneApp(int networkType, int appUid, int nsAppUid, Map<Integer, long[]> nsDayUsageByAppMap) {
		long[] currentDayUsages = nsDayUsageByAppMap.get(nsAppUid);
		if (currentDayUsages == null) {
			return new long[]{0, 0, 0, 0};
		} else {
			long rxDelta, txDelta;	// Diff must be positive (or 0)
			long rx = currentDayUsages[0], tx = currentDayUsages[1];
			AppXxLastNsDay xxLastNsDay = appXxLastNsDayMgr.getXxLastForApp(appUid, networkType);
			if ((xxLastNsDay == null) || (xxLastNsDay.rx == TRAFFIC_UNDETERMINED)) {
				return new long[]{0, 0, rx, tx};
			}

			long rxLastNsDay = xxLastNsDay.rx, txLastNsDay = xxLastNsDay.tx;

			rxDelta = rx - rxLastNsDay;
			// A day total below the stored one gives a negative difference, which is clamped to
			// zero instead of being subtracted from usage.
			if (rxDelta < 0) {
				if (Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "getNsDeltaUsageForOneApp: rxDelta < 0 => rxDelta=0");
				rxDelta = 0;
			}

			txDelta = tx - txLastNsDay;
			if (txDelta < 0) {
				if (Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "getNsDeltaUsageForOneApp: txDelta < 0 => txDelta=0");
				txDelta = 0;
			}

			return new long[]{rxDelta, txDelta, rx, tx};
		}
	}

	/**
	 * @return new counters values for one app:
	 * <li>[0]: delta rx
	 * <li>[1]: delta tx
	 */
	private long[] getDeltaUsageForOneApp(int appUid, long rx, long tx, boolean rxTxSwap) {
		// Without a vintage source, every vintage delta is zero.
		if (this.appXxLastMgr == null) {
			Log.d(TAG, String.format("Can't update usage for app (uid=%d), no vintage UBA source available => ignored", appUid));
			return new long[]{0, 0};
		}

		AppXxLastMgr.AppXxLast xxLast = appXxLastMgr.getXxLastForApp(appUid);
		if (xxLast == null) {
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, String.format("Can't update usage for app (uid=%d), xxLast ctrs unknown => ignored", appUid));
			return new long[]{0, 0};
		}
		long rxLast = xxLast.rx, txLast = xxLast.tx;

		long rxDelta, txDelta;	// Diff must be positive (or 0)

		// Computing rx
		if (rx == TRAFFIC_UNDETERMINED)
			rxDelta = 0;
		else if (rxLast == TRAFFIC_UNDETERMINED)
			rxDelta = rx;
		else {
			rxDelta = rx - rxLast;
			if (rxDelta < 0) {
				// Probably after a reboot or a counter overflow
				if (Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "updateUsages: rx counter reset, probably after a reboot");
				// On a decrease, the result depends on the last value that
				// NetHelper.adjustLastCtrValueIfNeeded returns for this counter and last value.
				rxDelta = rx - NetHelper.adjustLastCtrValueIfNeeded(rx, rxLast);
			}
		}

		// Computing tx
		if (tx == TRAFFIC_UNDETERMINED)
			txDelta = 0;
		else if (txLast == TRAFFIC_UNDETERMINED)
			txDelta = tx;
		else {
			txDelta = tx - txLast;
			if (txDelta < 0) {
				if (Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "updateUsages: tx counter reset, probably after a reboot");
				txDelta = tx - NetHelper.adjustLastCtrValueIfNeeded(tx, txLast);
			}
		}

		// The swap comes after both deltas are final, so the reset handling above always works on
		// the unswapped counters.
		if (rxTxSwap) {
			long tmp = rxDelta;
			rxDelta = txDelta;
			txDelta = tmp;
		}

		return new long[]{rxDelta, txDelta};
	}

	private UsageType getUsageTypeFromNetworkState(MobileConnectionState curNetworkState, MobileConnectionState prevNetworkState, boolean countRoamingAsMobile) {
		boolean isNowConnectedToMobile = NetworkMonitor.isConnectedToMobileNetwork(curNetworkState);
		boolean wasPreviouslyConnectedToMobile = NetworkMonitor.isConnectedToMobileNetwork(prevNetworkState);
		boolean isRoaming = (NetHelper.isRoaming(context) && !countRoamingAsMobile);
		// A mobile state on either side puts the whole interval in local or roaming; only two
		// non-mobile states give WIFI.
		if (isNowConnectedToMobile || wasPreviouslyConnectedToMobile) {
			return (isRoaming ? UsageType.ROAMING : UsageType.LOCAL);
		}
		return UsageType.WIFI;
	}

	/**
	 * @return NetworkStats if it can currently be used, else enabled stats source name, or "None" if no source available.
	 */
	public String getUsageByAppMethod() {
		// NetworkStats takes priority when currently usable, even if a vintage source is selected.
		return (AndroidNetworkStatsAdapter.canCurrentlyBeUsedOnThisDevice(context) ? "Android 6+ NetworkStats" : (statsSource != null ? statsSource.getId() : "None"));
	}

	/**
	 * @return an array containing in this order:
	 * <li> 0: rx bytes of the app
	 * <li> 1: tx bytes of the app
	 * or null if no vintage UBA source is available or it can't be refreshed.
	 */
	public long[] getTrafficNumbersForApp(int appUid) {
		// The source must refresh successfully before it is read; a failed refresh gives null,
		// like having no source.
		return ((statsSource != null) && statsSource.refresh() ? statsSource.getTrafficNumbersForApp(appUid) : null);
	}

	//***********************************************************
	// Listener management
	//***********************************************************

	private void notifyListenersOfPreUpdate(UsageType usageType, UpdateTrafficInfo updateGlobalUsageInfo) {
		synchronized (dataUsageListeners) {
			// Callbacks run while the list lock is held. Exceptions are caught per listener, so
			// one failing listener does not stop the others.
			for (WeakReference<AppDataUsageListener> wrListener : dataUsageListeners) {
				AppDataUsageListener listener = wrListener.get();
				if (listener != null) {
					try {
						listener.onPreAppUsagesUpdated(usageType, updateGlobalUsageInfo);
					} catch (Exception e) {
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.d(TAG, "Unable to invoke data usage listener onPreAppUsagesUpdated() => ignored.");
					}
				}
			}
		}
	}

	private void notifyListenersOfUsageUpdated(int appUid, UsageType usageType, long rxDelta, long txDelta, long rxAdjustedDelta, long txAdjustedDelta) {
		synchronized (dataUsageListeners) {
			for (WeakReference<AppDataUsageListener> wrListener : dataUsageListeners) {
				AppDataUsageListener listener = wrListener.get();
				if (listener != null) {
					try {
						listener.onAppUsageUpdated(appUid, usageType, rxDelta, txDelta, rxAdjustedDelta, txAdjustedDelta);
					} catch (Exception e) {
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.d(TAG, "Unable to invoke data usage listener onAppUsageUpdated() => ignored.");
					}
				}
			}
		}
	}

	private void notifyListenersOfPostUpdate() {
		synchronized (dataUsageListeners) {
			boolean shouldPurgeListeners = false;
			// Cleared references are only noted during the loop and purged afterwards, because
			// removing entries inside a for-each loop would throw.
			for (WeakReference<AppDataUsageListener> wrListener : dataUsageListeners) {
				AppDataUsageListener listener = wrListener.get();
				if (listener == null) {
					shouldPurgeListeners = true;
				} else {
					try {
						listener.onPostAppUsagesUpdated();
					} catch (Exception e) {
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.d(TAG, "Unable to invoke data usage listener onPostAppUsagesUpdated() => ignored.");
					}
				}
			}
			if (shouldPurgeListeners) {
				purgeDataUsageListeners();
			}
		}
	}

	//***********************************************************
	// Tethering state events
	//***********************************************************

	@Override
	public void onStartUsbTether(String ifaceName) {
		// Starting to tether sets the pseudo app's last values to the interface's current
		// counters, so traffic from before tethering started is not charged to it.
		setXxLastToCurrentValuesIfMobileConnection(InstalledAppsMgr.USB_TETHERING_UID, ifaceName);
	}

	@Override
	public void onStopUsbTether(String ifaceName) {
		// When tethering stops, a broadcast asks for an immediate refresh, but only while internet
		// goes over mobile.
		if (NetHelper.isConnectedToInternetViaMobile(context)) {
			requestServiceToRefreshNow();
		}
	}

	@Override
	public void onStartBluetoothTether(String ifaceName) {
		setXxLastToCurrentValuesIfMobileConnection(InstalledAppsMgr.BLUETOOTH_TETHERING_UID, ifaceName);
	}

	@Override
	public void onStopBluetoothTether(String ifaceName) {
		if (NetHelper.isConnectedToInternetViaMobile(context)) {
			requestServiceToRefreshNow();
		}
	}

	@Override
	public void onStartWifiTether(String ifaceName) {
		setXxLastToCurrentValuesIfMobileConnection(InstalledAppsMgr.WIFI_TETHERING_UID, ifaceName);
	}

	@Override
	public void onStopWifiTether(String ifaceName) {
		if (NetHelper.isConnectedToInternetViaMobile(context)) {
			requestServiceToRefreshNow();
		}
	}

	private void setXxLastToCurrentValuesIfMobileConnection(int uid, String interfaceName) {
		// Acts only when a vintage last-value manager exists, internet goes over mobile, an entry
		// already exists for the UID and the interface counters are readable. Otherwise nothing is
		// changed.
		if ((appXxLastMgr != null) && NetHelper.isConnectedToInternetViaMobile(this.context)) {
			AppXxLastMgr.AppXxLast xxLast = appXxLastMgr.getXxLastForApp(uid);
			if (xxLast != null) {
				long[] trafficNumbers = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(interfaceName);
				if (trafficNumbers != null) {
					xxLast.rx = trafficNumbers[0];
					xxLast.tx = trafficNumbers[1];
				}
			}
		}
	}

	private void requestServiceToRefreshNow() {
		// Broadcast to the whole app with no target component, so any receiver registered for this
		// action gets it.
		Intent intent = new Intent("com.daltario.datausage.ACTION_REFRESH_NOW");
		context.sendBroadcast(intent);
	}

	//*************************************************************
	// Internal classes
	//*************************************************************

	private class AppUsageChange {

		/**
		 * Per-app result of one updateUsages run. It is built in the loop, possibly scaled by
		 * adjustDelta, then consumed by updateOneAppUsage.
		 */
		public int appUid;
		public String packageName;
		public UsageType usageType;
		/**
		 * Raw cumulative counters, saved as the vintage last values.
		 */
		public long rx, tx;
		public int nsAppUid;
		/**
		 * NetworkStats day totals saved as last values. TRAFFIC_UNDETERMINED means they are not
		 * saved.
		 */
		public long rxNsDay, txNsDay, rxNsDayWimax, txNsDayWimax;
		public long rxDelta, txDelta;
		/**
		 * The values reported to listeners next to the raw deltas; they differ from those only
		 * after vintage scaling.
		 */
		public long rxAdjustedDelta, txAdjustedDelta;

		public AppUsageChange(int appUid, String packageName, UsageType usageType, long rx, long tx, int nsAppUid, long rxNsDay, long txNsDay, long rxNsDayWimax, long txNsDayWimax, long rxDelta, long txDelta) {
			this.appUid = appUid;
			this.packageName = packageName;
			this.usageType = usageType;
			this.rx = rx;
			this.tx = tx;
			this.nsAppUid = nsAppUid;
			this.rxNsDay = rxNsDay;
			this.txNsDay = txNsDay;
			this.rxNsDayWimax = rxNsDayWimax;
			this.txNsDayWimax = txNsDayWimax;
			this.rxDelta = this.rxAdjustedDelta = rxDelta;
			this.txDelta = this.txAdjustedDelta = txDelta;
		}
	}
}
