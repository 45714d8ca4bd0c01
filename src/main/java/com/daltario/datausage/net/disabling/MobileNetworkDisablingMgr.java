package com.daltario.datausage.net.disabling;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.settings.SettingsMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the disabling and enabling of the mobile network by 3 possible disablers:
 * the built-in APN disabler, ApnDroid, and JuiceDefender.
 * This is a singleton.
 * 
 */
public class MobileNetworkDisablingMgr {

	private static final String TAG = "3gw.DisablingMgr";

	// Disablers keyed by technology id (1: APNdroid, 2: JuiceDefender, 3: built-in)
	private Map<Integer, MobileNetworkDisabler> disablerMap;

	private static MobileNetworkDisablingMgr singleton = null;
	private SettingsMgr settingsMgr;
	

	private MobileNetworkDisablingMgr(Context context, SettingsMgr settingsMgr) {
		this.settingsMgr = settingsMgr;
		disablerMap = new HashMap<Integer, MobileNetworkDisabler>();

		// Get disablers
		refreshDisablers(context);
	}

	/**
	 * Return the singleton instance, creating it if needed.
	 */
	public synchronized static MobileNetworkDisablingMgr createOrGetInstance(Context context, SettingsMgr settingsMgr) {
		// The check runs under the class lock, so concurrent first calls create only one instance;
		// later calls ignore the context and settingsMgr they pass.
		if (singleton == null) {
			singleton = new MobileNetworkDisablingMgr(context, settingsMgr);
		}

		return singleton;
	}
	
	/**
	 * Return the singleton instance, assuming it was already created.
	 */
	public synchronized static MobileNetworkDisablingMgr getInstance() {
		if (singleton == null) {
			// Code that can run before createOrGetInstance must call that method instead, because
			// this one throws rather than returning null.
			throw new G3WatchdogException(TAG, "Can't get MobileNetworkDisablingMgr singleton: not created yet.");
		}

		return singleton;
	}


	/**
	 * Determines the available disablers.
	 */
	public void refreshDisablers(Context context) {
		// Each register method puts under a fixed key, so calling this again replaces entries
		// instead of adding duplicates.
		registerBuiltinDisabler(context);
		registerApnDroidDisabler(context);
		registerJuiceDefenderDisabler(context);
	}

	/**
	 * Register the built-in 3GW disabler.
	 */
	private void registerBuiltinDisabler(Context context) {
		// On Lollipop and later, key 3 is never put, so getBuiltinDisabler returns null there.
		if (Constants.androidSdkLevel < Build.VERSION_CODES.LOLLIPOP) {
			MobileNetworkDisabler disabler = new G3WNetworkDisabler(context, settingsMgr);
			disablerMap.put(SettingsMgr.ADT_BUILTIN, disabler);
			if (disabler.isAvailable()) {
				Log.i(TAG, "Built-in 3GW disabler is available");
			}
		}		
	}

	/**
	 * Register the APNdroid disabler.
	 */
	private void registerApnDroidDisabler(Context context) {
		MobileNetworkDisabler disabler = new ApnDroidNetworkDisabler(context, settingsMgr);
		// Registered even when unavailable; availability is checked each time a disabler is used.
		disablerMap.put(SettingsMgr.ADT_APNDROID, disabler);
		if (disabler.isAvailable()) {
			Log.i(TAG, "APNdroid is available");
		}
	}

	/**
	 * Register the Juice Defender disabler.
	 */
	private void registerJuiceDefenderDisabler(Context context) {
		MobileNetworkDisabler disabler = new JuiceDefenderNetworkDisabler(context, settingsMgr);
		disablerMap.put(SettingsMgr.ADT_JUICE_DEFENDER, disabler);
		if (disabler.isAvailable()) {
			Log.i(TAG, "JuiceDefender is available");
		}
	}

	/**
	 * Get a disabler by its id.
	 */
	public MobileNetworkDisabler getDisablerById(int id) {
		return disablerMap.get(id);
	}

	/**
	 * Get the built-in disabler.
	 */
	public G3WNetworkDisabler getBuiltinDisabler() {
		// Null when key 3 was never registered, such as on Lollipop and later.
		return (G3WNetworkDisabler) getDisablerById(SettingsMgr.ADT_BUILTIN);
	}


	/**
	 * @return True if at least one available disabler was found. False if disabling is never
	 * going to happen.
	 */
	public boolean isDisablingPossible() {
		for (MobileNetworkDisabler disabler : disablerMap.values()) {
			if (disabler.isAvailable()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return True if the disabler with the given id is available.
	 */
	public boolean isDisablerAvailable(int disablerType) {
		MobileNetworkDisabler disabler = disablerMap.get(disablerType);
		// Unknown ids report false instead of throwing.
		return disabler != null ? disabler.isAvailable() : false;
	}

	/**
	 * @return The disabler that the user selected, if available. Null otherwise.
	 */
	public MobileNetworkDisabler getDisablerToUse() {
		MobileNetworkDisabler disabler = null;

		int autoDisableTechnology = settingsMgr.getAutoDisableTechnology();
		// A setting naming an unregistered id or an unavailable disabler yields null, so callers
		// must handle null.
		disabler = disablerMap.get(autoDisableTechnology);

		if (disabler != null && disabler.isAvailable()) {
			return disabler;
		} else {
			return null;
		}
	}

	/**
	 * Updates all disablers with the current settings. To be called when the settings have
	 * been changed by the user.
	 */
	public void reloadSettings() {
		// Reaches every registered disabler, including unavailable ones.
		for (MobileNetworkDisabler disabler : disablerMap.values()) {
			disabler.reloadSettings();
		}
	}

}
