/*
 * Galaxy Fit profile that keeps SamsungGalaxy's mobile interface rule and always names the Wi-Fi
 * interface wlan0.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyFit extends SamsungGalaxy {
	
	public SamsungGalaxyFit() {		
		super(new String[] { "GT-S5670", "GT-S567*" }, 
				"Samsung Galaxy Fit");
	}

	protected SamsungGalaxyFit(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override	
	public String getWifiNetworkInterfaceName(DeviceContext deviceCtx) {	
		return "wlan0";
	}
}
