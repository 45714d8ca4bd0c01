/*
 * Google Nexus 7 device whose answers split API levels three ways. Level 18 and up uses
 * "rmnet_usb0" and TrafficStats with the new counting interface. Levels 16 and 17 turn
 * TrafficStats off and pick the old interface. Any other level defers to DefaultDevice. The
 * upgradeTo0_38_8 hook writes the same split into SettingsMgr.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

/**
 * Devices reporting "Nexus 7" as model name
 * 
 */
public class GoogleNexus7 extends DefaultDevice {
		
	public GoogleNexus7() {
		super(new String[] { "Nexus 7" }, "Google Nexus 7");
	}
	
	protected GoogleNexus7(String[] modelNames, String commercialName) {
		super(modelNames, commercialName);
	}

	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
        // The mobile interface changes only at 18; levels 16 and 17 still use the NetHelper probe.
        return ctx.getApiLevel() >= DeviceContext.ANDROID_4_3_API_LEVEL ? "rmnet_usb0" : super.getMobileNetworkInterfaceName(ctx);
	}
	
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		int apiLevel = ctx.getApiLevel();
		// For example, 18 gives true, 17 gives false, and 15 gives the DefaultDevice value, true.
		return (apiLevel >= DeviceContext.ANDROID_4_3_API_LEVEL) ? true : 
			((apiLevel == DeviceContext.ANDROID_4_1_API_LEVEL || apiLevel == DeviceContext.ANDROID_4_2_API_LEVEL) ? false : super.useTrafficStatsFunctions(ctx));
	}
	
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
		int apiLevel = ctx.getApiLevel();
		// Mirrors the TrafficStats choice: true on 16 and 17, false on 18 and up, even on 21,
		// where DefaultDevice would give true.
		return (apiLevel >= DeviceContext.ANDROID_4_3_API_LEVEL) ? false : 
			((apiLevel == DeviceContext.ANDROID_4_1_API_LEVEL || apiLevel == DeviceContext.ANDROID_4_2_API_LEVEL) ? true : super.getDefaultUseOldMobileCountingInterface(ctx));
	}
	
	@Override
	public void upgradeTo0_38_8(DeviceContext ctx) {
		SettingsMgr settings = SettingsMgr.getInstance(ctx.context);
		int apiLevel = ctx.getApiLevel();
		if (apiLevel >= DeviceContext.ANDROID_4_3_API_LEVEL) {
			settings.setUseOldMobileCountingInterface(false);
		} else if (apiLevel == DeviceContext.ANDROID_4_1_API_LEVEL || apiLevel == DeviceContext.ANDROID_4_2_API_LEVEL) {
			settings.setUseOldMobileCountingInterface(true);
		} else {
			// Use device default
			super.upgradeTo0_38_8(ctx);
		}
	}
}
