/*
 * Profile for the SAMSUNG-SGH-I717 model id: on ICS or newer TrafficStats is disabled and the old
 * mobile counting interface becomes the default, while earlier releases keep DefaultDevice's
 * answers for both.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyNoteI717 extends DefaultDevice {

	public SamsungGalaxyNoteI717() {
		super(new String[] { "SAMSUNG-SGH-I717" },
				"Samsung Galaxy Note I717 (aka Note 4G, Note LTE)");
	}

	protected SamsungGalaxyNoteI717(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidIcsOrNewer())
			return false;
		else
			return super.useTrafficStatsFunctions(deviceCtx);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidIcsOrNewer())
			return true;
		else
			return super.getDefaultUseOldMobileCountingInterface(deviceCtx);
	}

}
