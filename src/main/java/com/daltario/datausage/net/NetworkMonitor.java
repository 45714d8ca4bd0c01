/*
 * Keeps byte counters for mobile, roaming and Wi-Fi (WiMAX folded into mobile) over plan, day,
 * week and month periods, and advances them on each updateTraffic() call. Each round reads raw
 * cumulative numbers from TrafficStats by reflection, interface pseudo-files or NetworkStats day
 * totals. It subtracts the stored *Last or *NsDay baselines and adds the positive deltas to the
 * counters. Everything is then persisted to the TRAFFIC_COUNTERS preferences and the history
 * stores, and the results go to the speed meters, weakly held listeners and the app usage updater.
 * Boot, broadcasts, interface-name changes and clock or day changes rebase the baselines.
 */
package com.daltario.datausage.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.analytics.AnalyticsMgr;
import com.daltario.datausage.device.AndroidEmulator;
import com.daltario.datausage.device.DeviceContext;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.history.DayCountersHistory;
import com.daltario.datausage.history.MonthCountersHistory;
import com.daltario.datausage.history.PlanCountersHistory;
import com.daltario.datausage.history.WeekCountersHistory;
import com.daltario.datausage.net.NetHelper.MobileNetwork;
import com.daltario.datausage.net.NetHelper.NetworkType;
import com.daltario.datausage.net.NetHelper.WifiNetwork;
import com.daltario.datausage.net.NetHelper.WimaxNetwork;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.report.DataUsageListener;
import com.daltario.datausage.report.DataUsageSource;
import com.daltario.datausage.rtt.SpeedMeter;
import com.daltario.datausage.service.NetMonitorService.MobileConnectionState;
import com.daltario.datausage.service.NetMonitorService.TrafficUpdateCause;
import com.daltario.datausage.service.PlanStartDateGetter;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.MobileUsageCounters;
import com.daltario.datausage.usage.UsageCounters;
import com.daltario.datausage.usage.UsageCounters.PeriodType;
import com.daltario.datausage.usage.UsageCounters.UsageType;
import com.daltario.datausage.usage.byapp.RttAppUsageUpdater;
import com.daltario.datausage.usage.byapp.StdAppUsageUpdater;
import com.daltario.datausage.util.LogUtils;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.TimeChangeDetector;
import com.daltario.datausage.util.TimeChangeDetector.TimeChangeCause;
import com.daltario.datausage.util.TimeChangeDetectorImpl;
import com.daltario.datausage.util.Util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

//
// Class to monitor traffic and perform network-related
// operations (get network status, check interfaces, update traffic quotas, etc)
//
public class NetworkMonitor implements DataUsageSource, NetHelper.NetworkChangeListener, TimeChangeDetector.Listener {

	private static final String TAG = "3gw.NetworkMonitor";

	/**
	 * When true, both update methods raise their deltas so that today's counters catch up with the
	 * NetworkStats daily total, unless the matching "do not adjust" flag was set by a manual
	 * day-counter change.
	 */
	public static final boolean ADJUST_NETWORKSTATS_DEVIATION = true;

	/**
	 * Broadcast action handled by the receiver; its EXTRA_VPN_CONNECTION_STATE extra sets
	 * trackedVpnState, which decides whether mobile and WiMAX readings are ignored.
	 */
	public static String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
	public static final String EXTRA_VPN_CONNECTION_STATE = "connection_state";

	//-------------------------------------------------------------------------
	// Usage counting methods
	//-------------------------------------------------------------------------
	private static int UNSUPPORTED;

	/**
	 * TrafficStats mobile byte methods found by reflection; both are null when missing or when a
	 * probe call answers UNSUPPORTED, and then trafficStatsMethodsAvailable() is false.
	 */
	private static Method getMobileTxBytes;
	private static Method getMobileRxBytes;

	static {
		// Runs the probe once at class load, so every caller of the static helpers sees the
		// resolved methods.
		checkTrafficStatsMethodsAvailability();
	}

	/**
	 * Resolves the two mobile byte methods and the UNSUPPORTED constant. Any reflection failure
	 * clears both methods. A method that exists is then called once, because it can still answer
	 * UNSUPPORTED; in that case both are cleared as well and mobile counting falls back to
	 * interface reading.
	 */
	private static void checkTrafficStatsMethodsAvailability() {
		try {
			Class cl = Class.forName("android.net.TrafficStats");
			getMobileRxBytes = cl.getMethod("getMobileRxBytes");
			getMobileTxBytes = cl.getMethod("getMobileTxBytes");
			UNSUPPORTED = cl.getField("UNSUPPORTED").getInt(null);
		}
		catch(Exception ex) {
			getMobileTxBytes = null;
			getMobileRxBytes = null;
		}
		if (getMobileRxBytes != null) {
			// ok, but older version of android have API but return UNSUPPORTED ...
			boolean really22 = false;
			try {
				// Only a real reading different from UNSUPPORTED keeps the methods; an exception
				// during the call leaves really22 false, so both are discarded.
				if (((Long)getMobileRxBytes.invoke(null)).longValue() != UNSUPPORTED)
					really22 = true;
			}
			catch(Exception ex) {}
			if (! really22) {
				getMobileTxBytes = null;
				getMobileRxBytes = null;
			}
		}

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format(
					"Android TrafficStats methods %s",
					getMobileRxBytes != null? "available (2.2+)" : "not available => will use interface reading"));
	}

	/**
	 * Both must be present, because doGetCurrentMobileTrafficNumbers() invokes the rx method and
	 * then the tx method.
	 */
	public static boolean trafficStatsMethodsAvailable() {
		return ((getMobileRxBytes != null) && (getMobileTxBytes != null));
	}

	/**
	 * Cache for useTrafficStatsFunctions(); null means not computed yet. It is cleared by
	 * onSettingsChanged() and by a mobile interface-name change, since both can change the answer.
	 */
	private static Boolean useTrafficStatsFunctionsResultCache = null;

	/**
	 * Decides between TrafficStats (true) and interface reading (false) for mobile counting and
	 * caches the answer. Checks run in order: no usable TrafficStats API gives false, with a
	 * warning when no mobile interface is known either, meaning nothing mobile can be counted; a
	 * host-device veto gives false; a user request for pre-Froyo reading gives false only if a
	 * mobile interface name is known; everything else gives true.
	 */
	public static boolean useTrafficStatsFunctions(Context context) {
		if (useTrafficStatsFunctionsResultCache != null)
			return useTrafficStatsFunctionsResultCache;

		boolean useTrafficStatsFunctionsResult = false;
		DeviceContext dc = new DeviceContext(context);

		if (! trafficStatsMethodsAvailable()) {
			if ((NetHelper.getMobileNetworkInterfaceName(dc.context) == null) &&
				Log.isLoggable(TAG, Log.WARN)) {
				Log.w(TAG, "TrafficStats API unavailable AND interface unknown => NO mobile usage will be counted!");
			}
			useTrafficStatsFunctionsResult = false;
		}
		// Some devices have TrafficStats methods available but they must not be used
		else if (! Constants.hostDevice.useTrafficStatsFunctions(dc))
			useTrafficStatsFunctionsResult = false;
		else {
			// Pre-Froyo counting method (interface reading) requested in settings
			if (SettingsMgr.getInstance(dc.context).getUseOldMobileCountingInterface()) {
				// Interface reading needs an interface name; without one the user's request cannot
				// be honoured and TrafficStats is used instead.
				if (NetHelper.getMobileNetworkInterfaceName(dc.context) != null)
					useTrafficStatsFunctionsResult = false;
				else {
					if (Log.isLoggable(TAG, Log.WARN))
						Log.w(TAG, "Use pre-Froyo requested but interface unknown => fall back to TrafficStats");
					useTrafficStatsFunctionsResult = true;
				}
			}
			else
				useTrafficStatsFunctionsResult = true;
		}

		useTrafficStatsFunctionsResultCache = Boolean.valueOf(useTrafficStatsFunctionsResult);
		return useTrafficStatsFunctionsResult;
	}

	/**
	 * Not cached: NetworkStats availability is asked again on every update, so it may switch
	 * between two rounds.
	 */
	public static boolean useNetworkStatsFunctions(Context context) {
		return AndroidNetworkStatsAdapter.canCurrentlyBeUsedOnThisDevice(context);
	}

	public enum UsageCountingMethod {
		PRE_FROYO,
		TRAFFIC_STATS,
		NETWORK_STATS
	}

	/**
	 * Counting method seen by the last getCurrentMobileTrafficNumbers() call; null until the first
	 * call, so the first reading is never treated as a method switch.
	 */
	private static Boolean currentUseTrafficStats = null;
	/**
	 * One-shot flag read by the constructor. When set and no boot reset is pending, the new
	 * instance rebases the mobile baselines on the current reading; the constructor always clears
	 * it.
	 */
	private static boolean initMobileRxTxLastOnCreation = false;

	public static void requestInitMobileRxTxLastOnCreation() {
		initMobileRxTxLastOnCreation = true;
	}

	/**
	 * Persistent flag kept with TechParamsHelper so that a boot seen before the monitor exists is
	 * still applied by the next constructor, which then deletes the flag.
	 */
	private static final String K_PENDING_RESET_RXTXLAST_AFTER_BOOT = "pendingResetRxTxLastAfterBoot";
	private static boolean hasRequestToResetRxTxLastAfterBoot(Context context) {
		return TechParamsHelper.getBooleanParam(context, K_PENDING_RESET_RXTXLAST_AFTER_BOOT, false);
	}
	public static void requestResetRxTxLastAfterBoot(Context context) {
		TechParamsHelper.storeBooleanParam(context, K_PENDING_RESET_RXTXLAST_AFTER_BOOT, true);
	}
	private static void clearRequestToResetRxTxLastAfterBoot(Context context) {
		TechParamsHelper.deleteParam(context, K_PENDING_RESET_RXTXLAST_AFTER_BOOT);
	}

	//-------------------------------------------------------------------------
	// Traffic counting log
	//-------------------------------------------------------------------------
	private static TrafficCountingLogger wifiCountingLogger = null;
	/**
	 * When a logger is null, every logging branch in the update methods is skipped;
	 * isMobileTrafficCountingLogEnabled() reports exactly that.
	 */
	private static TrafficCountingLogger mobileCountingLogger = null;
	public static boolean isMobileTrafficCountingLogEnabled() {
		return (mobileCountingLogger != null);
	}

	//-------------------------------------------------------------------------
	// Singleton pattern implementation
	//-------------------------------------------------------------------------

	private static NetworkMonitor singleton = null;

	/**
	 * The first call builds the monitor with its arguments; later calls return the same instance
	 * and ignore theirs. The lock keeps concurrent first calls from building two monitors, each of
	 * which would register its own receiver and listeners.
	 */
	public static synchronized NetworkMonitor createOrGetInstance(
			Context context, PlanStartDateGetter planStartDateGetter, SettingsMgr settingsMgr) {
		if (singleton == null)
			singleton = new NetworkMonitor(context, planStartDateGetter, settingsMgr);
		return singleton;
	}

	/**
	 * Throws G3WatchdogException rather than returning null; callers that may run before creation
	 * should use getInstanceOrNull().
	 */
	public static synchronized NetworkMonitor getInstance() {
		if (singleton == null)
			throw new G3WatchdogException(TAG, "Can't get NetworkMonitor singleton: not created yet.");
		return singleton;
	}

	public static synchronized NetworkMonitor getInstanceOrNull() {
		return singleton;
	}

	//-------------------------------------------------------------------------
	// Attributes
	//-------------------------------------------------------------------------

	private Context context;
	/**
	 * countRoamingAsMobile and countWimaxAsMobile are cached from settings and refreshed by
	 * onSettingsChanged(); isWimaxSupported is fixed in the constructor. WiMAX traffic reaches the
	 * mobile counters only when both isWimaxSupported and countWimaxAsMobile are true.
	 */
	private ConnectivityManager cxMgr;
	private SettingsMgr settingsMgr;
	private boolean countRoamingAsMobile;
	private boolean isWimaxSupported;
	private boolean countWimaxAsMobile;

	/**
	 * TRAFFIC_COUNTERS preferences holding every counter and baseline; the set*Counters methods
	 * commit to it directly, while updates go through storeCounterValues().
	 */
	private SharedPreferences storage;

	/**
	 * History stores fed by storeCounterValues() after each update, and directly by the
	 * set*History methods.
	 */
	private DayCountersHistory dayCountersHistory;
	private PlanCountersHistory planCountersHistory;
	private WeekCountersHistory weekCountersHistory;
	private MonthCountersHistory monthCountersHistory;

	// Do we need to resetRxLastTxLast the first time we receive data after the reboot
	private boolean useMaxBytesBetweenBootAndFirstReading;
	// Max traffic value (in bytes) that can be used for rxLast/txLast between boot and first traffic reading
	private static final long MAX_BYTES_BETWEEN_BOOT_AND_FIRST_READING = 256000L;

	// *Last = value of rx/tx bytes at the time traffic was last checked.
	// These values are needed to know how much bytes have been received/sent in the "last interval".
	private MobileUsageCounters mobileCtrs;
	/**
	 * loadCounterValues() may replace this object with a fresh one, so a reference taken earlier
	 * from getWifiCtrs() no longer follows the counters after a reload.
	 */
	private UsageCounters wifiCtrs;
	/**
	 * Receives deltas only while NetHelper.isRoaming() is true; its Last and NsDay baselines are
	 * copied from mobile after every reading and on load.
	 */
	private MobileUsageCounters roamingCtrs; // NOTE: same Last values as mobile counters, only different *Counters!

	/**
	 * Updated only while connected via mobile and never persisted, so a new instance starts at -1
	 * and DROP/INCREASE detection needs one connected reading first.
	 */
	private long txBytesPrev; // previous reading of the TX counter for mobile interface (-1 means: no previous existed)
	private long rxBytesPrev; // ditto for the RX counters

	/**
	 * Null when NetworkStats can never be used here; each dereference in this class sits behind a
	 * useNetworkStatsFunctions() result, and a new use needs the same guard.
	 */
	private AndroidNetworkStatsAdapter androidNetworkStatsAdapter;

	// Initialize PLAN COUNTERS start counting date
	private long planStartCountingDateMs; // [timestamp]

	// Registered DataUsageListeners
	private List<WeakReference<DataUsageListener>> dataUsageListeners;

	// Speed data
	private int currentAutoRefreshIntervalSecs;
	/**
	 * Retention window last pushed to the speed meters; compared with the value derived from
	 * settings so the meters are only touched when it really changes.
	 */
	private int currentMaxSecondsKept;
	/**
	 * One SpeedMeter per UsageType, indexed by ordinal, so a new UsageType value gets its own
	 * meter automatically.
	 */
	private SpeedMeter[] speedMeters;

	/**
	 * Registered in the constructor on the application context; routes the VPN state,
	 * settings-changed and database-restored broadcasts to their handlers.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (action.equals(ACTION_VPN_CONNECTIVITY)) {
        		onVpnConnectivityChanged(intent);
        	}
        	else if (action.equals("com.daltario.datausage.ACTION_SETTINGS_CHANGED")) {
    			onSettingsChanged();
        	}
        	else if (action.equals("com.daltario.datausage.ACTION_DATABASE_RESTORED")) {
        		onDatabaseChanged();
        	}
        }
    };

	/**
	 * Shared detector; this monitor registers as its listener, so onTimeChanged() and
	 * onDayChanged() rebase the NetworkStats day baselines.
	 */
	private TimeChangeDetectorImpl timeChangeDetector;

	/**
	 * All three updaters are null when per-app counting is not potentially available; every use
	 * below checks for null first.
	 */
	private AppUsageUpdater appUsageUpdater;
	private StdAppUsageUpdater stdAppUsageUpdater;
	private RttAppUsageUpdater rttAppUsageUpdater;

	private AnalyticsMgr analyticsMgr;
	private ParamsMgr paramsMgr;

	public static enum VpnState {
		UNKNOWN,
		ON,
		OFF,
	}

	/**
	 * Static, and reset to UNKNOWN by the constructor; UNKNOWN makes isVpnActive() probe the
	 * active VPN interface on each call instead of trusting broadcasts.
	 */
	private static VpnState trackedVpnState;

	//-------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------

	private NetworkMonitor(Context context, PlanStartDateGetter planStartDateGetter, SettingsMgr settingsMgr) {
		// The application context is kept because the singleton outlives any Activity and holds
		// the receiver registration.
		this.context = context.getApplicationContext();
		this.settingsMgr = settingsMgr;
		countRoamingAsMobile = settingsMgr.getCountRoamingAsMobile();
		countWimaxAsMobile = settingsMgr.getCountWimaxAsMobile();
		if (AndroidNetworkStatsAdapter.canPotentiallyBeUsedOnThisDevice())
			androidNetworkStatsAdapter = new AndroidNetworkStatsAdapter(this.context);
		else
			androidNetworkStatsAdapter = null;
		trackedVpnState = VpnState.UNKNOWN;

		cxMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// WiMAX support is decided once: a null NetworkInfo for TYPE_WIMAX disables all WiMAX
		// counting for the life of this instance.
		isWimaxSupported = (cxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.daltario.datausage.ACTION_DATABASE_RESTORED");
		intentFilter.addAction("com.daltario.datausage.ACTION_SETTINGS_CHANGED");
		intentFilter.addAction(ACTION_VPN_CONNECTIVITY);
		this.context.registerReceiver(receiver, intentFilter);

		// Storage and the history stores must exist before loadCounterValues(), whose
		// first-install path calls resetAllCounters(), which writes to both.
		storage = this.context.getSharedPreferences(SHP_TRAFFIC_COUNTERS, Context.MODE_PRIVATE);
		dayCountersHistory = new DayCountersHistory(this.context);
		planCountersHistory = new PlanCountersHistory(this.context, planStartDateGetter);
		weekCountersHistory = new WeekCountersHistory(this.context);
		monthCountersHistory = new MonthCountersHistory(this.context);

		// The counter objects must exist before loading; loadCounterValues() asserts that they do
		// and fills them.
		mobileCtrs = new MobileUsageCounters();
		wifiCtrs = new UsageCounters();
		roamingCtrs = new MobileUsageCounters();
		loadCounterValues();

		txBytesPrev = -1;
		rxBytesPrev = -1;
		useMaxBytesBetweenBootAndFirstReading = false;

		// The boot reset runs after loading so it overrides the stored baselines; at most one of
		// the boot reset and the creation-time rebase is applied.
		if (hasRequestToResetRxTxLastAfterBoot(this.context)) {
			resetRxLastTxLastOnBoot();
			clearRequestToResetRxTxLastAfterBoot(this.context);
		}
		else if (initMobileRxTxLastOnCreation)
			initMobileRxLastTxLast();
		initMobileRxTxLastOnCreation = false;

		// Get notified when network interface names change
		MobileNetwork mobileNetwork = MobileNetwork.getInstance();
		// Each network then reports interface-name changes to onInterfaceNameChanged(), which
		// rebases that network's baselines with the numbers supplied.
		mobileNetwork.getInterfaceName(this.context);
		mobileNetwork.registerNetworkChangeListener(this);
		WifiNetwork wifiNetwork = WifiNetwork.getInstance();
		wifiNetwork.getInterfaceName(this.context);
		wifiNetwork.registerNetworkChangeListener(this);
		WimaxNetwork wimaxNetwork = WimaxNetwork.getInstance();
		wimaxNetwork.getInterfaceName(this.context);
		wimaxNetwork.registerNetworkChangeListener(this);

		dataUsageListeners = new ArrayList<WeakReference<DataUsageListener>>();

		currentAutoRefreshIntervalSecs = settingsMgr.getAutoRefreshIntervalSecs();
		// Intervals of 1 to 3 seconds keep 60 seconds of speed samples, 4 or 5 seconds keep 120.
		currentMaxSecondsKept = getMaxSecondsKeptFromAutoRefreshIntervalSecs(settingsMgr.getAutoRefreshIntervalSecs());
		speedMeters = new SpeedMeter[UsageType.values().length];
		for (UsageType usageType : UsageType.values())
			speedMeters[usageType.ordinal()] = new SpeedMeter(this.context, usageType.name(), currentMaxSecondsKept);

		timeChangeDetector = TimeChangeDetectorImpl.createOrGetInstance(this.context);
		timeChangeDetector.registerTimeChangeListener(this);

		// When per-app counting is possible, the standard updater becomes the app updater's source
		// of watchdog counters, and reset*Counters() also reset its per-period app counters.
		if (AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(this.context)) {
			appUsageUpdater = AppUsageUpdater.createOrGetInstance(this.context);
			stdAppUsageUpdater = StdAppUsageUpdater.createOrGetInstance(this.context);
			appUsageUpdater.setG3wCountersSource(stdAppUsageUpdater);
			rttAppUsageUpdater = RttAppUsageUpdater.createOrGetInstance(this.context);
		}
		else {
			appUsageUpdater = null;
			stdAppUsageUpdater = null;
			rttAppUsageUpdater = null;
		}

		paramsMgr = ParamsMgr.createOrGetInstance(this.context);
		// Analytics receives this monitor as its data source along with the app updater and the
		// time detector.
		analyticsMgr = AnalyticsMgr.createOrGetInstance(this.context, this, appUsageUpdater, paramsMgr,
				timeChangeDetector);
	}

	/**
	 * Reads the connection-state extra; an exception from hasExtra() or from reading the extra
	 * makes the event be ignored with a warning. Only the exact string "CONNECTED" gives ON; any
	 * other value, such as "CONNECTING", gives OFF. The change only updates trackedVpnState, which
	 * the next updateTraffic() reads through isVpnActive().
	 */
	private void onVpnConnectivityChanged(Intent intent) {
    	if ( ! ACTION_VPN_CONNECTIVITY.equals(intent.getAction()))
    		return;

    	String extraName = EXTRA_VPN_CONNECTION_STATE;
    	try {
    		if ( ! intent.hasExtra(extraName)) {
    			return;
    		}
    	}
    	catch(Exception ex) {
    		if (Log.isLoggable(TAG, Log.WARN))
    			Log.w(TAG, String.format(
    					"onReceive %s: Unable to check if intent has extra %s (error: %s) => event ignored",
    					ACTION_VPN_CONNECTIVITY, extraName, ex));
    		return;
    	}

    	String connState = null;
    	try {
    		connState = intent.getSerializableExtra(extraName).toString();
    		if (connState == null) {
    			return;
    		}
    	}
    	catch (Exception ex) {
        	if (Log.isLoggable(TAG, Log.WARN))
        		Log.w(TAG, String.format(
        				"onReceive %s: Unable to deserialize extra %s from intent (error: %s) => ignored",
        				ACTION_VPN_CONNECTIVITY, extraName, ex));
        	return;
        }

    	VpnState newVpnState = (connState.equals("CONNECTED")? VpnState.ON : VpnState.OFF);
    	if (newVpnState != trackedVpnState) {
    		if (Log.isLoggable(TAG, Log.INFO))
    			Log.i(TAG, "VPN " + (newVpnState == VpnState.ON? "connected" : "disconnected"));
    		trackedVpnState = newVpnState;
    	}
    }

    /**
     * Re-reads the cached settings and drops the counting-method cache so that the next reading
     * re-evaluates TrafficStats against interface reading; the app updater's caches are reset too.
     */
    private void onSettingsChanged() {
    	// Check if count roaming as mobile new value
		countRoamingAsMobile = settingsMgr.getCountRoamingAsMobile();
		countWimaxAsMobile = settingsMgr.getCountWimaxAsMobile();
		useTrafficStatsFunctionsResultCache = null;

		// Reset appUsages cache
		if (appUsageUpdater != null)
			appUsageUpdater.onSettingsChanged();
    }

    /**
     * Settings are refreshed first, then the counters are reloaded from storage so that the
     * in-memory values match the imported data.
     */
    private void onDatabaseChanged() {
    	onSettingsChanged();
    	reloadCurrentUsages(); // Reload global usages cache (we just imported)
	}

    //-------------------------------------------------------------------------
    // Misc methods
    //-------------------------------------------------------------------------

    @Override
    public boolean registerDataUsageListener(DataUsageListener l) {
    	// Dead entries are purged first so they cannot block or grow the list. A listener already
    	// present by identity is rejected with false. Only a weak reference is kept, so the caller
    	// must hold its own strong reference or the listener silently disappears.
    	purgeDataUsageListeners();
    	synchronized(dataUsageListeners) {
    		for (WeakReference<DataUsageListener> wrl : dataUsageListeners)
        		if (wrl.get() == l)
        			return false;
    		dataUsageListeners.add(new WeakReference<DataUsageListener>(l));
    		return true;
    	}
    }

    @Override
    public boolean unregisterDataUsageListener(DataUsageListener l) {
    	// Clears the matching reference and purges; a purge also runs when a collected entry was
    	// met before the match. Returns true only if the listener was registered.
    	boolean found = false;
    	boolean viaGarbageCollection = false;
    	synchronized(dataUsageListeners) {
    		for (WeakReference<DataUsageListener> wrl : dataUsageListeners) {
    			DataUsageListener l2 = wrl.get();
        		if (l2 == null)
        			viaGarbageCollection = true;
        		else if (l2 == l) {
        			wrl.clear();
        			found = true;
        			break;
        		}
        	}
        	if (found || viaGarbageCollection)
        		purgeDataUsageListeners();
        	return found;
    	}
    }

    private void purgeDataUsageListeners() {
    	// Also called from inside the unregister and update blocks that already hold this lock;
    	// Java monitors are reentrant, so that does not deadlock.
    	synchronized(dataUsageListeners) {
    		Iterator<WeakReference<DataUsageListener>> iterator = dataUsageListeners.iterator();
    		while (iterator.hasNext()) {
    			DataUsageListener l = iterator.next().get();
    			if (l == null)
        			iterator.remove();
    		}
    	}
    }

    public TimeChangeDetector getTimeChangeDetector() {
    	return timeChangeDetector;
    }

    public SpeedMeter getSpeedMeter(UsageType usageType) {
    	return speedMeters[usageType.ordinal()];
    }

    public void notifySpeedMetersIfMaxSecondsKeptChanged() {
    	// Meters are touched only when the window moves, e.g. an interval change from 3 to 4
    	// seconds raises it from 60 to 120.
    	int newMaxSecondsKept = getMaxSecondsKeptFromAutoRefreshIntervalSecs(settingsMgr.getAutoRefreshIntervalSecs());
    	if (newMaxSecondsKept != currentMaxSecondsKept) {
    		for (SpeedMeter speedMeter : speedMeters)
    			speedMeter.setMaxSecondsKept(newMaxSecondsKept);
    		currentMaxSecondsKept = newMaxSecondsKept;
    	}
    }

    // Should be called when app resumes after a pause period, to avoid
    // displaying ancient speed values (see SpeedMeter.purgeOldSamples())
    public void purgeSpeedMetersOfOldSamples() {
    	for (SpeedMeter speedMeter : speedMeters)
			speedMeter.purgeOldSamples();
    }

    // If sampling interval gets lowered, the GUI speed samples frequency
    // will also change, so old samples must be discarded
    public void resetSpeedMetersIfRefreshIntervalLowered() {
    	// Only a decrease resets the meters, but the new interval is recorded in every case: going
    	// from 5 to 2 resets them, going from 2 to 4 does not.
    	int newAutoRefreshIntervalSecs = settingsMgr.getAutoRefreshIntervalSecs();
    	if (newAutoRefreshIntervalSecs < currentAutoRefreshIntervalSecs) {
    		for (SpeedMeter speedMeter : speedMeters)
    			speedMeter.reset();
    	}
    	currentAutoRefreshIntervalSecs = newAutoRefreshIntervalSecs;
    }

    private int getMaxSecondsKeptFromAutoRefreshIntervalSecs(int autoRefreshIntervalSecs) {
    	// The assert only fires with assertions enabled; otherwise any value still maps, e.g. 0
    	// gives 60 and 10 gives 120.
    	assert(autoRefreshIntervalSecs >= 1 && autoRefreshIntervalSecs <= 5);
    	return (autoRefreshIntervalSecs <= 3) ? 60 : 120;
    }

    public MobileUsageCounters getMobileCtrs() { return mobileCtrs; }
    public UsageCounters getWifiCtrs() { return wifiCtrs; }
    public UsageCounters getRoamingCtrs() { return roamingCtrs; }

    public void resetAllCounters() {
    	// Only the plan reset stores, because storeCounterValues() writes every counter at once
    	// and the earlier resets only change memory.
    	resetDayCounters(false);
    	resetWeekCounters(false);
		resetMonthCounters(false);
		resetPlanCounters(true);
	}

    // Returns the total amount (in bytes) that has been used in the plan period
    public long resetPlanCounters(boolean saveToStorage) {
    	// Returns the mobile plan total before the reset, excluding roaming and Wi-Fi: rxPlan 300
    	// MB plus txPlan 50 MB returns 350 MB. The plan counting date restarts at now and the
    	// per-app plan counters are reset.
    	long planAmountUsed = mobileCtrs.rxPlan + mobileCtrs.txPlan;

		mobileCtrs.rxPlan = roamingCtrs.rxPlan = wifiCtrs.rxPlan = 0;
		mobileCtrs.txPlan = roamingCtrs.txPlan = wifiCtrs.txPlan = 0;
		planStartCountingDateMs = System.currentTimeMillis();
		if (saveToStorage)
			storeCounterValues();

		if (stdAppUsageUpdater != null)
			stdAppUsageUpdater.resetCountersAndAnalyticsForPeriod(PeriodType.PLAN, true);

		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "-> Plan counters reset.");

		return planAmountUsed;
	}

    public void resetPlanCounters() {
    	resetPlanCounters(true);
    }

	public void setMobilePlanCounters(long rxValue, long txValue, long startCountingDateMs) {
		// Each put sets the in-memory field and the stored key in one expression and commits at
		// once; the roaming and Wi-Fi plan counters are left untouched.
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_PLAN, mobileCtrs.rxPlan = rxValue);
		e.putLong(K_TX_PLAN, mobileCtrs.txPlan = txValue);
		e.putLong(K_PLAN_START_COUNTING_DATE_MS, planStartCountingDateMs = startCountingDateMs);
		e.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "-> Mobile plan counters set.");
	}

	public void setMobilePlanCounters(long rxValue, long txValue) {
		setMobilePlanCounters(rxValue, txValue, System.currentTimeMillis());
	}

	public void setWifiPlanCounters(long rxValue, long txValue) {
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_PLAN_WIFI, wifiCtrs.rxPlan = rxValue);
		e.putLong(K_TX_PLAN_WIFI, wifiCtrs.txPlan = txValue);
		e.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "-> Wifi plan counters set.");
	}
	
	public void setPlanHistory(long rxPlan, long txPlan, long rxPlanWifi, long txPlanWifi,
			long rxPlanRoaming, long txPlanRoaming) {
		// Skipped until initial setup is completed, the same rule storeCounterValues() applies to
		// the plan history.
		if (settingsMgr.wasInitialSetupCompleted()) {
			planCountersHistory.storeCurrentPeriodHistoryCounters(rxPlan, txPlan,
					rxPlanWifi, txPlanWifi, rxPlanRoaming, txPlanRoaming);
		}
	}
	
	public void setRoamingPlanCounters(long rxValue, long txValue) {
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_PLAN_ROAMING, roamingCtrs.rxPlan = rxValue);
		e.putLong(K_TX_PLAN_ROAMING, roamingCtrs.txPlan = txValue);
		e.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "-> Roaming plan counters set.");
	}

	public void resetDayCounters(boolean saveToStorage) {
		mobileCtrs.rxDay = roamingCtrs.rxDay = wifiCtrs.rxDay = 0;
		mobileCtrs.txDay = roamingCtrs.txDay = wifiCtrs.txDay = 0;
		// The NetworkStats day baselines are re-read so the next update counts only traffic after
		// this reset; they are persisted only through storeCounterValues() when saveToStorage is
		// true.
		initAllXxLastNsDay(false);
		if (saveToStorage)
			storeCounterValues();

		if (stdAppUsageUpdater != null)
			stdAppUsageUpdater.resetCountersAndAnalyticsForPeriod(PeriodType.DAY, true);

		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "-> Day counters reset.");
    }

	public void resetDayCounters()	{
    	resetDayCounters(true);
    }
	
	public void setMobileDayCounters(long rxValue, long txValue)	{
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_DAY, mobileCtrs.rxDay = rxValue);
		e.putLong(K_TX_DAY, mobileCtrs.txDay = txValue);
		e.commit();
		// The flag stops the deviation correction from pulling the day counter back up to the
		// NetworkStats total, which would undo a lower manual value on the next update; it stays
		// on until resetAllNSDoNotAdjustDayCounterFlags().
		setNSDoNotAdjustDayCounterFlag(K_NS_DO_NOT_ADJUST_MOBILE_DAY_COUNTER, true);
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "-> Mobile Day counters set.");
    }

	public void setWifiDayCounters(long rxValue, long txValue)	{
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_DAY_WIFI, wifiCtrs.rxDay = rxValue);
		e.putLong(K_TX_DAY_WIFI, wifiCtrs.txDay = txValue);
		e.commit();
		setNSDoNotAdjustDayCounterFlag(K_NS_DO_NOT_ADJUST_WIFI_DAY_COUNTER, true);
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "-> Wifi Day counters set.");
	}
	
	public void setDayHistory(long rxDay, long txDay, long rxDayWifi, long txDayWifi, 
			long rxDayRoaming, long txDayRoaming) {
		dayCountersHistory.storeTodaysCounters(rxDay, txDay, rxDayWifi, txDayWifi, rxDayRoaming, txDayRoaming);
	}

	public void setRoamingDayCounters(long rxValue, long txValue)	{
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_DAY_ROAMING, roamingCtrs.rxDay = rxValue);
		e.putLong(K_TX_DAY_ROAMING, roamingCtrs.txDay = txValue);
		e.commit();
		// Roaming uses the mobile flag because the mobile deviation check compares NetworkStats
		// with the sum of the mobile and roaming day counters.
		setNSDoNotAdjustDayCounterFlag(K_NS_DO_NOT_ADJUST_MOBILE_DAY_COUNTER, true);
		if (Log.isLoggable(TAG, Log.DEBUG))
	    	Log.d(TAG, "-> Roaming Day counters set.");
	}

	public void resetWeekCounters(boolean saveToStorage) {
		// Unlike the day reset, the NetworkStats baselines are left alone, since they track the
		// day only.
		mobileCtrs.rxWeek = roamingCtrs.rxWeek = wifiCtrs.rxWeek = 0;
		mobileCtrs.txWeek = roamingCtrs.txWeek = wifiCtrs.txWeek = 0;
		if (saveToStorage)
			storeCounterValues();

		if (stdAppUsageUpdater != null)
			stdAppUsageUpdater.resetCountersAndAnalyticsForPeriod(PeriodType.WEEK, true);

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "-> Week counters reset.");
	}

    public void resetWeekCounters() {
    	resetWeekCounters(true);
    }
	
	public void setMobileWeekCounters(long rxValue, long txValue) {
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_WEEK, mobileCtrs.rxWeek = rxValue);
		e.putLong(K_TX_WEEK, mobileCtrs.txWeek = txValue);
		e.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "-> Week mobile counters set.");
	}

	public void setWifiWeekCounters(long rxValue, long txValue) {
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_WEEK_WIFI, wifiCtrs.rxWeek = rxValue);
		e.putLong(K_TX_WEEK_WIFI, wifiCtrs.txWeek = txValue);
		e.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "-> Wifi Week counters set.");
	}

	public void setWeekHistory(long rxWeek, long txWeek, long rxWeekWifi, long txWeekWifi, 
			long rxWeekRoaming, long txWeekRoaming) {
		weekCountersHistory.storeWeeksCounters(rxWeek, txWeek, rxWeekWifi, txWeekWifi, rxWeekRoaming,
				txWeekRoaming);
	}

	public void setRoamingWeekCounters(long rxValue, long txValue) {
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_WEEK_ROAMING, roamingCtrs.rxWeek = rxValue);
		e.putLong(K_TX_WEEK_ROAMING, roamingCtrs.txWeek = txValue);
		e.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
	    	Log.d(TAG, "-> Roaming Week counters set.");
	}

	public void resetMonthCounters(boolean saveToStorage) {
		mobileCtrs.rxMonth = roamingCtrs.rxMonth = wifiCtrs.rxMonth = 0;
		mobileCtrs.txMonth = roamingCtrs.txMonth = wifiCtrs.txMonth = 0;
		if (saveToStorage)
			storeCounterValues();

		if (stdAppUsageUpdater != null)
			stdAppUsageUpdater.resetCountersAndAnalyticsForPeriod(PeriodType.MONTH, true);

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "-> Month Counters reset.");
	}

    public void resetMonthCounters() {
    	resetMonthCounters(true);
    }
	
	public void setMobileMonthCounters(long rxValue, long txValue) {
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_MONTH, mobileCtrs.rxMonth = rxValue);
		e.putLong(K_TX_MONTH, mobileCtrs.txMonth = txValue);
		e.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "-> Month mobile counters set.");
	}

	public void setWifiMonthCounters(long rxValue, long txValue) {
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_MONTH_WIFI, wifiCtrs.rxMonth = rxValue);
		e.putLong(K_TX_MONTH_WIFI, wifiCtrs.txMonth = txValue);
		e.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "-> Month wifi counters set.");
	}

	public void setMonthHistory(long rxMonth, long txMonth, long rxMonthWifi, long txMonthWifi, 
			long rxMonthRoaming, long txMonthRoaming) {
		monthCountersHistory.storeMonthsCounters(rxMonth, txMonth, rxMonthWifi, txMonthWifi, rxMonthRoaming,
				txMonthRoaming);
	}
	
	public void setRoamingMonthCounters(long rxValue, long txValue) {
		SharedPreferences.Editor e = storage.edit();
		e.putLong(K_RX_MONTH_ROAMING, roamingCtrs.rxMonth = rxValue);
		e.putLong(K_TX_MONTH_ROAMING, roamingCtrs.txMonth = txValue);
		e.commit();
		if (Log.isLoggable(TAG, Log.DEBUG))
	    	Log.d(TAG, "-> Month roaming counters set.");
	}

	// Called after a boot: the interface counters have restarted
	private synchronized void resetRxLastTxLastOnBoot() {
		// Mobile baselines become unknown and the boot flag is set, so the first reading after
		// boot is judged against MAX_BYTES_BETWEEN_BOOT_AND_FIRST_READING. The WiMAX and Wi-Fi
		// baselines restart at 0. All three networks are written in one commit.
		if (mobileCountingLogger != null)
			mobileCountingLogger.record(context, "BOOT detected -> reset xLast");

		SharedPreferences.Editor prefs = storage.edit();

		// Set Last mobile values to "unknown":
		// on next call to updateTraffic(), checks of max allowed bytes will be performed
		mobileCtrs.txLast = mobileCtrs.rxLast = -1;
		prefs.putLong(K_RX_LAST, mobileCtrs.rxLast);
		prefs.putLong(K_TX_LAST, mobileCtrs.txLast);
		useMaxBytesBetweenBootAndFirstReading = true;

		// A reboot also reinits WIMAX
		mobileCtrs.txLastWimax = mobileCtrs.rxLastWimax = 0;
		prefs.putLong(K_RX_LAST_WIMAX, mobileCtrs.rxLastWimax);
		prefs.putLong(K_TX_LAST_WIMAX, mobileCtrs.txLastWimax);

		// A reboot also reinits Wifi counters (last set to 0)
		wifiCtrs.txLast = wifiCtrs.rxLast = 0;
		prefs.putLong(K_RX_LAST_WIFI, wifiCtrs.rxLast);
		prefs.putLong(K_TX_LAST_WIFI, wifiCtrs.txLast);
		prefs.commit();
	}

	public synchronized void initMobileRxLastTxLast() {
		// This call may already rebase the baselines when the counting method switched;
		// rxTxLastInitialized then skips a second rebase.
		MobileTrafficNumbersResult currentTrafficData = getCurrentMobileTrafficNumbers();

		// Mobile traffic numbers are only used if we are connected via mobile
		long[] trafficData = null;

		if (! currentTrafficData.rxTxLastInitialized) {
			// A reading is used only while on mobile; otherwise the baselines become -1 and the
			// next connected update sets them.
			trafficData = (currentTrafficData.trafficNumbers == null) ? null :
				(NetHelper.isConnectedToInternetViaMobile(context) ? currentTrafficData.trafficNumbers : null);
			initMobileRxLastTxLast(trafficData);
		}
	}

	public synchronized void initMobileRxLastTxLast(long[] trafficData) {
		// Index 0 is rx and 1 is tx; null stores -1 for unknown. Roaming baselines are not stored
		// because loading copies them from mobile.
		if (trafficData != null) {
			mobileCtrs.rxLast = roamingCtrs.rxLast = trafficData[0];
			mobileCtrs.txLast = roamingCtrs.txLast = trafficData[1];
		}
		else
			mobileCtrs.txLast = mobileCtrs.rxLast = roamingCtrs.txLast = roamingCtrs.rxLast = -1;

		SharedPreferences.Editor prefs = storage.edit();
		prefs.putLong(K_RX_LAST, mobileCtrs.rxLast);
		prefs.putLong(K_TX_LAST, mobileCtrs.txLast);
		prefs.commit();
	}

	public synchronized void initWimaxRxLastTxLast() {
		initWimaxRxLastTxLast(getCurrentWimaxTrafficNumbers());
	}

	public synchronized void initWimaxRxLastTxLast(long[] trafficData) {
		// Same rule for WiMAX: null gives -1, and the next WiMAX reading is measured against it.
		if (trafficData != null) {
			mobileCtrs.rxLastWimax = trafficData[0];
			mobileCtrs.txLastWimax = trafficData[1];
		}
		else
			mobileCtrs.txLastWimax = mobileCtrs.rxLastWimax = -1;

		SharedPreferences.Editor prefs = storage.edit();
		prefs.putLong(K_RX_LAST_WIMAX, mobileCtrs.rxLastWimax);
		prefs.putLong(K_TX_LAST_WIMAX, mobileCtrs.txLastWimax);
		prefs.commit();
	}

	public synchronized void initWifiRxLastTxLast() {
		initWifiRxLastTxLast(getCurrentWifiTrafficNumbers());
	}

	public synchronized void initWifiRxLastTxLast(long[] trafficData) {
		// Same rule for Wi-Fi; both values are committed together.
		if (trafficData != null) {
			wifiCtrs.rxLast = trafficData[0];
			wifiCtrs.txLast = trafficData[1];
		}
		else
			wifiCtrs.txLast = wifiCtrs.rxLast = -1;

		SharedPreferences.Editor prefs = storage.edit();
		prefs.putLong(K_RX_LAST_WIFI, wifiCtrs.rxLast);
		prefs.putLong(K_TX_LAST_WIFI, wifiCtrs.txLast);
		prefs.commit();
	}

	// Value -1 indicates the Android NetworkStats value is unknown.
	// This must be called each time the phone date/time is modified, otherwise, XxNsDay value
	// will have incoherent values depending if computing happens before or after the date/time change
	private void initAllXxLastNsDayToUndetermined() {
		initAllXxLastNsDay(-1L);
	}

	// Called when a new day starts
	private void initAllXxLastNsDayToZero() {
		initAllXxLastNsDay(0L);
	}

	/**
	 * Sets every NetworkStats day baseline (mobile, roaming, their WiMAX copies and Wi-Fi) to one
	 * value in memory only.
	 */
	private synchronized void initAllXxLastNsDay(long initValue) {
		mobileCtrs.txNsDay = mobileCtrs.rxNsDay = mobileCtrs.txNsDayWimax = mobileCtrs.rxNsDayWimax = initValue;
		roamingCtrs.txNsDay = roamingCtrs.rxNsDay = roamingCtrs.txNsDayWimax = roamingCtrs.rxNsDayWimax = initValue;
		wifiCtrs.txNsDay = wifiCtrs.rxNsDay = initValue;
	}

	public synchronized void initAllXxLastNsDay(boolean doStore) {
		// All baselines first become -1, then, if NetworkStats is usable, today's totals are read
		// for each network; a null result leaves that network at -1. WiMAX is read only when
		// supported and counted as mobile. With doStore only these NsDay fields are committed.
		initAllXxLastNsDayToUndetermined();

		// XxNsDay mobile+wimax = Android NetworkStats value at start of day (present XxDay counters = interval from day start)
		// XxNsDay wifi = Android NetworkStats value at start of day (present XxDay counters = interval from day start)

		if (useNetworkStatsFunctions(context)) {
			long refNowMs = System.currentTimeMillis();
			long startOfDayMs = Util.getStartOfDayDateMs(refNowMs);
			// The window ends at now within today, e.g. 00:00 to 14:00 when called at 14:00.
			long endTimeMs = Math.min(refNowMs, Util.getEndOfDayDateMs(startOfDayMs));

			long[] rxTxMobile = androidNetworkStatsAdapter.getSummaryUsage(
					ConnectivityManager.TYPE_MOBILE, startOfDayMs, endTimeMs);
			if (rxTxMobile != null)
				mobileCtrs.txNsDay = roamingCtrs.txNsDay = rxTxMobile[1];
			if (rxTxMobile != null)
				mobileCtrs.rxNsDay = roamingCtrs.rxNsDay = rxTxMobile[0];

			if (isWimaxSupported && countWimaxAsMobile) {
				long[] rxTxWimax = androidNetworkStatsAdapter.getSummaryUsage(
						ConnectivityManager.TYPE_WIMAX, startOfDayMs, endTimeMs);
				if (rxTxWimax != null)
					mobileCtrs.txNsDayWimax = roamingCtrs.txNsDayWimax = rxTxWimax[1];
				if (rxTxWimax != null)
					mobileCtrs.rxNsDayWimax = roamingCtrs.rxNsDayWimax = rxTxWimax[0];
			}

			long[] rxTxWifi = androidNetworkStatsAdapter.getSummaryUsage(
					ConnectivityManager.TYPE_WIFI, null /* subscriberId */, startOfDayMs, endTimeMs);
			if (rxTxWifi != null)
				wifiCtrs.txNsDay = rxTxWifi[1];
			if (rxTxWifi != null)
				 wifiCtrs.rxNsDay = rxTxWifi[0];
		}

		if (doStore)
			storeAllXxLastNsDay();
	}

	/**
	 * Roaming NsDay values are not stored; they mirror mobile and are copied back on load.
	 */
	private synchronized void storeAllXxLastNsDay() {
		SharedPreferences.Editor prefs = storage.edit();
		prefs.putLong(K_TX_NS_DAY, mobileCtrs.txNsDay);
		prefs.putLong(K_RX_NS_DAY, mobileCtrs.rxNsDay);
		prefs.putLong(K_TX_NS_DAY_WIMAX, mobileCtrs.txNsDayWimax);
		prefs.putLong(K_RX_NS_DAY_WIMAX, mobileCtrs.rxNsDayWimax);
		prefs.putLong(K_TX_NS_DAY_WIFI, wifiCtrs.txNsDay);
		prefs.putLong(K_RX_NS_DAY_WIFI, wifiCtrs.rxNsDay);
		prefs.commit();
	}

	//-------------------------------------------------------------------------
	// UpdateTrafficInfo
	//
	// Transfer object for updateTraffic() results + associated timestamp,
	// useful for callers to override current time with point of call since
	// updateTraffic may take some time to complete.
	// Public members without methods because it's a data transfer object.
	//-------------------------------------------------------------------------

	public static class UpdateTrafficInfo {
		public long timestampMs; // [timestamp]; time at start of updateTraffic()
		/**
		 * Falls back to timestampMs in updateTraffic() when no update was ever stored; the default
		 * constructor uses -1.
		 */
		public long previousTimeUpdatedMs; // [timestamp]; time the last call to updateTraffic occurred
		/**
		 * Only one of the local and roaming pairs is non-zero per update, depending on the roaming
		 * state read at its start.
		 */
		public long rxDelta;
		public long txDelta;
		public long rxPlan;
		public long txPlan;
		/**
		 * Holds planStartCountingDateMs, passed through the mobile result array.
		 */
		public long startCountingDateMs; // [timestamp]
		public long rxDeltaWifi;
		public long txDeltaWifi;
		public long rxPlanWifi;
		public long txPlanWifi;
		public long rxDeltaRoaming;
		public long txDeltaRoaming;
		public long rxPlanRoaming;
		public long txPlanRoaming;

		// Uninitialized data constructor
		public UpdateTrafficInfo() {
			// Timestamp now, previous update unknown (-1), all byte values zero.
			this(System.currentTimeMillis(), -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		}

		public UpdateTrafficInfo(long timestampMs, long previousTimeUpdatedMs,
				long rxDelta, long txDelta, long rxPlan, long txPlan, long startCountingDateMs,
				long rxDeltaWifi, long txDeltaWifi, long rxPlanWifi, long txPlanWifi,
				long rxDeltaRoaming, long txDeltaRoaming, long rxPlanRoaming, long txPlanRoaming) {
			this.timestampMs = timestampMs;
			this.previousTimeUpdatedMs = previousTimeUpdatedMs;
			this.rxDelta = rxDelta;
			this.txDelta = txDelta;
			this.rxPlan = rxPlan;
			this.txPlan = txPlan;
			this.startCountingDateMs = startCountingDateMs;
			this.rxDeltaWifi = rxDeltaWifi;
			this.txDeltaWifi = txDeltaWifi;
			this.rxPlanWifi = rxPlanWifi;
			this.txPlanWifi = txPlanWifi;
			this.rxDeltaRoaming = rxDeltaRoaming;
			this.txDeltaRoaming = txDeltaRoaming;
			this.rxPlanRoaming = rxPlanRoaming;
			this.txPlanRoaming = txPlanRoaming;
		}
	}

	//-------------------------------------------------------------------------
	// Main traffic update functions
	//-------------------------------------------------------------------------

	public UpdateTrafficInfo updateTraffic(
			TrafficUpdateCause updateCause, MobileConnectionState newNetworkState,
			MobileConnectionState oldNetworkState) {

		// Runs one counting round: day-change check, Wi-Fi update, mobile update, a single store,
		// speed meters, listeners, then the app updater. The returned object carries the round's
		// start time so callers can date results even if the round took a while.
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, String.format("updateTraffic called, reason: %s, curNetworkState: %s, prevNetworkState",
    				updateCause, newNetworkState, oldNetworkState));

		// Uptime is used for the duration because it is not affected by wall-clock changes.
		long startClockDate = SystemClock.uptimeMillis();

		// Must come before any reading, so that onDayChanged() rebases the NetworkStats baselines
		// to 0 and the new day's totals are not subtracted from yesterday's.
		timeChangeDetector.checkDayChange();

		long refNowMs = System.currentTimeMillis(); // [timestamp]; timestamp at start of updateTraffic()
		long previousTimeUpdatedMs = getLastTimeUpdatedMs(); // [timestamp]; value from the watchdog storage, persist between application runs
		if (previousTimeUpdatedMs == -1)
			previousTimeUpdatedMs = refNowMs;

		// Read once and reused: it picks both the counters updated and the delta slots reported.
		boolean isRoaming = NetHelper.isRoaming(context);
		
		boolean countingUsingTrafficStats = useTrafficStatsFunctions(context);
		boolean countingUsingNetworkStats = useNetworkStatsFunctions(context);
		boolean countingWifiUsingNetworkStats = (countingUsingNetworkStats && androidNetworkStatsAdapter.isAvailableOnThisDevice(context, ConnectivityManager.TYPE_WIFI));
		// Legacy Wi-Fi counting means neither TrafficStats nor NetworkStats Wi-Fi; only then are
		// USB tethering deltas taken from the app updater and tethered Wi-Fi usage handed back as
		// mobile.
		boolean islegacyWifiCountingMethodUsed = (! countingUsingTrafficStats && ! countingWifiUsingNetworkStats);

		// Deal with USB tethering, in the case old counting methods are used
		long[] usbTetheredRxTxDelta = {0, 0};
		// USB tethering while on Wi-Fi adds its delta to the Wi-Fi counters inside
		// updateWifiTraffic().
		if (islegacyWifiCountingMethodUsed && NetHelper.isConnectedToInternetViaWifi(context)
				&& NetHelper.isTetheringViaUsb(context)
				&& (appUsageUpdater != null)) {
			usbTetheredRxTxDelta = appUsageUpdater.getUsbTetheredDeltaUsage(true);
		}
		
		// Wi-Fi runs first because slots 4 and 5 of its result carry tethered usage that the
		// mobile update may count.
		long[] rxTxStatsWifi = updateWifiTraffic(
				countingWifiUsingNetworkStats, usbTetheredRxTxDelta, islegacyWifiCountingMethodUsed,
				refNowMs, previousTimeUpdatedMs);

		long[] tetheredRxTxDeltaCountedAsMobile = {rxTxStatsWifi[4], rxTxStatsWifi[5]};
		// USB tethering while on mobile adds its delta to the tethered sum handed to the mobile
		// update.
		if (islegacyWifiCountingMethodUsed && NetHelper.isConnectedToInternetViaMobile(context)
				&& NetHelper.isTetheringViaUsb(context)
				&& (appUsageUpdater != null)) {
			long[] rxTxUsbTethering = appUsageUpdater.getUsbTetheredDeltaUsage(true);
			tetheredRxTxDeltaCountedAsMobile[0] += rxTxUsbTethering[0];
			tetheredRxTxDeltaCountedAsMobile[1] += rxTxUsbTethering[1];
		}

		long[] rxTxStatsMobile = updateMobileTraffic(
				countingUsingNetworkStats, tetheredRxTxDeltaCountedAsMobile, refNowMs,
				previousTimeUpdatedMs, isRoaming);

		// One store after both networks, so storage and history reflect the whole round before
		// listeners run.
		storeCounterValues();

		long rxDelta, txDelta, rxDeltaRoaming, txDeltaRoaming;
		if (isRoaming) {
			rxDelta = 0;
			txDelta = 0;
			rxDeltaRoaming = rxTxStatsMobile[0];
			txDeltaRoaming = rxTxStatsMobile[1];
		}
		else {
			rxDelta = rxTxStatsMobile[0];
			txDelta = rxTxStatsMobile[1];
			rxDeltaRoaming = 0;
			txDeltaRoaming = 0;
		}
		long rxPlan = mobileCtrs.rxPlan;
		long txPlan = mobileCtrs.txPlan;
		long rxPlanRoaming = roamingCtrs.rxPlan;
		long txPlanRoaming = roamingCtrs.txPlan;

		long rxDeltaWifi = rxTxStatsWifi[0];
		long txDeltaWifi = rxTxStatsWifi[1];
		long rxPlanWifi = rxTxStatsWifi[2];
		long txPlanWifi = rxTxStatsWifi[3];

		// Slot 4 of the mobile result is the plan start counting date.
		UpdateTrafficInfo updateInfo = new UpdateTrafficInfo(refNowMs, previousTimeUpdatedMs,
				rxDelta, txDelta, rxPlan, txPlan, rxTxStatsMobile[4],
				rxDeltaWifi, txDeltaWifi, rxPlanWifi, txPlanWifi,
				rxDeltaRoaming, txDeltaRoaming, rxPlanRoaming, txPlanRoaming);

		// Each meter gets its counters' current speed; the counters not updated this round keep
		// their previous speed.
		SpeedMeter mobileSpeedMeter = getSpeedMeter(UsageType.LOCAL);
		mobileSpeedMeter.addMeasurement(mobileCtrs.rxSpeed, mobileCtrs.txSpeed, refNowMs);

		SpeedMeter wifiSpeedMeter = getSpeedMeter(UsageType.WIFI);
		wifiSpeedMeter.addMeasurement(wifiCtrs.rxSpeed, wifiCtrs.txSpeed, refNowMs);

		SpeedMeter roamingSpeedMeter = getSpeedMeter(UsageType.ROAMING);
		roamingSpeedMeter.addMeasurement(roamingCtrs.rxSpeed, roamingCtrs.txSpeed, refNowMs);

		// Call listeners
		synchronized (dataUsageListeners) {
			// Listeners are called under the list lock in the order ROAMING, LOCAL, WIFI; an
			// exception from one is logged and the others still run. Collected entries are purged
			// afterwards.
			boolean needsPurging = false;
	    	for (WeakReference<DataUsageListener> wrl : dataUsageListeners) {
	    		DataUsageListener l = wrl.get();
	    		if (l == null)
	    			needsPurging = true;
	    		else {
		        	try {
			    		l.onUsageUpdated(UsageType.ROAMING, rxDeltaRoaming, txDeltaRoaming);
			    		l.onUsageUpdated(UsageType.LOCAL, rxDelta, txDelta);
			    		l.onUsageUpdated(UsageType.WIFI, rxDeltaWifi, txDeltaWifi);
		        	}
		        	catch(Exception ex) {
		        		if (Log.isLoggable(TAG, Log.DEBUG))
			    			Log.d(TAG, "Unable to invoke data usage listener onUsageUpdated() => ignored.");
						LogUtils.error(context, "NetworkMonitor.updateTraffic", ex);
		        	}
	    		}
			}
	    	if (needsPurging)
	    		purgeDataUsageListeners();
    	}

		// Update appUsages, appWifiUsages, appRoamingUsages...
		if (appUsageUpdater != null)
			appUsageUpdater.updateUsages(
					(countingUsingNetworkStats? androidNetworkStatsAdapter : null),
					(isWimaxSupported && countWimaxAsMobile), newNetworkState, oldNetworkState,
					updateInfo, countRoamingAsMobile, true /* populateCaches */);

		// Time spent in this round, for the log line only.
		long elapsedMs = SystemClock.uptimeMillis() - startClockDate;

		if (Log.isLoggable(TAG, Log.INFO))
    		Log.i(TAG, String.format("updateTraffic completed in %d ms", elapsedMs));

		return updateInfo;
	}

	private long[] updateMobileTraffic(
	    boolean useNetStatsMethod, long[] tetheredRxTxDeltaCountedAsMobile, long refNowMs,
	    long previousTimeUpdatedMs, boolean isRoaming) {

		// Picks the counters for this round: roaming deltas go to roamingCtrs, local ones to
		// mobileCtrs, while the Last and NsDay baselines are written to both so they stay equal.
		// Returns rx total, tx total, rx plan, tx plan and plan start date.
		MobileUsageCounters ctrs;
		if (isRoaming)
			ctrs = roamingCtrs;
		else
			ctrs = mobileCtrs;

		long rxBytesDelta = 0, txBytesDelta = 0; // mobile deltas (interface reading, or NetworkStats when known)
		long rxDeltaWimax = 0, txDeltaWimax = 0;
		long rxNsBytes = 0, txNsBytes = 0;
		long rxNsBytesWimax = 0, txNsBytesWimax = 0;
		// "using" means NetworkStats was queried; "counted" means a baseline existed, so the
		// NetworkStats delta replaced the reading delta.
		boolean usingNetStatsMethodOnThisIteration = false;
		boolean countedWithNetStatsOnThisIteration = false;
		long startOfDayMs = 0, endTimeMs = 0;
		long rxBytes, txBytes;
		TrafficCountingLogger.CountingRecord nsLogRecord = null;

		// Old counting method (interface reading)
		// -> Always update rxLast and txLast, also when NetworkStats is used
		TrafficCountingLogger.CountingRecord tradLogRecord = null;
		// The reading always refreshes the baselines, even when NetworkStats does the counting, so
		// a later switch back has a current baseline.
		long[] mobileTrafficNumbers = getCurrentMobileTrafficNumbers().trafficNumbers;
		if (mobileTrafficNumbers  != null) {
			rxBytes = mobileTrafficNumbers[0];
			txBytes = mobileTrafficNumbers[1];

			// Read values could have been reduced
			long rxLastVal = NetHelper.adjustLastCtrValueIfNeeded(rxBytes, ctrs.rxLast);
			long txLastVal = NetHelper.adjustLastCtrValueIfNeeded(txBytes, ctrs.txLast);

			// When a VPN is active and we are not connected via mobile, mobile traffic is ignored
			boolean ignoreMobileTrafficBecauseVpnActive = isVpnActive() && ! NetHelper.isConnectedToInternetViaMobile(context);
			// With the VPN case the deltas stay 0 while the baselines below still advance, so that
			// traffic is dropped rather than counted later.
			if (! ignoreMobileTrafficBecauseVpnActive) {
				// [rx|tx]BytesDelta = variation of RX/TX bytes counters since last check
				rxBytesDelta = rxBytes - rxLastVal;
				txBytesDelta = txBytes - txLastVal;
			}

			// Handle counting log
			if (mobileCountingLogger != null) {
				// The reading record is built now; it is logged at the end only if NetworkStats
				// did not do the counting.
				tradLogRecord = mobileCountingLogger.getRecord(context, rxBytes, txBytes,
						ctrs.rxLast, ctrs.txLast, rxBytesDelta + txBytesDelta);
			}

			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, String.format("Mobile deltas (OLD method): rx=%d tx=%d", rxBytesDelta, txBytesDelta));

			// Right after boot, a small first reading means counting restarts from 0
			long adjustedStartValueForLastCtr = (useMaxBytesBetweenBootAndFirstReading &&
					((rxBytes + txBytes) < MAX_BYTES_BETWEEN_BOOT_AND_FIRST_READING)) ? 0 : -1;

			// After boot, readings summing to 120000 plus 40000 = 160000 stay below 256000, so an
			// unknown baseline becomes 0 and the next delta is measured from 0; a sum of 300000
			// makes the current reading the baseline instead.
			boolean connectedToMobile = NetHelper.isConnectedToInternetViaMobile(context);
			boolean dropIncreaseDetected = false;

			// A reading at or above the baseline becomes the new baseline. A lower reading keeps
			// the old one unless, while on mobile, it exceeds the previous connected reading.
			// Example: baseline 5000, previous 200, now 700: the baseline becomes 200, so a next
			// reading of 900 yields 700. An unknown baseline is set only while on mobile.
			if (ctrs.rxLast != -1) {
				// Just copy current value
				if (rxBytes >= ctrs.rxLast)
					ctrs.rxLast = rxBytes;
				// Check DROP/INCREASE onset
				else if ((rxBytesPrev != -1) && connectedToMobile && rxBytes > rxBytesPrev) {
					dropIncreaseDetected = true;
					ctrs.rxLast = rxBytesPrev;
				}
			}
			else if (connectedToMobile)
				ctrs.rxLast = (adjustedStartValueForLastCtr != -1) ? adjustedStartValueForLastCtr : rxBytes;

			if (ctrs.txLast != -1) {
				// Just copy current value
				if (txBytes >= ctrs.txLast)
					ctrs.txLast = txBytes;
				// Check DROP/INCREASE onset
				else if ((txBytesPrev != -1) && connectedToMobile && txBytes > txBytesPrev) {
					dropIncreaseDetected = true;
					ctrs.txLast = txBytesPrev;
				}
			}
			else if (connectedToMobile)
				ctrs.txLast = (adjustedStartValueForLastCtr != -1) ? adjustedStartValueForLastCtr : txBytes;

			// Both counter objects share the baselines whichever one receives the deltas.
			this.mobileCtrs.rxLast = roamingCtrs.rxLast = ctrs.rxLast;
			this.mobileCtrs.txLast = roamingCtrs.txLast = ctrs.txLast;

			// Save reading values (needed to check for a DROP/INCREASE pattern at the next reading)
			if (connectedToMobile) {
				rxBytesPrev = rxBytes;
				txBytesPrev = txBytes;
			}

			if (dropIncreaseDetected && Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG, "Mobile counters DROP-INCREASE pattern detected - resuming counting from there.");

			// The boot rule ends once both baselines are known.
			if (useMaxBytesBetweenBootAndFirstReading && (ctrs.rxLast != -1) && (ctrs.txLast != -1))
				useMaxBytesBetweenBootAndFirstReading = false;
		}
		else if (mobileCountingLogger != null) {
			// -2 marks in the log a round where no reading was available.
			tradLogRecord = mobileCountingLogger.getRecord(context, -2, -2, ctrs.rxLast, ctrs.txLast, 0);
		}

		// Make changes according to netstats method
		// -> Update rxNsDay and txNsDay
		usingNetStatsMethodOnThisIteration = useNetStatsMethod &&
			androidNetworkStatsAdapter.isAvailableOnThisDevice(context, ConnectivityManager.TYPE_MOBILE);
		// Deltas are growth of today's total since the stored total, e.g. rxNsDay 4000000 and now
		// 4250000 give 250000, replacing the reading delta. With a -1 baseline only the total is
		// recorded. When NetworkStats is not used, the baselines become -1 so a later return
		// cannot subtract a stale total.
		if (usingNetStatsMethodOnThisIteration) {
			startOfDayMs = Util.getStartOfDayDateMs(refNowMs);
			endTimeMs = Math.min(refNowMs, Util.getEndOfDayDateMs(startOfDayMs));
			long[] rxTxMobile = androidNetworkStatsAdapter.getSummaryUsage(ConnectivityManager.TYPE_MOBILE, startOfDayMs, endTimeMs);
			if (rxTxMobile != null) {
				rxNsBytes = rxTxMobile[0];
				txNsBytes = rxTxMobile[1];
				if (ctrs.rxNsDay != -1) {
					rxBytesDelta = rxNsBytes - ctrs.rxNsDay;
					txBytesDelta = txNsBytes - ctrs.txNsDay;
					assert(rxBytesDelta >= 0 && txBytesDelta >= 0);
					countedWithNetStatsOnThisIteration = true;
					if (mobileCountingLogger != null) {
						nsLogRecord = mobileCountingLogger.getRecord(context, rxNsBytes, txNsBytes,
								ctrs.rxNsDay, ctrs.txNsDay, rxBytesDelta + txBytesDelta);
					}
				}

				// The total becomes the baseline on every successful query, including the first
				// one after -1.
				this.mobileCtrs.rxNsDay = roamingCtrs.rxNsDay = rxNsBytes;
				this.mobileCtrs.txNsDay = roamingCtrs.txNsDay = txNsBytes;

				if (Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, String.format("Mobile deltas (NEW method, interval=%d ms)): rx=%d tx=%d [today: %s + %s = %s]",
							refNowMs - previousTimeUpdatedMs, rxBytesDelta, txBytesDelta,
							Util.humanizeBytesShort(rxNsBytes), Util.humanizeBytes(txNsBytes), Util.humanizeBytes(rxNsBytes + txNsBytes)));
			}
			else {
				// On a failed query the reading deltas stand and the previous baseline is kept for
				// the next round.
				if (mobileCountingLogger != null)
					mobileCountingLogger.record(context, "NetworkStats method call failure!");

				if (Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, String.format("Mobile deltas (NEW method, interval=%d ms): NetworkStats error",
							refNowMs - previousTimeUpdatedMs));
			}
		}
		else if (ctrs.rxNsDay != -1)
			this.mobileCtrs.rxNsDay = this.mobileCtrs.txNsDay = this.roamingCtrs.rxNsDay =
					this.roamingCtrs.txNsDay = -1;

		// -> Same for WIMAX
		if (isWimaxSupported && countWimaxAsMobile) {
			// WiMAX reading: delta from its baseline, and the baseline always moves to the
			// reading, without the DROP/INCREASE handling used for mobile.
			long[] rxTxWimax = getCurrentWimaxTrafficNumbers();
			if (rxTxWimax != null) {
				rxBytes = rxTxWimax[0];
				txBytes = rxTxWimax[1];
				long rxLastVal = NetHelper.adjustLastCtrValueIfNeeded(rxBytes, ctrs.rxLastWimax);
				long txLastVal = NetHelper.adjustLastCtrValueIfNeeded(txBytes, ctrs.txLastWimax);
				if ((rxLastVal != ctrs.rxLastWimax) || (txLastVal != ctrs.txLastWimax))
					Log.w(TAG, "updateMobileTraffic: had to adjust rxLastWimax and/or txLastWimax (WIMAX interface restarted?)");
			
				// As for mobile, a VPN not running over WiMAX makes the WiMAX delta 0 while its
				// baseline still advances.
				boolean ignoreCountingAsItIsHandledByVpn = isVpnActive() && ! NetHelper.isConnectedToInternetViaWimax(context);
				if (! ignoreCountingAsItIsHandledByVpn) {
					rxDeltaWimax = rxBytes - rxLastVal;
					txDeltaWimax = txBytes - txLastVal;
				}
				
				this.mobileCtrs.rxLastWimax = roamingCtrs.rxLastWimax = rxBytes;
				this.mobileCtrs.txLastWimax = roamingCtrs.txLastWimax = txBytes;
			}
			
			// Same NetworkStats rule as mobile, using WiMAX day totals and baselines.
			boolean usingNetStatsMethodForWimaxOnThisIteration = useNetStatsMethod &&
				androidNetworkStatsAdapter.isAvailableOnThisDevice(context, ConnectivityManager.TYPE_WIMAX);
			if (usingNetStatsMethodForWimaxOnThisIteration) {
				long[] rxTxNsWimax = androidNetworkStatsAdapter.getSummaryUsage(ConnectivityManager.TYPE_WIMAX,
						startOfDayMs, endTimeMs);
				if (rxTxNsWimax != null) {
					rxNsBytesWimax = rxTxNsWimax[0];
					txNsBytesWimax = rxTxNsWimax[1];
					if (ctrs.rxNsDayWimax != -1) {
						rxDeltaWimax = rxNsBytesWimax - ctrs.rxNsDayWimax;
						txDeltaWimax = txNsBytesWimax - ctrs.txNsDayWimax;
						assert(rxDeltaWimax >= 0 && txDeltaWimax >= 0);
					}
					
					this.mobileCtrs.rxNsDayWimax = roamingCtrs.rxNsDayWimax = rxNsBytesWimax;
					this.mobileCtrs.txNsDayWimax = roamingCtrs.txNsDayWimax = txNsBytesWimax;
				}
			}
			else if (ctrs.rxNsDayWimax != -1)
				this.mobileCtrs.rxNsDayWimax = this.mobileCtrs.txNsDayWimax = this.roamingCtrs.rxNsDayWimax =
						this.roamingCtrs.txNsDayWimax = -1;
		}

		// General:
		// -> Calculate final delta to add to *Plan and *Day
		long rxTotal = 0, txTotal = 0, rxTotalAndroid = 0, txTotalAndroid = 0;

		// Tethered usage is added only where NetworkStats, unlike the interface reading, may miss it
		if (usingNetStatsMethodOnThisIteration) {
			rxTotalAndroid = tetheredRxTxDeltaCountedAsMobile[0];
			txTotalAndroid = tetheredRxTxDeltaCountedAsMobile[1];
		}
		else {
			rxTotalAndroid = txTotalAndroid = 0;
		}

		// Example: NetworkStats delta 100000 with tethered sum 1000000 on mobile gives 100000 <
		// 900000, so the tethered bytes are added; a delta of 950000 is taken as already covering
		// them.
		long totalAndroid = rxTotalAndroid + txTotalAndroid;
		if (countedWithNetStatsOnThisIteration && (rxBytesDelta + txBytesDelta < 0.9 * totalAndroid)
				&& NetHelper.isConnectedToInternetViaMobile(context)) {
			rxTotal = rxBytesDelta + rxTotalAndroid + rxDeltaWimax;
			txTotal = txBytesDelta + txTotalAndroid + txDeltaWimax;
		}
		else {
			rxTotal = rxBytesDelta + rxDeltaWimax;
			txTotal = txBytesDelta + txDeltaWimax;
		}

		// Only raises totals, never lowers them. Example: NetworkStats today 10000000, mobile plus
		// roaming day counters 9500000, rxTotal 200000: deviation 300000, so rxTotal becomes
		// 500000 and the day counters end equal to the NetworkStats total.
		boolean adjustNetStatsDeviation = (countedWithNetStatsOnThisIteration && ADJUST_NETWORKSTATS_DEVIATION &&
				! getNSDoNotAdjustDayCounterFlag(K_NS_DO_NOT_ADJUST_MOBILE_DAY_COUNTER));
		if (adjustNetStatsDeviation) {
			if (rxTotal >= 0) {
				long rxNsAllMobileInterfaces = rxNsBytes + rxNsBytesWimax;
				long rxNsAllMobileCounters = mobileCtrs.rxDay + roamingCtrs.rxDay;
				long rxNsDeviation = rxNsAllMobileInterfaces - (rxNsAllMobileCounters + rxTotal);
				if (rxNsDeviation > 0)
					rxTotal += rxNsDeviation;
			}

			if (txTotal >= 0) {
				long txNsAllMobileInterfaces = txNsBytes + txNsBytesWimax;
				long txNsAllMobileCounters = mobileCtrs.txDay + roamingCtrs.txDay;
				long txNsDeviation = txNsAllMobileInterfaces - (txNsAllMobileCounters + txTotal);
				if (txNsDeviation > 0)
					txTotal += txNsDeviation;
			}
		}

		// ... and finally update counters
		if (rxTotal > 0) {
			// Only positive totals are added; a negative total leaves every period counter
			// unchanged.
			ctrs.rxPlan += rxTotal;
			ctrs.rxDay += rxTotal;
			ctrs.rxWeek += rxTotal;
			ctrs.rxMonth += rxTotal;
			ctrs.rxSpeedUsage += rxTotal;
		}
		if (txTotal > 0) {
			ctrs.txPlan += txTotal;
			ctrs.txDay += txTotal;
			ctrs.txWeek += txTotal;
			ctrs.txMonth += txTotal;
			ctrs.txSpeedUsage += txTotal;
		}

		// Make speed calculation
		if ((mobileTrafficNumbers == null) && ! usingNetStatsMethodOnThisIteration)
			ctrs.resetSpeedCounters(refNowMs);
		else {
			// Without any reading and without NetworkStats the speed window restarts. Otherwise
			// usage accumulates until at least 500 ms have elapsed: 50000 bytes over 2000 ms give
			// 25000 bytes/s, then the window restarts at now.
			long elapsedSpeedMs = refNowMs - ctrs.speedStartCountingDateMs;

			// Calculate new speed only if sampling time is high enough
			if (elapsedSpeedMs >= SPEED_CALC_MIN_SAMPLING_TIME_MS) {
				ctrs.rxSpeed = ctrs.rxSpeedUsage * 1000 / elapsedSpeedMs; // bytes/s
				ctrs.txSpeed = ctrs.txSpeedUsage * 1000 / elapsedSpeedMs; // bytes/s
				ctrs.speedStartCountingDateMs = refNowMs;
				ctrs.rxSpeedUsage = ctrs.txSpeedUsage = 0;
			}
		}

		// Stored by storeCounterValues() and read back as the previous update time of the next
		// round.
		this.mobileCtrs.lastTimeUpdatedMs = roamingCtrs.lastTimeUpdatedMs = refNowMs;

		// LOG
		if (mobileCountingLogger != null) {
			// Exactly one record is logged: the NetworkStats one when it did the counting,
			// otherwise the reading one.
			TrafficCountingLogger.CountingRecord countingLogRecord = countedWithNetStatsOnThisIteration ? nsLogRecord : tradLogRecord;
			if (countingLogRecord != null)
				mobileCountingLogger.record(context, countingLogRecord);
		}

		// Slots 2 and 3 are the plan totals of the counters chosen for this round, not always the
		// local ones.
		return new long[] {
				rxTotal, 		// rxDelta
				txTotal, 		// txDelta
				ctrs.rxPlan, 		// rxPlan
				ctrs.txPlan,		// txPlan
				planStartCountingDateMs		// startCountingDateMs
		};
	}

	private boolean isVpnActive() {
		// Broadcast state wins; only UNKNOWN falls back to probing for an active VPN interface, on
		// every call.
		boolean isActive = false;

		switch(trackedVpnState) {
		case ON:
			isActive = true;
			break;
		case OFF:
			isActive = false;
			break;
		case UNKNOWN:
			String activeVpnInterfaceName = NetHelper.getActiveVpnInterfaceName(context);
			if (activeVpnInterfaceName != null) {
				if (Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, String.format("VPN is active (%s)", activeVpnInterfaceName));
				isActive = true;
			}
			break;
		}

		return isActive;
	}

	// Updates wifiCtrs with the traffic since last call.
	// Returns rxDelta, txDelta, rxPlan, txPlan, rx/tx Wifi tethered usage to count as mobile
	private long[] updateWifiTraffic(boolean realRxTxDeltaAvailableFromNetd, long[] usbTetheredRxTxDelta,
			boolean countTetheredWifiUsageAsMobile,	long refNowMs, long previousTimeUpdatedMs) {

		long rxDelta = 0, txDelta = 0; // deltas to add to wifiCtrs.TxPlan and Rx; init at 0 to cover normal case where interface is down
		long rxWifiTetheredUsage = 0, txWifiTetheredUsage = 0;
		long rxBytes = 0, txBytes = 0;
		boolean usingNetStatsMethodOnThisIteration = false;
		TrafficCountingLogger.CountingRecord nsLogRecord = null;

		// Old counting method (interface reading)
		TrafficCountingLogger.CountingRecord tradLogRecord = null;
		// The interface reading comes first and, when it succeeds, refreshes the baselines at the
		// end; NetworkStats, when available, then replaces the deltas. Tethering and USB
		// adjustments apply only on the non-NetworkStats path.
		long[] wifiTrafficNumbers = getCurrentWifiTrafficNumbers();
		if (wifiTrafficNumbers == null) {
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "updateWifiTraffic: Unable to read from interface (absent?) => assume previous traffic unchanged.");

			// Nothing can be counted: the speed window restarts, the NetworkStats baselines are
			// invalidated and zero deltas are returned with the current plan totals. With
			// NetworkStats available the method goes on with zero reading deltas.
			if (! realRxTxDeltaAvailableFromNetd) {
				wifiCtrs.resetSpeedCounters(refNowMs);
				wifiCtrs.rxNsDay = wifiCtrs.txNsDay = -1;
				return new long[] { 0, 0, wifiCtrs.rxPlan, wifiCtrs.txPlan, 0 /* rxWifiTetheredUsage */, 0 /* txWifiTetheredUsage */ };
			}
		}
		else {
			rxBytes = wifiTrafficNumbers[0];
			txBytes = wifiTrafficNumbers[1];

			// Read values could have been reduced
			long rxLastVal = NetHelper.adjustLastCtrValueIfNeeded(rxBytes, wifiCtrs.rxLast);
			long txLastVal = NetHelper.adjustLastCtrValueIfNeeded(txBytes, wifiCtrs.txLast);
			if ((rxLastVal != wifiCtrs.rxLast) || (txLastVal != wifiCtrs.txLast))
				Log.w(TAG, "updateWifiTraffic: had to adjust rxLastWifi and/or txLastWifi (Wifi interface restarted?)");

			// [rxDelta|txDelta] = variation of Rx/Tx bytes counters since last check (= uploaded/downloaded bytes since then)
			rxDelta = rxBytes - rxLastVal;
			txDelta = txBytes - txLastVal;
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, String.format("Wifi deltas (OLD method): rx=%d tx=%d", rxDelta, txDelta));
		}

		// Make changes according to netstats method
		if (realRxTxDeltaAvailableFromNetd) {
			long startOfDayMs = Util.getStartOfDayDateMs(refNowMs);
			long endTimeMs = Math.min(refNowMs, Util.getEndOfDayDateMs(refNowMs));
			long[] rxTxWifi = androidNetworkStatsAdapter.getSummaryUsage(
					ConnectivityManager.TYPE_WIFI, null /* subscriberId*/, startOfDayMs, endTimeMs);
			if (rxTxWifi != null) {
				long txNsBytes = rxTxWifi[1];
				long rxNsBytes = rxTxWifi[0];

				// With a -1 baseline only the total is recorded and the reading deltas stand for
				// this round.
				if (wifiCtrs.rxNsDay != -1) {
					rxDelta = rxNsBytes - wifiCtrs.rxNsDay;
					txDelta = txNsBytes - wifiCtrs.txNsDay;
					assert(rxDelta >= 0 && txDelta >= 0);
					usingNetStatsMethodOnThisIteration = true;
					if (wifiCountingLogger != null) {
						nsLogRecord = wifiCountingLogger.getRecord(context, rxNsBytes, txNsBytes,
								wifiCtrs.rxNsDay, wifiCtrs.txNsDay, rxDelta + txDelta);
					}

					boolean adjustNetStatsDeviation = (usingNetStatsMethodOnThisIteration && ADJUST_NETWORKSTATS_DEVIATION
							&& ! getNSDoNotAdjustDayCounterFlag(K_NS_DO_NOT_ADJUST_WIFI_DAY_COUNTER));
					if (adjustNetStatsDeviation) {
						if (rxDelta >= 0) {
							// Example: NetworkStats today 2000000, Wi-Fi day counter 1700000,
							// delta 100000: deviation 200000, so the delta becomes 300000.
							long rxNsDeviation = rxNsBytes - (wifiCtrs.rxDay + rxDelta);
							if (rxNsDeviation > 0)
								rxDelta += rxNsDeviation;
						}
						if (txDelta >= 0) {
							long txNsDeviation = txNsBytes - (wifiCtrs.txDay + txDelta);
							if (txNsDeviation > 0)
								txDelta += txNsDeviation;
						}
					}
				}
				wifiCtrs.rxNsDay = rxNsBytes;
				wifiCtrs.txNsDay = txNsBytes;

				if (Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, String.format(
							"Wifi deltas (NEW method, interval=%d ms)): rx=%d tx=%d [today: %s + %s = %s]",
							(refNowMs - previousTimeUpdatedMs), rxDelta, txDelta,
							Util.humanizeBytes(rxNsBytes), Util.humanizeBytes(txNsBytes), Util.humanizeBytes(rxNsBytes + txNsBytes)));
			}
			else {
				// On failure the reading deltas stand and the previous baseline is kept.
				if (wifiCountingLogger != null)
					wifiCountingLogger.record(context, "NetworkStats method call failure!");

				if (Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, String.format("Wifi deltas (NEW method, interval=%d ms): NetworkStats error",
							(refNowMs - previousTimeUpdatedMs)));
			}
		}
		else {
			// Not using NetworkStats: the baselines are invalidated so a later return cannot
			// subtract a stale total.
			if (wifiCtrs.rxNsDay != -1)
				wifiCtrs.rxNsDay = wifiCtrs.txNsDay = -1;

			// In case the interface is used for tethering, Wifi usage is not counted as Wifi
			// (it is returned as tethered usage if it must be counted as mobile)
			boolean isTetheringViaWifi = false;
			String wifiTetheringInterfaceName = NetHelper.getWifiTetheringInterfaceName(context);
			if (wifiTetheringInterfaceName != null)
				isTetheringViaWifi = true;
			if (isTetheringViaWifi) {
				String wifiInterface = NetHelper.getWifiNetworkInterfaceName(context);
				if (wifiTetheringInterfaceName.equals(wifiInterface) && countTetheredWifiUsageAsMobile) {
					rxWifiTetheredUsage = rxDelta > 0 ? txDelta : 0;
					txWifiTetheredUsage = txDelta > 0 ? rxDelta : 0;
				}
				else if (Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "updateWifiTraffic: Wifi tethering on specific interface or don't count wifi as mobile => ignore Wifi usage");
				txDelta = rxDelta = 0;
			}

			// Deal with tethering interfaces
			rxDelta += usbTetheredRxTxDelta[0];
			txDelta += usbTetheredRxTxDelta[1];

			// Handle counting log
			if (wifiCountingLogger != null) {
				// The reading record includes the USB tethering delta just added.
				tradLogRecord = wifiCountingLogger.getRecord(context, rxBytes, txBytes,
						wifiCtrs.rxLast, wifiCtrs.txLast, rxDelta + txDelta);
			}
		}

		// ... and finally update counters
		if (rxDelta > 0) {
			// Only positive deltas are added, as for mobile.
			wifiCtrs.rxPlan += rxDelta;
			wifiCtrs.rxDay += rxDelta;
			wifiCtrs.rxWeek += rxDelta;
			wifiCtrs.rxMonth += rxDelta;
			wifiCtrs.rxSpeedUsage += rxDelta;
		}
		if (txDelta > 0) {
			wifiCtrs.txPlan += txDelta;
			wifiCtrs.txDay += txDelta;
			wifiCtrs.txWeek += txDelta;
			wifiCtrs.txMonth += txDelta;
			wifiCtrs.txSpeedUsage += txDelta;
		}

		// The baselines move only on a successful reading; an unreadable interface keeps the old
		// baselines for the next reading.
		if (wifiTrafficNumbers != null) {
			this.wifiCtrs.rxLast = rxBytes;
			this.wifiCtrs.txLast = txBytes;
		}

		// Calc speed usage
		long elapsedSpeedMs = refNowMs - wifiCtrs.speedStartCountingDateMs;

		// Calculate new speed value only if sampling time is high enough
		if (elapsedSpeedMs >= SPEED_CALC_MIN_SAMPLING_TIME_MS) {
			// Same 500 ms rule as mobile; here only the unreadable early return restarts the
			// window.
			wifiCtrs.rxSpeed = wifiCtrs.rxSpeedUsage * 1000 / elapsedSpeedMs; // bytes/s
			wifiCtrs.txSpeed = wifiCtrs.txSpeedUsage * 1000 / elapsedSpeedMs; // bytes/s
			wifiCtrs.speedStartCountingDateMs = refNowMs;
			wifiCtrs.rxSpeedUsage = wifiCtrs.txSpeedUsage = 0;
		}

		wifiCtrs.lastTimeUpdatedMs = refNowMs;

		// LOG
		if (wifiCountingLogger != null) {
			TrafficCountingLogger.CountingRecord countingLogRecord = usingNetStatsMethodOnThisIteration ? nsLogRecord : tradLogRecord;
			if (countingLogRecord != null)
				wifiCountingLogger.record(context, countingLogRecord);
		}

		return new long[] {rxDelta, txDelta, wifiCtrs.rxPlan, wifiCtrs.txPlan, rxWifiTetheredUsage, txWifiTetheredUsage };
	}

	/**
	 * Null when mobile counting logging is disabled.
	 */
	public String getMobileCountingLogContent(int maxLines) {
		return (mobileCountingLogger == null)? null : mobileCountingLogger.getLogContent(maxLines);
	}

	//-------------------------------------------------------------------------
	// Methods for the mobile network
	//-------------------------------------------------------------------------
	
	private static class MobileTrafficNumbersResult {
		/**
		 * rxTxLastInitialized is true when this call already rebased the mobile baselines after a
		 * method switch, so initMobileRxLastTxLast() does not do it a second time.
		 */
		long[] trafficNumbers;
		boolean rxTxLastInitialized;
		MobileTrafficNumbersResult(long[] trafficNumbers, boolean rxTxLastInitialized) {
			this.trafficNumbers = trafficNumbers;
			this.rxTxLastInitialized = rxTxLastInitialized;
		}
	}

	public synchronized MobileTrafficNumbersResult getCurrentMobileTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "Getting traffic info for mobile interface");

		// The two methods count from different origins, so a switch between them rebases the
		// baselines below instead of comparing numbers of different kinds.
		boolean useTrafficStats = useTrafficStatsFunctions(context);
		long[] trafficNumbers = doGetCurrentMobileTrafficNumbers(useTrafficStats);

		// Counting method changed
		// -> reinit "last" values with new method-related numbers if connected via mobile,
		// using -1 if not: updateTraffic() will get values when we have some
		boolean rxTxLastInitialized = false;
		if ((currentUseTrafficStats != null) && (useTrafficStats != currentUseTrafficStats)) {
			initMobileRxLastTxLast(NetHelper.isConnectedToInternetViaMobile(context) ? trafficNumbers : null);
			rxTxLastInitialized = true;
		}

		currentUseTrafficStats = useTrafficStats;
		return new MobileTrafficNumbersResult(trafficNumbers, rxTxLastInitialized);
	}

	private long[] doGetCurrentMobileTrafficNumbers(boolean useTrafficStatsForOSAfter22) {
		long[] trafficNumbers;
		long rxBytes, txBytes;

		// Every path returns null on failure and passes through adjustTrafficNumbers(), so a zero
		// or negative pair also becomes null.
		if (useTrafficStatsForOSAfter22) {
			// If value UNSUPPORTED is returned, don't use TrafficStats methods.
			try {
				rxBytes = ((Long)getMobileRxBytes.invoke(null)).longValue();
				assert(getMobileTxBytes != null);
				txBytes = ((Long)getMobileTxBytes.invoke(null)).longValue();
			}
			catch(Exception ex) {
				Log.e(TAG, String.format("Can't invoke TrafficStats methods: %s", ex));
				// An exception from invoking the reflected methods means no reading for this
				// round.
				return null;
			}
			if ((rxBytes == UNSUPPORTED || txBytes == UNSUPPORTED)) {
				Log.e(TAG, "TrafficStats methods return UNSUPPORTED");
				return null;
			}
		}
		else {
			String interfaceName = NetHelper.getMobileNetworkInterfaceName(context);
			if (interfaceName == null) {
				return null; // can't get information without interface
			}
			trafficNumbers = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(interfaceName);
			if (trafficNumbers == null)
				return null;

			rxBytes = trafficNumbers[0];
			txBytes = trafficNumbers[1];
		}

		return adjustTrafficNumbers(rxBytes, txBytes);
	}

	private long[] adjustTrafficNumbers(long rxBytes, long txBytes) {
		// Readings of (0,0) or negative values are treated as unknown (null)
		return ((rxBytes == 0 && txBytes == 0) || rxBytes < 0 || txBytes < 0) ? null : new long[] {rxBytes, txBytes};
	}

	private long[] adjustTrafficNumbers(long[] trafficData) {
		return (trafficData != null) ? adjustTrafficNumbers(trafficData[0], trafficData[1]) : null;
	}

	/** Check again, device pre-froyo capacity */
	public void reCheckMobileCountingMethod() {
		// Reruns the TrafficStats probe and forgets the mobile interface name so the next lookup
		// finds it again.
		checkTrafficStatsMethodsAvailability();
		NetHelper.forgetMobileNetworkInterfaceName();
	}

	//-------------------------------------------------------------------------
	// Methods for the wifi network
	//-------------------------------------------------------------------------

	// Returns 0 = rx bytes, 1=tx bytes, or null if read fails
	public synchronized long[] getCurrentWifiTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "Getting traffic numbers for Wifi interface");

		// Wi-Fi is read from the interface pseudo-files only; null when no interface name is known
		// or the read fails.
		String interfaceName = NetHelper.getWifiNetworkInterfaceName(context);

		return (interfaceName == null)? null :
			adjustTrafficNumbers(
					NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(interfaceName));
	}

	//-------------------------------------------------------------------------
	//  Methods for the WIMAX network
	//-------------------------------------------------------------------------

	// Returns 0 = rx bytes, 1=tx bytes, or null if read fails
	public synchronized long[] getCurrentWimaxTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG))
    		Log.d(TAG, "Getting traffic numbers for WIMAX interface");

		// Same rule for WiMAX.
		String interfaceName = NetHelper.getWimaxNetworkInterfaceName(context);

		return (interfaceName == null)? null :
			adjustTrafficNumbers(
					NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(interfaceName));
	}

	//-------------------------------------------------------------------------
	//  Other methods
	//-------------------------------------------------------------------------

	/** Get the mobile network state, whether we are roaming or not. */
	public MobileConnectionState getMobileNetworkState() {
		// An exception from getActiveNetworkInfo() is logged and treated as no active network.
		// Without one, only the emulator may report CONNECTED_ROAMING, taken from the roaming
		// state.
		NetworkInfo activeNetworkInfo = null;

		boolean emulator = (Constants.hostDevice instanceof AndroidEmulator);
		try {
			activeNetworkInfo = cxMgr.getActiveNetworkInfo();
		}
		catch(Exception ex) {
			if (Log.isLoggable(TAG, Log.ERROR))
			    Log.e(TAG, String.format("ConnectivityManager.getActiveNetworkInfo() error: %s", ex));
			LogUtils.error(context, "NetworkMonitor.getMobileNetworkState", ex);
		}

		MobileConnectionState connState = MobileConnectionState.NOT_CONNECTED;

		if (activeNetworkInfo == null) {
			// On the emulator, no active network: rely on the roaming state
			if (emulator && NetHelper.isRoaming(context))
				connState = MobileConnectionState.CONNECTED_ROAMING;
		}
		else if (activeNetworkInfo.isConnected()) {
			int netType = activeNetworkInfo.getType();
			// WiMAX counts as mobile only per the user setting. Roaming here comes from
			// NetworkInfo.isRoaming(), while updateTraffic() uses NetHelper.isRoaming().
			if (NetHelper.isNetworkTypeMobile(netType) ||
				((netType == ConnectivityManager.TYPE_WIMAX) && countWimaxAsMobile)) {
				connState = activeNetworkInfo.isRoaming() ?
						MobileConnectionState.CONNECTED_ROAMING : MobileConnectionState.CONNECTED_LOCAL;
			}
		}

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("getMobileNetworkState -> %s (active network=%s)",
					connState, (activeNetworkInfo != null) ? activeNetworkInfo.getTypeName() : "null"));

		return connState;
	}

	public boolean isConnectedToMobileNetwork() {
		return isConnectedToMobileNetwork(getMobileNetworkState());
	}

	/**
	 * Both roaming and local connections count as mobile.
	 */
	public static boolean isConnectedToMobileNetwork(MobileConnectionState mobileConnectionState) {
		return ((mobileConnectionState == MobileConnectionState.CONNECTED_ROAMING) ||
		        (mobileConnectionState == MobileConnectionState.CONNECTED_LOCAL));
	}

	public boolean isRoamingOnMobileNetwork() {
		return isRoamingOnMobileNetwork(getMobileNetworkState());
	}

	public static boolean isRoamingOnMobileNetwork(MobileConnectionState mobileConnectionState) {
		return (mobileConnectionState == MobileConnectionState.CONNECTED_ROAMING);
	}

	// Returns the time (ms) of last traffic snapshot (updateTraffic() call)
	public long getLastTimeUpdatedMs() {
		// Loading sets the same stored value for all three counter objects; -1 when nothing was
		// stored.
		return mobileCtrs.lastTimeUpdatedMs;
	}

	/**
	 * Flags kept with TechParamsHelper, false by default; set by the manual day setters and
	 * cleared together by resetAllNSDoNotAdjustDayCounterFlags().
	 */
	public static final String K_NS_DO_NOT_ADJUST_MOBILE_DAY_COUNTER = "nsDoNotAdjustMobileDayCounter";
	public static final String K_NS_DO_NOT_ADJUST_WIFI_DAY_COUNTER = "nsDoNotAdjustWifiDayCounter";

	private void setNSDoNotAdjustDayCounterFlag(String param, boolean on) {
		TechParamsHelper.storeBooleanParam(context, param, on);
	}

	public boolean getNSDoNotAdjustDayCounterFlag(String param) {
		return TechParamsHelper.getBooleanParam(context, param, false);
	}
	
	public void resetAllNSDoNotAdjustDayCounterFlags() {
		TechParamsHelper.storeBooleanParam(context, K_NS_DO_NOT_ADJUST_MOBILE_DAY_COUNTER, false);
		TechParamsHelper.storeBooleanParam(context, K_NS_DO_NOT_ADJUST_WIFI_DAY_COUNTER, false);
	}

	/**
	 * Below this sampling time speed is not recomputed and usage keeps accumulating.
	 */
	public static final long SPEED_CALC_MIN_SAMPLING_TIME_MS = 500L;

	//-------------------------------------------------------------------------
	// Storage constants
	//-------------------------------------------------------------------------

	public static final String SHP_TRAFFIC_COUNTERS = "TRAFFIC_COUNTERS";
	/**
	 * Keys of the older quota-only layout; finding rxTotal triggers the migration in
	 * loadCounterValues(), which then removes both.
	 */
	private static final String K_RX_QUOTA_OLD = "rxTotal";
	private static final String K_TX_QUOTA_OLD = "txTotal";
	/**
	 * Key strings are stored data: changing one makes existing values unreadable, which is why the
	 * plan counters keep the quota key names.
	 */
	private static final String K_RX_PLAN = "rxQuota";
	private static final String K_TX_PLAN = "txQuota";
	private static final String K_PLAN_START_COUNTING_DATE_MS = "startCountingDateMs";
	private static final String K_LAST_TIME_UPDATED_MS = "lastTimeUpdatedMs";
	private static final String K_RX_LAST = "rxLast";
	private static final String K_TX_LAST = "txLast";
	private static final String K_RX_NS_DAY = "rxNsDay";
	private static final String K_TX_NS_DAY = "txNsDay";
	private static final String K_RX_LAST_WIMAX = "rxLastWimax";
	private static final String K_TX_LAST_WIMAX = "txLastWimax";
	private static final String K_RX_NS_DAY_WIMAX = "rxNsDayWimax";
	private static final String K_TX_NS_DAY_WIMAX = "txNsDayWimax";
	private static final String K_RX_DAY = "rxDay";
	private static final String K_TX_DAY = "txDay";
	private static final String K_RX_WEEK = "rxWeek";
	private static final String K_TX_WEEK = "txWeek";
	private static final String K_RX_MONTH = "rxMonth";
	private static final String K_TX_MONTH = "txMonth";
	private static final String K_RX_PLAN_ROAMING = "rxPlanRoaming";
	private static final String K_TX_PLAN_ROAMING = "txPlanRoaming";
	private static final String K_RX_DAY_ROAMING = "rxDayRoaming";
	private static final String K_TX_DAY_ROAMING = "txDayRoaming";
	private static final String K_RX_WEEK_ROAMING = "rxWeekRoaming";
	private static final String K_TX_WEEK_ROAMING = "txWeekRoaming";
	private static final String K_RX_MONTH_ROAMING = "rxMonthRoaming";
	private static final String K_TX_MONTH_ROAMING = "txMonthRoaming";
	// rxLast,txLast,rxNsDay,txNsDay and XxWimax roaming equivalent are not needed,
	// they can only be initialized with same values as mobile
	private static final String K_RX_PLAN_WIFI = "rxPlanWifi";
	private static final String K_TX_PLAN_WIFI = "txPlanWifi";
	private static final String K_RX_DAY_WIFI = "rxDayWifi";
	private static final String K_TX_DAY_WIFI = "txDayWifi";
	private static final String K_RX_WEEK_WIFI = "rxWeekWifi";
	private static final String K_TX_WEEK_WIFI = "txWeekWifi";
	private static final String K_RX_MONTH_WIFI = "rxMonthWifi";
	private static final String K_TX_MONTH_WIFI = "txMonthWifi";
	private static final String K_RX_LAST_WIFI = "rxLastWifi";
	private static final String K_TX_LAST_WIFI = "txLastWifi";
	private static final String K_RX_NS_DAY_WIFI = "rxNsDayWifi";
	private static final String K_TX_NS_DAY_WIFI = "txNsDayWifi";

	//-------------------------------------------------------------------------
	// Storage methods
	//-------------------------------------------------------------------------

	private void loadCounterValues() {
		assert(mobileCtrs != null);
		assert(roamingCtrs != null);
		assert(wifiCtrs != null);
		SharedPreferences prefs = storage;
		// The -1 default tells a missing key from a stored zero.
		long rxQuota = prefs.getLong(K_RX_PLAN, -1);
		long rxQuotaOld = prefs.getLong(K_RX_QUOTA_OLD, -1);
		// Neither the current nor the old plan key exists, so this is a fresh install.
		boolean justInstalled = ((rxQuotaOld == -1) && (rxQuota == -1));

		if (justInstalled) {
			// Fresh install: baselines come from current readings, then every counter is zeroed
			// and stored.
			initMobileRxLastTxLast();
			initWimaxRxLastTxLast();
			initWifiRxLastTxLast();
			resetAllCounters(); 
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "First time after install => init all counter values");
		}
		else {
			if (rxQuotaOld != -1) {
				// set before the store below, which resetMonthCounters repeats
				mobileCtrs.rxPlan = rxQuota = rxQuotaOld;
				mobileCtrs.txPlan = prefs.getLong(K_TX_QUOTA_OLD, 0); // txQuotaOld

				// Quota-based watchdog upgrades to plan+quota-based watchdog
				Editor e = prefs.edit();
				e.putLong(K_RX_PLAN, mobileCtrs.rxPlan);
				e.putLong(K_TX_PLAN, mobileCtrs.txPlan);
				e.remove(K_RX_QUOTA_OLD);
				e.remove(K_TX_QUOTA_OLD);
				e.commit();
				// Force rx/tx day/week/month values to 0
				resetDayCounters(false);
				resetWeekCounters(false);
				resetMonthCounters(true);
			}
			else
				mobileCtrs.txPlan = prefs.getLong(K_TX_PLAN, 0);
			// Both paths end with rxPlan taken from rxQuota: the migrated old value, or the stored
			// plan value.
			mobileCtrs.rxPlan = rxQuota;

			mobileCtrs.rxDay = prefs.getLong(K_RX_DAY, 0);
			mobileCtrs.txDay = prefs.getLong(K_TX_DAY, 0);
			mobileCtrs.rxWeek = prefs.getLong(K_RX_WEEK, 0);
			mobileCtrs.txWeek = prefs.getLong(K_TX_WEEK, 0);
			mobileCtrs.rxMonth = prefs.getLong(K_RX_MONTH, 0);
			mobileCtrs.txMonth = prefs.getLong(K_TX_MONTH, 0);

			mobileCtrs.rxLast = prefs.getLong(K_RX_LAST, -1);
			mobileCtrs.txLast = prefs.getLong(K_TX_LAST, -1);

			// A missing or unknown mobile baseline is rebased on the current reading, if connected
			// via mobile.
			if ((mobileCtrs.rxLast == -1) || (mobileCtrs.txLast == -1))
				initMobileRxLastTxLast();
			mobileCtrs.rxLastWimax = prefs.getLong(K_RX_LAST_WIMAX, -1);
			mobileCtrs.txLastWimax = prefs.getLong(K_TX_LAST_WIMAX, -1);
			if ((mobileCtrs.rxLastWimax == -1) || (mobileCtrs.txLastWimax == -1))
				initWimaxRxLastTxLast();
			// NsDay baselines start at -1 and are restored only if the last update was today;
			// after an update yesterday at 23:58 they stay -1, and the first update today only
			// records a baseline.
			initAllXxLastNsDayToUndetermined();
			this.wifiCtrs.lastTimeUpdatedMs = roamingCtrs.lastTimeUpdatedMs = mobileCtrs.lastTimeUpdatedMs 
					= prefs.getLong(K_LAST_TIME_UPDATED_MS, -1);
			boolean validPersistedXxNsDayValues = Util.sameDay(System.currentTimeMillis(),
					mobileCtrs.lastTimeUpdatedMs);
			if (validPersistedXxNsDayValues) {
				mobileCtrs.rxNsDay = prefs.getLong(K_RX_NS_DAY, -1);
				mobileCtrs.txNsDay = prefs.getLong(K_TX_NS_DAY, -1);
				mobileCtrs.rxNsDayWimax = prefs.getLong(K_RX_NS_DAY_WIMAX, -1);
				mobileCtrs.txNsDayWimax = prefs.getLong(K_TX_NS_DAY_WIMAX, -1);
			}
			// -1 when no plan counting date was ever stored.
			planStartCountingDateMs = prefs.getLong(K_PLAN_START_COUNTING_DATE_MS, -1);

			roamingCtrs.rxPlan = prefs.getLong(K_RX_PLAN_ROAMING, 0);
			roamingCtrs.txPlan = prefs.getLong(K_TX_PLAN_ROAMING, 0);
			roamingCtrs.rxDay = prefs.getLong(K_RX_DAY_ROAMING, 0);
			roamingCtrs.txDay = prefs.getLong(K_TX_DAY_ROAMING, 0);
			roamingCtrs.rxWeek = prefs.getLong(K_RX_WEEK_ROAMING, 0);
			roamingCtrs.txWeek = prefs.getLong(K_TX_WEEK_ROAMING, 0);
			roamingCtrs.rxMonth = prefs.getLong(K_RX_MONTH_ROAMING, 0);
			roamingCtrs.txMonth = prefs.getLong(K_TX_MONTH_ROAMING, 0);
			// Roaming mobile rx/tx Last, NsDay and WimaxEquivalent work the same as mobile ones
			roamingCtrs.rxLast = mobileCtrs.rxLast;
			roamingCtrs.txLast = mobileCtrs.txLast;
			roamingCtrs.rxNsDay = mobileCtrs.rxNsDay;
			roamingCtrs.txNsDay = mobileCtrs.txNsDay;
			roamingCtrs.rxLastWimax = mobileCtrs.rxLastWimax;
			roamingCtrs.txLastWimax = mobileCtrs.txLastWimax;
			roamingCtrs.rxNsDayWimax = mobileCtrs.rxNsDayWimax;
			roamingCtrs.txNsDayWimax = mobileCtrs.txNsDayWimax;

			// Wifi data:
			if ((wifiCtrs.rxLast = prefs.getLong(K_RX_LAST_WIFI, -1)) == -1) {
				// If NO wifi counter values exist => first time init
				wifiCtrs = new UsageCounters();
				// A missing Wi-Fi baseline means Wi-Fi counters were never stored, so fresh
				// counters get a baseline from the current reading.
				initWifiRxLastTxLast();
				if (Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, "Wifi counters not found on storage => first time init");
			}
			else {
				wifiCtrs.txLast = prefs.getLong(K_TX_LAST_WIFI, -1);
				assert(wifiCtrs.txLast != -1); // should be valued, as xLastWifi are synchronized

				wifiCtrs.rxPlan = prefs.getLong(K_RX_PLAN_WIFI, 0);
				wifiCtrs.txPlan = prefs.getLong(K_TX_PLAN_WIFI, 0);
				wifiCtrs.rxDay = prefs.getLong(K_RX_DAY_WIFI, 0);
				wifiCtrs.txDay = prefs.getLong(K_TX_DAY_WIFI, 0);
				wifiCtrs.rxWeek = prefs.getLong(K_RX_WEEK_WIFI, 0);
				wifiCtrs.txWeek = prefs.getLong(K_TX_WEEK_WIFI, 0);
				wifiCtrs.rxMonth = prefs.getLong(K_RX_MONTH_WIFI, 0);
				wifiCtrs.txMonth = prefs.getLong(K_TX_MONTH_WIFI, 0);
					
				// Same same-day rule for the Wi-Fi NetworkStats baselines.
				if (validPersistedXxNsDayValues) {
					wifiCtrs.rxNsDay = prefs.getLong(K_RX_NS_DAY_WIFI, -1);
					wifiCtrs.txNsDay = prefs.getLong(K_TX_NS_DAY_WIFI, -1);
				}
				
				if (Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, "Loaded counter values from storage");
			}
		}
		
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, String.format(
				"Mobile: rxPlan=%d txPlan=%d rxLast=%d txLast=%d rxLastWimax=%d txLastWimax=%d",
				rxQuota, mobileCtrs.txPlan, mobileCtrs.rxLast, mobileCtrs.txLast,
				mobileCtrs.rxLastWimax, mobileCtrs.txLastWimax));
			Log.v(TAG, String.format(
				"Wifi:   rxPlan=%d txPlan=%d rxLast=%d txLast=%d",
				wifiCtrs.rxPlan, wifiCtrs.txPlan, wifiCtrs.rxLast, wifiCtrs.txLast));
		}
	}

	public void storeCounterValues() {
		// Writes every counter and baseline in one commit, then pushes the day, week and month
		// totals, and the plan totals once setup is completed, to the history stores.
		Editor prefs = storage.edit();

		prefs.putLong(K_RX_PLAN, mobileCtrs.rxPlan);
		prefs.putLong(K_TX_PLAN, mobileCtrs.txPlan);
		prefs.putLong(K_RX_DAY, mobileCtrs.rxDay);
		prefs.putLong(K_TX_DAY, mobileCtrs.txDay);
		prefs.putLong(K_RX_WEEK, mobileCtrs.rxWeek);
		prefs.putLong(K_TX_WEEK, mobileCtrs.txWeek);
		prefs.putLong(K_RX_MONTH, mobileCtrs.rxMonth);
		prefs.putLong(K_TX_MONTH, mobileCtrs.txMonth);
		prefs.putLong(K_RX_LAST, mobileCtrs.rxLast);
		prefs.putLong(K_TX_LAST, mobileCtrs.txLast);
		prefs.putLong(K_RX_NS_DAY, mobileCtrs.rxNsDay);
		prefs.putLong(K_TX_NS_DAY, mobileCtrs.txNsDay);
		prefs.putLong(K_RX_LAST_WIMAX, mobileCtrs.rxLastWimax);
		prefs.putLong(K_TX_LAST_WIMAX, mobileCtrs.txLastWimax);
		prefs.putLong(K_RX_NS_DAY_WIMAX, mobileCtrs.rxNsDayWimax);
		prefs.putLong(K_TX_NS_DAY_WIMAX, mobileCtrs.txNsDayWimax);

		prefs.putLong(K_PLAN_START_COUNTING_DATE_MS, planStartCountingDateMs);
		prefs.putLong(K_LAST_TIME_UPDATED_MS, mobileCtrs.lastTimeUpdatedMs);
		prefs.putLong(K_RX_PLAN_ROAMING, roamingCtrs.rxPlan);
		prefs.putLong(K_TX_PLAN_ROAMING, roamingCtrs.txPlan);
		prefs.putLong(K_RX_DAY_ROAMING, roamingCtrs.rxDay);
		prefs.putLong(K_TX_DAY_ROAMING, roamingCtrs.txDay);
		prefs.putLong(K_RX_WEEK_ROAMING, roamingCtrs.rxWeek);
		prefs.putLong(K_TX_WEEK_ROAMING, roamingCtrs.txWeek);
		prefs.putLong(K_RX_MONTH_ROAMING, roamingCtrs.rxMonth);
		prefs.putLong(K_TX_MONTH_ROAMING, roamingCtrs.txMonth);
		prefs.putLong(K_RX_PLAN_WIFI, wifiCtrs.rxPlan);
		prefs.putLong(K_TX_PLAN_WIFI, wifiCtrs.txPlan);
		prefs.putLong(K_RX_DAY_WIFI, wifiCtrs.rxDay);
		prefs.putLong(K_TX_DAY_WIFI, wifiCtrs.txDay);
		prefs.putLong(K_RX_WEEK_WIFI, wifiCtrs.rxWeek);
		prefs.putLong(K_TX_WEEK_WIFI, wifiCtrs.txWeek);
		prefs.putLong(K_RX_MONTH_WIFI, wifiCtrs.rxMonth);
		prefs.putLong(K_TX_MONTH_WIFI, wifiCtrs.txMonth);
		prefs.putLong(K_RX_LAST_WIFI, wifiCtrs.rxLast);
		prefs.putLong(K_TX_LAST_WIFI, wifiCtrs.txLast);
		prefs.putLong(K_RX_NS_DAY_WIFI, wifiCtrs.rxNsDay);
		prefs.putLong(K_TX_NS_DAY_WIFI, wifiCtrs.txNsDay);

		prefs.commit();
		
		dayCountersHistory.storeTodaysCounters(mobileCtrs.rxDay, mobileCtrs.txDay, wifiCtrs.rxDay, wifiCtrs.txDay,
				roamingCtrs.rxDay, roamingCtrs.txDay);

		if (settingsMgr.wasInitialSetupCompleted()) {
			planCountersHistory.storeCurrentPeriodHistoryCounters(mobileCtrs.rxPlan, mobileCtrs.txPlan,
					wifiCtrs.rxPlan, wifiCtrs.txPlan, roamingCtrs.rxPlan, roamingCtrs.txPlan);
		}

		weekCountersHistory.storeWeeksCounters(
				mobileCtrs.rxWeek, mobileCtrs.txWeek,
				wifiCtrs.rxWeek, wifiCtrs.txWeek, roamingCtrs.rxWeek, roamingCtrs.txWeek);
		
		monthCountersHistory.storeMonthsCounters(mobileCtrs.rxMonth, mobileCtrs.txMonth,
				wifiCtrs.rxMonth, wifiCtrs.txMonth, roamingCtrs.rxMonth, roamingCtrs.txMonth);
		
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "Saved counter values to storage");
	}

	//-------------------------------------------------------------------------
	// Other methods
	//-------------------------------------------------------------------------

	public Calendar getPlanStartDate() {
		// Read plan start date from the current plan setting period object
		return planCountersHistory.getCurrentPeriodStartDate();
	}

	public long getPlanStartCountingDateMs() {
		// Setting the date only changes memory; it is persisted by the next storeCounterValues().
		return planStartCountingDateMs;
	}
	
	public void setPlanStartCountingDateMs(long startCountingDateMs) {
		planStartCountingDateMs = startCountingDateMs;
	}

	public void saveAnalyticsState() {
		if (analyticsMgr != null)
			analyticsMgr.saveDataCollected();
	}

	public boolean reportAnalyticsDataSomeTimeTodayIfNeeded() {
		return (analyticsMgr != null)? analyticsMgr.reportDataSomeTimeTodayIfNeeded() : false;
	}

	// Should be called when database was entirely reimported
	public synchronized void reloadCurrentUsages() {
		// Synchronized so a reload cannot interleave with the synchronized baseline writers.
		loadCounterValues();
	}
	
	public void purgeHistory() {
		// Purges all four history stores.
		planCountersHistory.purgeHistory();
		dayCountersHistory.purgeHistory();
		weekCountersHistory.purgeHistory();
		monthCountersHistory.purgeHistory();
	}

	//-------------------------------------------------------------------------
	// Specific implementation for the NetworkChangeListener interface
	//-------------------------------------------------------------------------

	@Override
	public void onInterfaceNameChanged(NetworkType nwType, String newNetworkInterfaceName,
			long[] currentTrafficNumbers) {

		if (nwType instanceof MobileNetwork) {
			// The method choice depends on whether a mobile interface name is known, so the cache
			// must be recomputed; the baselines move to the supplied numbers.
			useTrafficStatsFunctionsResultCache = null; // reset the cached result, as it may return a different value
			initMobileRxLastTxLast(currentTrafficNumbers);
		}
		else if (nwType instanceof WifiNetwork)
			initWifiRxLastTxLast(currentTrafficNumbers);
		else if (nwType instanceof WimaxNetwork)
			initWimaxRxLastTxLast(currentTrafficNumbers);
	}

	//-------------------------------------------------------------------------
	// Specific implementation for the TimeChangeListener listener interface
	//-------------------------------------------------------------------------

	@Override
	public synchronized void onTimeChanged(TimeChangeCause cause) {
		// After a clock change today's NetworkStats totals no longer match the stored baselines,
		// so they become -1 and the next round only records new ones.
		initAllXxLastNsDayToUndetermined();
		storeCounterValues();
	}

	@Override
	public synchronized void onDayChanged(Calendar oldDayAt00h00, Calendar newDayAt00h00) {
		// Forward: the new day's totals start at zero, so a 0 baseline counts all of today's
		// NetworkStats traffic. Backward: the baselines become unknown. Same day: nothing is
		// stored.
		if (newDayAt00h00.after(oldDayAt00h00))
			initAllXxLastNsDayToZero();
		else if (newDayAt00h00.before(oldDayAt00h00))
			// Day went backwards (date/time change): NetworkStats reference values are unknown
			initAllXxLastNsDayToUndetermined();
		else
			return; // same day: nothing to do
		storeCounterValues();
	}
}
