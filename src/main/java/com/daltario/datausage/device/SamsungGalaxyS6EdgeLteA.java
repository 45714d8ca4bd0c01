/*
 * Galaxy S6 Edge LTE-A profile for the SM-G925R4 model id; its only change is that on Lollipop or
 * newer the old mobile counting interface is not the default, while TrafficStats use stays with
 * DefaultDevice.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyS6EdgeLteA extends DefaultDevice {

	public SamsungGalaxyS6EdgeLteA() {
		super(new String[] { "SM-G925R4",
		},

		"Samsung Galaxy S6 Edge LTE-A");
	}

	protected SamsungGalaxyS6EdgeLteA(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceCtx) {
		return super.useTrafficStatsFunctions(deviceCtx);
	}
	
	@Override	
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidLollipopOrNewer()) return false;

		return super.getDefaultUseOldMobileCountingInterface(deviceCtx);
	}
}
