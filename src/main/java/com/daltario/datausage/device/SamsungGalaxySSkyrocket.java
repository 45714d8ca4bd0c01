/*
 * Device profile that keeps the DefaultDevice behaviour unless deviceContext.onAndroidIcsOrNewer()
 * is true. In that case it turns off the TrafficStats functions and makes the old mobile counting
 * interface the default. Its upgradeTo0_38_2 step writes the same choice into SettingsMgr, so
 * migrated settings match the new default.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxySSkyrocket extends DefaultDevice {
	public SamsungGalaxySSkyrocket() {
		super(new String[] { "SAMSUNG-SGH-I727*" },
				"Samsung Galaxy S Skyrocket");
	}

	/**
	 * Lets subclasses pass their own product list and display name through to DefaultDevice.
	 */
	protected SamsungGalaxySSkyrocket(String[] products, String commercialName) {
		super(products, commercialName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		// on ICS and newer, don't use the TrafficStats functions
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

	@Override
	public void upgradeTo0_38_2(DeviceContext deviceContext) {
		if (deviceContext.onAndroidIcsOrNewer()) {
			SettingsMgr settingsMgr = SettingsMgr.getInstance(deviceContext.context);
			settingsMgr.setUseOldMobileCountingInterface(true);
		} else {
			// ??? unusual case, but anyway use DefaultDevice method
			super.upgradeTo0_38_2(deviceContext);
		}
	}
}
