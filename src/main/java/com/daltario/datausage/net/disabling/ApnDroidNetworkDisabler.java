/*
 * Disabler tied to two listed packages. The inherited isAvailable reports it usable when either
 * one is installed, and changeNetworkState logs the requested state and records it as current
 * without checking the device.
 */
package com.daltario.datausage.net.disabling;

import android.content.Context;
import android.util.Log;

import com.daltario.datausage.settings.SettingsMgr;

/**
 * Implements a MobileNetworkDisabler via the ApnDroid and ApnDroid Pro app, which should be installed
 * by the user.
 *
 */
public class ApnDroidNetworkDisabler extends AbstractMobileNetworkDisablerImpl {

	private static final String[] MARKET_PACKAGE_NAMES = new String[] {
		"com.codecarpet.apndroid.pro",
		"com.google.code.apndroid"
	};
	
	public ApnDroidNetworkDisabler(Context context, SettingsMgr settingsMgr) {
		super(context, settingsMgr);
		
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "ApnDroidNetworkDisabler constructor called");
	}

	@Override
	public String[] getMarketPackageNames() {
		return MARKET_PACKAGE_NAMES;
	}

	/**
	 * UNKNOWN is accepted too and is stored as the current state like any other value.
	 */
	@Override
	public final void changeNetworkState(DisablingState desiredState) {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
				"changeNetworkState(%s) called", desiredState));

		Log.i(TAG, String.format(
				"Sent request to Apndroid to set Mobile network state to %s", desiredState));

		currentDisablingState = desiredState;
	}
	
	@Override
	public boolean supportsKeepMMSEnabled() {
		return true;
	}

}
