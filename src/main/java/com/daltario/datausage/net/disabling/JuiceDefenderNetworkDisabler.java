/*
 * Disabler that asks another installed app (one of the two listed packages) to allow or block
 * mobile data by broadcast, and then treats the request as having taken effect.
 */
package com.daltario.datausage.net.disabling;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daltario.datausage.settings.SettingsMgr;

/**
 * Implements a MobileNetworkDisabler via the JuiceDefender app (or its beta).
 *
 */
public class JuiceDefenderNetworkDisabler extends AbstractMobileNetworkDisablerImpl {

	private static final String[] MARKET_PACKAGE_NAMES = new String[] {
		"com.latedroid.juicedefender",
		"com.latedroid.juicedefender.beta"
	};

	final static String ACTION_ALLOW_APN = "com.latedroid.juicedefender.action.ALLOW_APN";
	final static String ACTION_DISABLE_APN = "com.latedroid.juicedefender.action.DISABLE_APN";

	public JuiceDefenderNetworkDisabler(Context context, SettingsMgr settingsMgr) {
		super(context, settingsMgr);
		
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "JuiceDefenderNetworkDisabler constructor called");
	}

	@Override
	public String[] getMarketPackageNames() {
		return MARKET_PACKAGE_NAMES;
	}
	
	@Override
	public final void changeNetworkState(DisablingState desiredState) {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
				"changeNetworkState(%s) called", desiredState));
		
		// ENABLED maps to the allow action, and every other state, UNKNOWN included, maps to the
		// disable action; the intent also carries a fixed tag string.
		context.sendBroadcast(new Intent(desiredState == DisablingState.ENABLED
				? ACTION_ALLOW_APN : ACTION_DISABLE_APN).putExtra("tag", "3G Watchdog"));

		Log.i(TAG, String.format(
				"Broadcast request to JuiceDefender to set Mobile network state to %s", desiredState));

		// The state is set right after the broadcast is sent, without waiting for any answer from
		// the receiver.
		currentDisablingState = desiredState;
	}

	@Override
	public boolean supportsKeepMMSEnabled() {
		return false;
	}

}
