/*
 * Device profile matching the Skyrocket logic, keyed on deviceContext.onAndroidIcsOrNewer(). When
 * it holds, TrafficStats functions are off and the old mobile counting interface is the default.
 * The 0.38.5 upgrade stores that same true value in SettingsMgr, and otherwise it defers to
 * DefaultDevice.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SonyXperiaIonLT28 extends DefaultDevice {
	public SonyXperiaIonLT28() {
		super(new String[] { "LT28i", "LT28at" },
				"Sony Xperia ion LT28 LTE or LT28 AT");
	}

	protected SonyXperiaIonLT28(String[] products, String commercialName) {
		super(products, commercialName);
	}

	/**
	 * On ICS and newer, don't use the TrafficStats functions.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		if (deviceContext.onAndroidIcsOrNewer()) {
			return false;
		} else {
			return super.useTrafficStatsFunctions(deviceContext);
		}
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(
			DeviceContext deviceContext) {
		if (deviceContext.onAndroidIcsOrNewer()) {
			return true;
		} else {
			return super.getDefaultUseOldMobileCountingInterface(deviceContext);
		}
	}

	public void upgradeTo0_38_5(DeviceContext deviceContext) {
		if (deviceContext.onAndroidIcsOrNewer()) {
			SettingsMgr settingsMgr = SettingsMgr.getInstance(deviceContext.context);
			settingsMgr.setUseOldMobileCountingInterface(true);
		} else {
			// ??? unusual case, but anyway use DefaultDevice method
			super.upgradeTo0_38_5(deviceContext);
		}
	}
}
