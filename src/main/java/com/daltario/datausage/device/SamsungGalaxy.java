/*
 * Generic profile for Samsung GT- model ids and base class for the narrower Galaxy profiles below;
 * before ICS it names the mobile interface pdp0, otherwise it defers to DefaultDevice.
 */
package com.daltario.datausage.device;

public class SamsungGalaxy extends DefaultDevice {
			
	public SamsungGalaxy() {
		super(new String[] { "GT-*" }, // generic match for all GT- models
				"Samsung Galaxy (generic)");
	}

	protected SamsungGalaxy(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidPreIcs())
			return "pdp0";
		else
			return super.getMobileNetworkInterfaceName(deviceCtx);
	}
}
