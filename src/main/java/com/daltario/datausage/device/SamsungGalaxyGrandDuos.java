/*
 * Grand Duos profile on top of SamsungGalaxy: from ICS onward it disables TrafficStats and
 * defaults to the old mobile counting interface, while the mobile interface name still follows
 * SamsungGalaxy's release rule.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyGrandDuos extends SamsungGalaxy {
	
	public SamsungGalaxyGrandDuos() {		
		super(new String[] { "GT-I9082*" }, 
				"Samsung Galaxy Grand Duos");
	}

	protected SamsungGalaxyGrandDuos(String[] deviceIds, String commercialName) {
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
