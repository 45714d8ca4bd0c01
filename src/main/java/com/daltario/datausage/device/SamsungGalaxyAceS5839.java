/*
 * Ace VE profile that keeps the Ace counting rules: from Gingerbread the mobile interface is
 * rmnet0, earlier releases fall through to SamsungGalaxy's rule, and Wi-Fi takes DefaultDevice's
 * name rather than the Ace's wlan0.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyAceS5839 extends SamsungGalaxyAce {
	
	public SamsungGalaxyAceS5839() {		
		super(new String[] { "GT-S5839i", "GT-S5839*" },
				"Samsung Galaxy Ace VE (S5839)");
	}

	protected SamsungGalaxyAceS5839(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidGingerbreadOrNewer())
			return "rmnet0";
		else
			return super.getMobileNetworkInterfaceName(deviceCtx);
	}
	
	@Override	
	public String getWifiNetworkInterfaceName(DeviceContext deviceCtx) {	
		// bypasses the Ace override and uses the default device's name
		return DefaultDevice.INSTANCE.getWifiNetworkInterfaceName(deviceCtx);
	}					
}
