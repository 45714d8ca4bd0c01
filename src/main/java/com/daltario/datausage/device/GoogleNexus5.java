/*
 * Google Nexus 5 device whose overrides give the same answers as DefaultDevice. TrafficStats stays
 * enabled, and the old counting interface is chosen on API 21 or newer, or otherwise only when the
 * TrafficStats methods are missing.
 */
package com.daltario.datausage.device;

/**
 * Devices reporting "Nexus 5" as model name
 * 
 */
public class GoogleNexus5 extends DefaultDevice {
		
	public GoogleNexus5() {
		super(new String[] { "Nexus 5" }, "Google Nexus 5");
	}
	
	protected GoogleNexus5(String[] modelNames, String commercialName) {
		super(modelNames, commercialName);
	}
	
	/* (non-Javadoc)
	 * @see com.daltario.datausage.device.DefaultDevice#useTrafficStatsFunctions(com.daltario.datausage.device.DeviceContext)
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		// Returns true through DefaultDevice.
		return super.useTrafficStatsFunctions(ctx);
	}
	
	/* (non-Javadoc)
	 * @see com.daltario.datausage.device.DefaultDevice#getDefaultUseOldMobileCountingInterface(com.daltario.datausage.device.DeviceContext)
	 */
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // The Lollipop branch repeats DefaultDevice's own first condition, so results match it at
        // every API level.
        return ctx.onAndroidLollipopOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
	}
}
