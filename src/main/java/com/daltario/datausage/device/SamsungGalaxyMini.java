/*
 * Galaxy Mini/Next profile that keeps SamsungGalaxy's mobile interface rule and always names the
 * Wi-Fi interface wlan0.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyMini extends SamsungGalaxy {
	
	public SamsungGalaxyMini() {		
		super(new String[] { "GT-S5570" }, 
				"Samsung Galaxy Mini/Next");
	}

	protected SamsungGalaxyMini(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public String getWifiNetworkInterfaceName(DeviceContext deviceCtx) {
		return "wlan0";
	}
}
