/*
 * Galaxy Gio profile that keeps SamsungGalaxy's mobile interface rule and always names the Wi-Fi
 * interface wlan0.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyGio extends SamsungGalaxy {
	
	public SamsungGalaxyGio() {		
		super(new String[] { "GT-S5660", "GT-S566*" },
				"Samsung Galaxy Gio");
	}

	protected SamsungGalaxyGio(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override	
	public String getWifiNetworkInterfaceName(DeviceContext deviceCtx) {	
		return "wlan0";
	}
}
