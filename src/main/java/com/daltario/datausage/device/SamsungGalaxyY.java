/*
 * Device profile based on SamsungGalaxy that takes its mobile interface name from DefaultDevice.
 * During the 0.34.0 upgrade it clears the old mobile counting setting, but only where TrafficStats
 * methods exist.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxyY extends SamsungGalaxy {

	public SamsungGalaxyY() {
		super(new String[] { "GT-S5360", "GT-S5360B", "GT-S5360*",
				"GT-S5363*" }, "Samsung Galaxy Y");
	}

	protected SamsungGalaxyY(String[] products, String commercialName) {
		super(products, commercialName);
	}

	/**
	 * Use the default method.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceContext) {
		// Calls DefaultDevice.INSTANCE rather than super, so any override in SamsungGalaxy is
		// bypassed for this device.
		return DefaultDevice.INSTANCE.getMobileNetworkInterfaceName(deviceContext);
	}

	@Override
	public void upgradeTo0_34_0(DeviceContext deviceContext) {
		// option useOldInterfaces only for TrafficStats API
		if (NetworkMonitor.trafficStatsMethodsAvailable()) {
			SettingsMgr settingsMgr = SettingsMgr.getInstance(deviceContext.context);
			settingsMgr.setUseOldMobileCountingInterface(false);
		}
	}
}
