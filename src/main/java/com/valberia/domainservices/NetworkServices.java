/*
 * Turns mobile data and WiFi on or off. Each call first compares the current state, so a request
 * for the state already in place returns false and changes nothing.
 */
package com.valberia.domainservices;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.daltario.datausage.compatibility.Compat;
import com.daltario.datausage.error.G3WatchdogException;

/**
 * Switches the data networks; each call returns true only when it changed the network's state.
 */
public class NetworkServices {

	private static final String LOG_TAG = "NetworkServices";

	public static boolean setCellularDataEnabled(Context context, boolean enabled) {
		try {
			// Reading the state can throw too, and that is handled by the same catch.
			if (Compat.getMobileDataEnabled(context) == enabled)
				return false;
			Compat.setMobileDataEnabled(context, enabled);
			return true;
		} catch (G3WatchdogException e) {
			// the device does not let apps switch mobile data
			Log.w(LOG_TAG, "Can't switch mobile data: " + e.getMessage());
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean setWiFiDataEnabled(Context context, boolean enabled) {
		// The application context's WifiManager is used rather than one tied to the caller's
		// context.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled() == enabled)
			return false;
		// Returns false when the system refuses the change, not only when nothing needed to
		// change.
		return wifiManager.setWifiEnabled(enabled);
	}
}
