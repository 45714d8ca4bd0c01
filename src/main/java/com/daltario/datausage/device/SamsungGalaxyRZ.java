/*
 * Galaxy R/Z profile that inherits SamsungGalaxy's rules but takes the mobile interface name from
 * DefaultDevice.INSTANCE, skipping SamsungGalaxy's pre-ICS pdp0 answer.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyRZ extends SamsungGalaxy {
	
	public SamsungGalaxyRZ() {		
		super(new String[] { "GT-I9103*" },
				"Samsung Galaxy R/Z");
	}

	protected SamsungGalaxyRZ(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceCtx) {
		return DefaultDevice.INSTANCE.getMobileNetworkInterfaceName(deviceCtx);
	}					
}
