/*
 * GT-I9300 profile: on ICS itself, and no other release, it disables TrafficStats and defaults to
 * the old mobile counting interface; other releases follow SamsungGalaxyS3.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxyS3I9300 extends SamsungGalaxyS3 {
	
	public SamsungGalaxyS3I9300() {		
		super(new String[] { "GT-I9300", "GT-I9300*" }, 
				"Samsung Galaxy S3 GT-I9300");
	}

	protected SamsungGalaxyS3I9300(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceCtx) {
		return deviceCtx.onAndroidIcs() ? false : super.useTrafficStatsFunctions(deviceCtx);
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceCtx) {
		return deviceCtx.onAndroidIcs() ? true : super.getDefaultUseOldMobileCountingInterface(deviceCtx);
	}
	
	/**
	 * The 0.38.8 upgrade step rewrites the stored setting: Jelly Bean or newer turns the old
	 * counting interface off, ICS turns it on, and earlier releases run the parent's step.
	 */
	@Override
	public void upgradeTo0_38_8(DeviceContext deviceCtx) {
		SettingsMgr settingsMgr = SettingsMgr.getInstance(deviceCtx.context);
		
		if (deviceCtx.onAndroidJellyBeanOrNewer()) {
			settingsMgr.setUseOldMobileCountingInterface(false);
		}
		else if (deviceCtx.onAndroidIcs()) {
			settingsMgr.setUseOldMobileCountingInterface(true);
		}
		else {
			super.upgradeTo0_38_8(deviceCtx);
		}
	}
}
