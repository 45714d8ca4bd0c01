/*
 * Device profile for the RAZR XT910 model id that changes three DefaultDevice decisions by Android
 * release: from ICS the mobile interface is named qmi0, and from Jelly Bean TrafficStats is turned
 * off and the old mobile counting interface is the default.
 */
package com.daltario.datausage.device;

public class MotorolaRazrXT910 extends DefaultDevice {

	public MotorolaRazrXT910() {
		super(new String[]{ "XT910" },
		"Motorola RAZR XT910");
	}

	protected MotorolaRazrXT910(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}

	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidIcsOrNewer()) {
			return "qmi0";
		}
		else {
			return super.getMobileNetworkInterfaceName(deviceCtx);
		}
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
