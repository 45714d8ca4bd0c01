/*
 * Device profile that fixes the interface names to ccinet0 for mobile and mlan0 for wifi instead
 * of taking them from SamsungGalaxy. Its upgradeTo0_34_0 step clears the stored old mobile
 * counting setting. It does so only when NetworkMonitor reports the TrafficStats methods as
 * available, and otherwise leaves the setting untouched.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxyXcover extends SamsungGalaxy {
	public SamsungGalaxyXcover() {
		super(new String[] { "GT-S5690" }, "Samsung Galaxy xcover");
	}

	protected SamsungGalaxyXcover(String[] products, String commercialName) {
		super(products, commercialName);
	}

	/**
	 * Xcover1: 'ccinet0' for mobile; 'mlan0' for wifi
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceContext) {
		return "ccinet0";
	}

	/**
	 * Xcover1: 'ccinet0' for mobile; 'mlan0' for wifi
	 */
	@Override
	public String getWifiNetworkInterfaceName(DeviceContext deviceContext) {
		return "mlan0";
	}

	@Override
	public void upgradeTo0_34_0(DeviceContext deviceContext) {
		if (NetworkMonitor.trafficStatsMethodsAvailable()) {
			SettingsMgr settingsMgr = SettingsMgr.getInstance(deviceContext.context);
			settingsMgr.setUseOldMobileCountingInterface(false);
		}
	}
}
