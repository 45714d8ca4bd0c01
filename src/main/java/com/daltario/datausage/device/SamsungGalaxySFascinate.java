/*
 * Galaxy S Fascinate/Mesmerize profile: on ICS or newer it disables TrafficStats, defaults to the
 * old mobile counting interface and writes that setting in the 0.38.1 upgrade step, while earlier
 * releases defer to DefaultDevice.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxySFascinate extends DefaultDevice {

	public SamsungGalaxySFascinate() {		
		super(new String[] { "SCH-I500" },
				"Samsung Galaxy S Fascinate/Mesmerize");
	}

	protected SamsungGalaxySFascinate(String[] deviceIds, String commercialName) {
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
	
	/**
	 * Stores the setting directly so that existing installs on ICS or newer match the default
	 * above; other releases run the parent's step.
	 */
	@Override
	public void upgradeTo0_38_1(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidIcsOrNewer())  
			SettingsMgr.getInstance(deviceCtx.context).setUseOldMobileCountingInterface(true); 
		else
			super.upgradeTo0_38_1(deviceCtx);		
	}	
}
