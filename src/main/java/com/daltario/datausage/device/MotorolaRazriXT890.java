/*
 * Device profile for the RAZR i XT890 model id: on Jelly Bean or newer it turns off the
 * TrafficStats functions and makes the old mobile counting interface the default, while earlier
 * releases keep DefaultDevice's answers.
 */
package com.daltario.datausage.device;

public class MotorolaRazriXT890 extends DefaultDevice {

	public MotorolaRazriXT890() {
		super(new String[] { "XT890" },
				"Motorola RAZR i XT890"
				);
	}

	protected MotorolaRazriXT890(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidJellyBeanOrNewer()) {
			return false;
		}
		else {
			return super.useTrafficStatsFunctions(deviceCtx);
		}
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidJellyBeanOrNewer()) {
			return true;
		}
		else {
			return super.getDefaultUseOldMobileCountingInterface(deviceCtx);
		}
	}
}
