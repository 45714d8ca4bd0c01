/*
 * Profile for three Ace variants that keeps the Ace counting rules but changes interface names:
 * mobile traffic is on rmnet0 from API level 10, and Wi-Fi takes DefaultDevice's name rather than
 * the Ace's wlan0.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyAceS5830CIM extends SamsungGalaxyAce {
	
	public SamsungGalaxyAceS5830CIM() {		
		super(new String[] { "GT-S5830C", "GT-S5830i", "GT-S5830M" },
				"Samsung Galaxy Ace S5830C, S5830I or S5830M");
	}

	protected SamsungGalaxyAceS5830CIM(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceCtx) {
		// Below API level 10 the call reaches SamsungGalaxy, since the Ace does not override this
		// method, giving pdp0 before ICS.
		if (deviceCtx.apiLevel >= 10) 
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
