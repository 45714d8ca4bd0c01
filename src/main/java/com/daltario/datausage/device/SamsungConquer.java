/*
 * Device profile for the SPH-D600 model id whose only change from DefaultDevice is that the mobile
 * interface is named ppp0 on every Android release.
 */
package com.daltario.datausage.device;

public class SamsungConquer extends DefaultDevice {
	
	public SamsungConquer() {		
		super(new String[] { "SPH-D600" }, 
				"Samsung Conquer");
	}

	protected SamsungConquer(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}

	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceCtx) {
		return "ppp0";
	}
}
