/*
 * Base for mobile network disablers. It reloads quota settings, turns quota usage reports into
 * automatic disable or re-enable calls, and persists whether the last disabling was automatic.
 * Subclasses supply changeNetworkState, which enableNetwork and disableNetwork call before
 * updating that persisted flag. They also supply the market package names that the base
 * isAvailable looks up.
 */
package com.daltario.datausage.net.disabling;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

/**
 * Common base of the MobileNetworkDisabler implementations; derived classes implement
 * the actual network state change.
 */
public abstract class AbstractMobileNetworkDisablerImpl implements MobileNetworkDisabler {

	protected static final String TAG = "3gw.MobileNetDisabler";

	protected SettingsMgr settingsMgr;
	/**
	 * These settings are static, so every instance shares the values loaded by whichever instance
	 * last called reloadSettings; only the derived threshold is kept per instance.
	 */
	protected static long quota;
	protected static boolean autoDisableMobileNetwork;
	protected static int autoDisableQuotaThresholdPct;
	protected long autoDisableQuotaThreshold; // derived from quota and autoDisableQuotaThresholdPct
	protected static boolean autoReenableMobileNetwork;
	protected long lastQuotaUsage;
	protected boolean isMobileAutoDisabled;	// true iff Mobile network was last disabled automatically
	protected MobileNetworkDisabler.DisablingState currentDisablingState;

	protected static boolean apndroidKeepMmsEnabled = true;

	protected static String K_IS_MOBILE_AUTO_DISABLED = "isMobileAutoDisabled";
	protected static boolean DEFAULT_IS_MOBILE_AUTO_DISABLED = false;

	private static final int NOTIFICATION_ID = 2001;
	
	protected final static String SHOULD_IMPLEMENT_IN_DERIVED_CLASSES =
		"Method should be implemented by derived classes";

	protected final Context context;

	public AbstractMobileNetworkDisablerImpl(Context context, SettingsMgr settingsMgr) {
		this.context = context;
		this.settingsMgr = settingsMgr;
		this.currentDisablingState = DisablingState.UNKNOWN;
		this.isMobileAutoDisabled = TechParamsHelper.getBooleanParam(
				context, K_IS_MOBILE_AUTO_DISABLED, DEFAULT_IS_MOBILE_AUTO_DISABLED);
		// With -1 the first reported usage never equals the last one, so any first non-negative
		// usage is evaluated.
		this.lastQuotaUsage = -1;
		reloadSettings();
	}

	/* (non-Javadoc)
	 * @see com.daltario.datausage.net.disabling.MobileNetworkDisabler#enableNetwork()
	 */
	public void enableNetwork(String callerActivity, boolean notifyUserInStatusBar) {
		// The state is changed first, so if changeNetworkState throws (as the base version does)
		// the persisted flag is left as it was.
		changeNetworkState(DisablingState.ENABLED);
		setIsMobileAutoDisabled(false);
	}

	/* (non-Javadoc)
	 * @see com.daltario.datausage.net.disabling.MobileNetworkDisabler#disableNetwork()
	 */	
	public void disableNetwork(String callerActivity, boolean notifyUserInStatusBar, boolean autoDisabling) {

		changeNetworkState(DisablingState.DISABLED);
		// A manual disable stores false, so onQuotaUsageChanged never re-enables a network the
		// user turned off.
		setIsMobileAutoDisabled(autoDisabling);

	}

	protected void changeNetworkState(DisablingState desiredState) {
		throw new RuntimeException(SHOULD_IMPLEMENT_IN_DERIVED_CLASSES);
	}

	@Override
	public boolean isAvailable() {
		boolean result = false;
		// The disabler is available as soon as any listed package is installed; getPackageInfo
		// throws NameNotFoundException for a missing one, and the loop moves on to the next name.
		for (String marketPackageName : getMarketPackageNames()) {
			try {
				context.getPackageManager().getPackageInfo(marketPackageName, 0);
				result = true;
				break;
			} catch (PackageManager.NameNotFoundException e) {}
		}
		return result;
	}

	@Override
	public void onQuotaUsageChanged(long currentQuotaUsage) {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
				"onQuotaUsageChanged(%d) called", currentQuotaUsage));
		if (autoDisableMobileNetwork) {
			// Repeated reports of the same usage are ignored, so nothing is resent while usage
			// holds steady.
			if (currentQuotaUsage != lastQuotaUsage) {
				lastQuotaUsage = currentQuotaUsage;
				// Example: a quota of 1000000 at 90 % gives a threshold of 900000. Usage 900000
				// disables once, and usage 850000 re-enables only if re-enabling is on and the
				// network was disabled automatically.
				if (currentQuotaUsage >= autoDisableQuotaThreshold) {
					if (!isMobileAutoDisabled) disableNetwork(null, true, true);
				} else if (autoReenableMobileNetwork && isMobileAutoDisabled) {
					enableNetwork(null, true);
				}
			}
		}
	}

	@Override
	public void onSettingsChanged(long currentQuotaUsage) {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
				"onSettingsChanged(%d) called", currentQuotaUsage));
		
		// This only reloads settings. A usage already over a new threshold is acted on at the next
		// report with a different usage value.
		reloadSettings();
	}
	
	@Override
	public DisablingState getCurrentDisablingState() {
		return currentDisablingState;
	}
	
	@Override
	public synchronized void reloadSettings() {
		quota = settingsMgr.getQuota();
		autoDisableMobileNetwork = settingsMgr.getAutoDisableMobileNetwork();
		autoDisableQuotaThresholdPct = settingsMgr.getAutoDisableQuotaThresholdPct();
		// Multiplying before dividing keeps percentages from rounding to zero: 500 * 90 / 100 =
		// 450, whereas 90 / 100 alone would give 0.
		autoDisableQuotaThreshold = quota * autoDisableQuotaThresholdPct / 100;
		autoReenableMobileNetwork = settingsMgr.getAutoReenableMobileNetwork();
		apndroidKeepMmsEnabled = settingsMgr.getApndroidKeepMmsEnabled();
	}
	
	private void notifyUserInStatusBar(int iconResId, CharSequence tickerText,
			CharSequence contentTitle, CharSequence contentText) {

		Util.notifyUserInStatusBar(context, NOTIFICATION_ID,
				iconResId, tickerText, contentTitle, contentText);

	}
	
	/**
	 * The flag is stored so it outlives this instance; the constructor reads it back, with false
	 * as the default.
	 */
	private synchronized void setIsMobileAutoDisabled(boolean isAutoDisabled) {
		this.isMobileAutoDisabled = isAutoDisabled;
		TechParamsHelper.storeBooleanParam(context, K_IS_MOBILE_AUTO_DISABLED, isAutoDisabled);
	}

}
