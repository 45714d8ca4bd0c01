/*
 * Disabler that turns mobile data on and off directly through Compat instead of through another
 * app. Availability is checked once, in the constructor. When it is lacking, the first change
 * request turns off the auto-disable setting and later requests do nothing.
 */
package com.daltario.datausage.net.disabling;

import android.content.Context;
import android.util.Log;

import com.daltario.datausage.compatibility.Compat;
import com.daltario.datausage.settings.SettingsMgr;

/**
 * Implements a MobileNetworkDisabler by changing the mobile data enabled state through Compat.
 */
public class G3WNetworkDisabler extends AbstractMobileNetworkDisablerImpl {

	protected Compat.DisableMobileDataMethodsAvailability availability;
	protected boolean isAvailable;
	protected boolean isUnavailabilityNotified;

	public G3WNetworkDisabler(Context context, SettingsMgr settingsMgr) {
		super(context, settingsMgr);
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "G3WNetworkDisabler constructor called");

		// Both availability fields are set before the state query below, because
		// getCurrentDisablingState returns UNKNOWN while isAvailable is false.
		this.availability = Compat.getDisableMobileDataMethodsAvailability(context);
		this.isAvailable = (availability.status == Compat.DisableMobileDataMethodsAvailability.Status.OK);
		this.isUnavailabilityNotified = false;
		
		this.currentDisablingState = isAvailable ? getCurrentDisablingState() : DisablingState.UNKNOWN;

	}
	
	@Override
	public boolean isAvailable() {
		return isAvailable;
	}
	
	@Override
	public boolean supportsKeepMMSEnabled() {
		return false;
	}
	
	@Override
	public void changeNetworkState(DisablingState desiredState) {
		
		if (!isAvailable) {
			// The flag is per instance, so each new disabler turns the setting off at most once.
			if (!isUnavailabilityNotified) {
				G3WNetworkDisabler.notifyUserOfUnavailability(context, settingsMgr, availability);
				isUnavailabilityNotified = true;
			}
		} else {
			// Only ENABLED and DISABLED can be applied; any other requested state is ignored.
			if (desiredState != DisablingState.ENABLED && desiredState != DisablingState.DISABLED) {
				return;
			}
	
			try {
				// If the state query fails it reads as UNKNOWN, which is neither ENABLED nor
				// DISABLED, so the change is still attempted.
				boolean desiredEnableState = (desiredState == DisablingState.ENABLED);
				// check that the state really has to be changed
				if (desiredState != getCurrentDisablingState()) {
					// do it
					if (doSetMobileDataEnabled(desiredEnableState)) {
						// The state is recorded only when the Compat call returned without
						// throwing; on failure the cached state is left as it was.
						this.currentDisablingState = desiredState;
						if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, String.format(
								"changeNetworkState(%s) -> done", desiredState));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, String.format("changeNetworkState(%s) failed: %s", desiredState, e));
			}
		}

	}
	
	protected boolean doSetMobileDataEnabled(boolean desiredEnableState) {
		boolean success = false;
		try {
			Compat.setMobileDataEnabled(context, desiredEnableState);
			success = true;
		} catch (Exception e) {
			Log.e(TAG, String.format("doSetMobileDataEnabled(%s) failed: %s", desiredEnableState, e));
		}
		return success;
	}

	/**
	 * This returns null; the overridden isAvailable never consults this list.
	 */
	@Override
	public String[] getMarketPackageNames() {
		// no package to return, no third-party app is used
		return null;
	}

	/**
	 * Compat is queried on each call and the answer is cached in currentDisablingState. A failing
	 * query returns UNKNOWN and keeps the previous cached value.
	 */
	@Override
	public DisablingState getCurrentDisablingState() {
		if (!isAvailable) {
			return DisablingState.UNKNOWN;
		} else {
			try {
				currentDisablingState = Compat.getMobileDataEnabled(context)
						? DisablingState.ENABLED : DisablingState.DISABLED;
			} catch (Exception e) {
				Log.e(TAG, String.format("getCurrentDisablingState(): call to " +
						"Compat.getMobileDataEnabled() failed: %s", e));
				return DisablingState.UNKNOWN;
			}
			return currentDisablingState;
		}
	}

	private boolean getMobileDataEnabled() {
		return getCurrentDisablingState() == DisablingState.ENABLED;
	}

	/**
	 * This switches the auto-disable setting off, so the next reloadSettings reads auto-disable as
	 * off.
	 */
	public static void notifyUserOfUnavailability(Context context, SettingsMgr settingsMgr,
			Compat.DisableMobileDataMethodsAvailability availability) {
		
		// turn off the auto-disable setting, as the mobile network cannot be disabled
		settingsMgr.setAutoDisableMobileNetwork(false);
	}

}
