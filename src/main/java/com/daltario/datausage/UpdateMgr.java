/*
 * Applies one-time migrations when the app, the Android release or the device model changes.
 * on3gwUpdated compares the running version name with the last recorded one. When the running one
 * is newer, it runs in ascending order every upgradeTo step whose threshold is above the old
 * version, then records the new version and flags the changelog. The Android-version and model
 * handlers share fixWd73, and counting-method changes go through initMobileRxLastTxLast, so
 * NetworkMonitor resets its baselines now or when it is created. A nested receiver restarts the
 * monitoring service after this package is replaced.
 */
package com.daltario.datausage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.compatibility.Compat;
import com.daltario.datausage.device.DeviceContext;
import com.daltario.datausage.net.NetHelper;
import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.net.ProcUidStats;
import com.daltario.datausage.net.UsageByAppStatsSource;
import com.daltario.datausage.net.disabling.G3WNetworkDisabler;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.service.NetMonitorServiceLifeChecker;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.util.Util;

/**
 * Handles the changes 3GW needs after an app update, an Android version update
 * or a device model change.
 */
public class UpdateMgr {
	private static final String TAG = "3gw.updateMgr";

	/**
	 * Listens to any package update, checks that it's our package being replaced,
	 * then restarts the service.
	 */
	public static class PackageReplacedIntentReceiver extends BroadcastReceiver {
		private static final String TAG = "3gw.pkgReplacedRcvr";

		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_PACKAGE_REPLACED is broadcast for every package, so the data URI is checked
			// for our package name before anything restarts.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
					&& intent.getDataString().contains(context.getPackageName())) {
				if (Log.isLoggable(TAG, Log.INFO))
					Log.i(TAG, "Restarting 3GW service after a version update");

				// Restart service
				context.startService(new Intent(context, NetMonitorService.class).putExtra("autoStartedAfterUpdate", true));

				// Restart `alive` checker if not at foreground
				if (!SettingsMgr.getInstance(context).getForegroundService()) {
					// Stopping first discards any checker left from the previous version before a
					// new one starts.
					NetMonitorServiceLifeChecker.stop(context);
					NetMonitorServiceLifeChecker.start(context);
				}
			}
		}
	}

	/**
	 * Context
	 */
	private Context context;

	private SettingsMgr settingsMgr;
	private DeviceContext deviceContext;

	/**
	 * Constructor
	 *
	 * @param context Context
	 */
	public UpdateMgr(Context context) {
		// The application context is kept because this object may outlive the caller's component.
		this.context = context.getApplicationContext();
		this.settingsMgr = SettingsMgr.getInstance(context);
		this.deviceContext = new DeviceContext(context);
	}

	//
	// Update Handlers
	//

	/**
	 * Handles device changes that happen when updating to a new Android version.
	 */
	public void onAndroidVersionUpdated(int oldVersionCode, int newVersionCode) {
		// Only on Lollipop or newer; the setting call reports whether the counting method changed,
		// and only then are the mobile rx/tx baselines reset.
		if (newVersionCode >= Build.VERSION_CODES.LOLLIPOP) {
			boolean mobileCountingMethodChanged = settingsMgr.setUsePreFroyoForKitkatAndLollipopOrNewer();
			if (mobileCountingMethodChanged)
				initMobileRxLastTxLast();
		}

		// Runs on every Android version change, whatever the versions involved.
		fixWd73();
	}

	/**
	 * Handles a change of the device model.
	 */
	public void onDeviceModelChanged(String oldModel, String newModel) {
		fixWd73();
	}

	/**
	 * Runs the upgrade steps needed since the last installed version, then marks this
	 * version as installed and asks for the changelog to be shown.
	 *
	 * @return true if 3GW has been updated.
	 */
	public boolean on3gwUpdated() {
		// Fall back to the old setting when the last installed version is unknown
		String thisRelease = Util.getVersionName(context);
		// When neither setting holds a version, upgraded stays false, so no migration runs and
		// nothing is recorded here.
		String lastUpdatedVersion = settingsMgr.getLastInstalledVersion();
		if (lastUpdatedVersion == null)
			lastUpdatedVersion = settingsMgr.getLastInstalledVersionOLD();
		// Requires the running release to be strictly newer. E.g. last 0.38.1 and running 0.43.0:
		// every step from 0.38.2 through 0.43.0 runs, while those up to 0.38.1 are skipped because
		// 0.38.1 is not below their thresholds.
		boolean upgraded = (lastUpdatedVersion != null) && (Util.compareVersionNames(thisRelease, lastUpdatedVersion) > 0);

		// Upgrade to the running version
		if (upgraded) {
			// Old version: less than 0.34.0
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.34.0") < 0)
				upgradeTo0_34_0();

			// Old version: less than 0.37.1
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.37.1") < 0)
				upgradeTo0_37_1();

			// Old version: less than 0.38.0
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.38.0") < 0)
				upgradeTo0_38_0();

			// Old version: less than 0.38.1
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.38.1") < 0)
				upgradeTo0_38_1();

			// Old version: less than 0.38.2
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.38.2") < 0)
				upgradeTo0_38_2();

			// Old version: less than 0.38.5
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.38.5") < 0)
				upgradeTo0_38_5();

			// Old version: less than 0.38.8
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.38.8") < 0)
				upgradeTo0_38_8();

			// Old version: less than 0.39.0
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.39.0") < 0)
				upgradeTo0_39_0();

			// Old version: less than 0.39.2
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.39.2") < 0)
				upgradeTo0_39_2();

			// Old version: less than 0.41.2
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.41.2") < 0)
				upgradeTo0_41_2();

			// Old version: less than 0.41.9
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.41.9") < 0)
				upgradeTo0_41_9();

			// Old version: less than 0.41.11
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.41.11") < 0)
				upgradeTo0_41_11();

			// Old version: less than 0.42.0
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.42.0") < 0)
				upgradeTo0_42_0();

			// Old version: < 0.42.1
			if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.42.1") < 0)
				upgradeTo0_42_1();

            // Old version: < 0.43.0
            if (Util.compareVersionNamesNoStateSuffix(lastUpdatedVersion, "0.43.0") < 0)
                upgradeTo0_43_0();

			// Notify
			if (Log.isLoggable(TAG, Log.INFO))
				Log.i(TAG, String.format("3GWP updated from version %s to version %s", lastUpdatedVersion, thisRelease));

			// Mark this version as updated
			settingsMgr.setLastInstalledVersion(thisRelease);

			// Show changelog
			settingsMgr.setShowChangelog(true);
		}

		// False both for a first install and for the same or an older version.
		return upgraded;
	}

	/**
	 * Device-specific migrations hand the shared DeviceContext to Constants.hostDevice.
	 */
	private void upgradeTo0_34_0() {
		Constants.hostDevice.upgradeTo0_34_0(deviceContext);
	}

	private void upgradeTo0_37_1() {
		Constants.hostDevice.upgradeTo0_37_1(deviceContext);
	}

	private void upgradeTo0_38_0() {
		Constants.hostDevice.upgradeTo0_38_0(deviceContext);
	}

	private void upgradeTo0_38_1() {
		Constants.hostDevice.upgradeTo0_38_1(deviceContext);
	}

	private void upgradeTo0_38_2() {
		Constants.hostDevice.upgradeTo0_38_2(deviceContext);
	}

	private void upgradeTo0_38_5() {
		Constants.hostDevice.upgradeTo0_38_5(deviceContext);
	}

	private void upgradeTo0_38_8() {
		Constants.hostDevice.upgradeTo0_38_8(deviceContext);
	}

	/**
	 * Just change the settings.
	 */
	private void upgradeTo0_39_0() {
		settingsMgr.upgradeTo0_39_0();
	}

	/**
	 * Notifies the user when auto-disabling mobile data is enabled with the built-in technology
	 * but the disabling methods are not available on the current device.
	 */
	private void upgradeTo0_39_2() {
		Compat.DisableMobileDataMethodsAvailability availability = Compat.getDisableMobileDataMethodsAvailability(context);
		// Notifies only when all three hold: a disabling method is unavailable, auto-disable is
		// on, and the built-in technology is selected; otherwise nothing changes.
		if (availability.status != Compat.DisableMobileDataMethodsAvailability.Status.OK
				&& settingsMgr.getAutoDisableMobileNetwork()
				&& settingsMgr.getAutoDisableTechnology() == SettingsMgr.ADT_BUILTIN) {
			// Handle notification
			G3WNetworkDisabler.notifyUserOfUnavailability(context, settingsMgr, availability);
		}
	}

	/**
	 * Nothing to do here.
	 */
	private void upgradeTo0_41_2() {}

	/**
	 * Re-evaluates the mobile counting method.
	 */
	private void upgradeTo0_41_9() {
		// Baselines are reset only when the setting call reports that the counting method actually
		// changed.
		boolean mobileCountingMethodChanged = settingsMgr.upgradeTo0_41_9();
		if (mobileCountingMethodChanged)
			initMobileRxLastTxLast();
	}

	/**
	 * Reset mobile interface if equals to `wlan0`.
	 */
	private void upgradeTo0_41_11() {
		NetHelper.MobileNetwork mobileNetwork = NetHelper.MobileNetwork.getInstance();

		String mobileIf = mobileNetwork.getInterfaceName(context);
		// Only the exact name wlan0 is forgotten; other interface names are kept.
		if ("wlan0".equals(mobileIf))
			mobileNetwork.forgetInterfaceName(context, true);
	}

	/**
	 * Enables the usage-by-app introduction and hides the MSL usage-by-app view.
	 */
	private void upgradeTo0_42_0() {
		settingsMgr.setUbaIntroduce(true);
		settingsMgr.setMslUbaVisible(false);
	}

	private void upgradeTo0_42_1() {
		// Reuses the same check that runs on Android or model changes, so devices upgrading the
		// app also get it.
		fixWd73();
	}

	/**
	 * Nothing to do here
	 */
	private void upgradeTo0_43_0() {
	}

	//
	// Helpers
	//

	/**
	 * Nexus 5 and Nexus 6 on Android M and newer: when the alternative usage-by-app stats
	 * source is ProcUidStats, store it in the settings and notify AppUsageUpdater.
	 */
	private void fixWd73() {
		// Matches model prefixes, so e.g. "Nexus 5X" also qualifies. The ProcUidStats id is stored
		// only when that source is already the alternative in use, after which AppUsageUpdater
		// rereads the settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String model = Build.MODEL;
			if (model.startsWith("Nexus 6") || model.startsWith("Nexus 5")) {
				AppUsageUpdater appUsageUpdater = AppUsageUpdater.createOrGetInstance(context);
				UsageByAppStatsSource usageByAppStatsSource = appUsageUpdater.getUbaAltStatsSource();
				if (usageByAppStatsSource != null && usageByAppStatsSource.getId().equals(ProcUidStats.ID)) {
					settingsMgr.setUbaAltStatsSourceId(ProcUidStats.ID);
					appUsageUpdater.onSettingsChanged();
				}
			}
		}
	}

	/**
	 * Initializes mobile rx/tx last values if the NetworkMonitor instance exists, else requests
	 * initialization on its creation.
	 */
	private void initMobileRxLastTxLast() {
		// When no monitor exists yet, the request is recorded for its creation, so the reset is
		// not lost.
		NetworkMonitor networkMonitor = NetworkMonitor.getInstanceOrNull();
		if (networkMonitor != null)
			networkMonitor.initMobileRxLastTxLast();
		else
			NetworkMonitor.requestInitMobileRxTxLastOnCreation();
	}
}
