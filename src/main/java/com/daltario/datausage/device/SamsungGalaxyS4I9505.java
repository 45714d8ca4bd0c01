/*
 * GT-I9505 profile: on Jelly Bean or newer the mobile interface is rmnet_usb0, while earlier
 * releases fall back to SamsungGalaxy's name rule.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyS4I9505 extends SamsungGalaxy {
	
	public SamsungGalaxyS4I9505() {		
		super(new String[] { "GT-I9505" }, 
				"Samsung Galaxy S4 GT-I9505");
	}

	protected SamsungGalaxyS4I9505(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceCtx) {		
		return deviceCtx.onAndroidJellyBeanOrNewer() ? "rmnet_usb0" : super.getMobileNetworkInterfaceName(deviceCtx);
	}
}
