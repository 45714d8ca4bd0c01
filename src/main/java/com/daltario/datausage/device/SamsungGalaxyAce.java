/*
 * Galaxy Ace profile layered on SamsungGalaxy, so it keeps the pre-ICS pdp0 mobile name; on every
 * Android release it disables TrafficStats, defaults to the old mobile counting interface and
 * names Wi-Fi wlan0.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyAce extends SamsungGalaxy {
	
	public SamsungGalaxyAce() {		
		super(new String[] { "GT-S5830", "GT-S58*" }, 
				"Samsung Galaxy Ace");
	}

	protected SamsungGalaxyAce(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceCtx) {
		return false;
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceCtx) {
		return true;
	}
	
	@Override
	public String getWifiNetworkInterfaceName(DeviceContext deviceCtx) {
		return "wlan0";
	}	
}
