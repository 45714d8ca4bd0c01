/*
 * Galaxy Proclaim profile that never uses TrafficStats and, before ICS, defaults to the old mobile
 * counting interface.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxyProclaim extends DefaultDevice {

	public SamsungGalaxyProclaim() {		
		super(new String[] { "SCH-S720C", "SCH-S720*" },
				"Samsung Galaxy Proclaim");
	}

	protected SamsungGalaxyProclaim(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceCtx) {
		return false;
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidPreIcs()) 
			return true;
		else
			return super.getDefaultUseOldMobileCountingInterface(deviceCtx);
	}
	
	/**
	 * During the 0.38.0 upgrade step, pre-ICS devices get the old counting interface written
	 * straight into the settings, matching the default above, while newer devices run the parent's
	 * upgrade.
	 */
	@Override
	public void upgradeTo0_38_0(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidPreIcs()) 
			SettingsMgr.getInstance(deviceCtx.context).setUseOldMobileCountingInterface(true);
		else
			super.upgradeTo0_38_0(deviceCtx);
	}	
}
