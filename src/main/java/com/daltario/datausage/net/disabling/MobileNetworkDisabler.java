/*
 * Implementations switch mobile data off and on, say whether they can work here, expose a
 * three-valued state, and react to quota usage and settings changes.
 */
package com.daltario.datausage.net.disabling;

/**
 * A way to switch the mobile data network off and on again.
 */
public interface MobileNetworkDisabler {

	enum DisablingState { UNKNOWN, ENABLED, DISABLED }

	void enableNetwork(String callerActivity, boolean notifyUserInStatusBar);
	void disableNetwork(String callerActivity, boolean notifyUserInStatusBar, boolean autoDisabling);
	boolean isAvailable();
	String[] getMarketPackageNames();
	boolean supportsKeepMMSEnabled();
	void onQuotaUsageChanged(long currentQuotaUsage);
	void onSettingsChanged(long currentQuotaUsage);
	DisablingState getCurrentDisablingState();
	void reloadSettings();
}
