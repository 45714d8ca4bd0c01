/*
 * Galaxy S Aviator profile whose choices before ICS depend on whether the device is on 4G; from
 * ICS onward it defers to DefaultDevice for naming, TrafficStats use, the counting default and the
 * 0.38.0 upgrade.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxySAviator extends DefaultDevice {

	public SamsungGalaxySAviator() {		
		super(new String[] { "SCH-R930" },
				"Samsung Galaxy S Aviator");
	}

	protected SamsungGalaxySAviator(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
		
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidPreIcs()) {
			// Before ICS the 4G and non-4G links use different interfaces, so the name is picked
			// on each call from isOn4G.
			return deviceCtx.isOn4G ? "pdpbr1" : "ppp0";
		}
		else {
			return super.getMobileNetworkInterfaceName(deviceCtx);
		}		
	}
	
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceCtx) {
		// before ICS, TrafficStats is only used on 4G
		return !deviceCtx.onAndroidPreIcs() || deviceCtx.isOn4G ? super.useTrafficStatsFunctions(deviceCtx) : false; 
	}
	
	@Override	
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceCtx) {		
		if (deviceCtx.onAndroidPreIcs()) 
			return true;
		else
			return super.getDefaultUseOldMobileCountingInterface(deviceCtx);
	}
	
	/**
	 * The upgrade writes the same pre-ICS setting that the default above returns.
	 */
	@Override
	public void upgradeTo0_38_0(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidPreIcs()) 
			SettingsMgr.getInstance(deviceCtx.context).setUseOldMobileCountingInterface(true);
		else
			super.upgradeTo0_38_0(deviceCtx);		
	}	
}
