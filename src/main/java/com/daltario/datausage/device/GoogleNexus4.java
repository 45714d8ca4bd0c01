/*
 * Google Nexus 4 device that changes behavior only on API 21 or newer, where it reads mobile
 * traffic from "rmnet_usb0" and defaults to the old counting interface. Below 21 both questions go
 * to DefaultDevice, and TrafficStats use always matches DefaultDevice.
 */
package com.daltario.datausage.device;

/**
 * Devices reporting "Nexus 4" as model name.
 * 
 */
public class GoogleNexus4 extends DefaultDevice {
		
	public GoogleNexus4() {
		super(new String[] { "Nexus 4" }, "Google Nexus 4");
	}
	
	protected GoogleNexus4(String[] modelNames, String commercialName) {
		super(modelNames, commercialName);
	}

	/* (non-Javadoc)
	 * @see com.daltario.datausage.device.DefaultDevice#getMobileNetworkInterfaceName(com.daltario.datausage.device.DeviceContext)
	 */
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
        // For example, API 21 gives "rmnet_usb0", while API 19 uses NetHelper's pseudo-file probe.
        return ctx.onAndroidLollipopOrNewer() ? "rmnet_usb0" : super.getMobileNetworkInterfaceName(ctx);
	}
	
	/* (non-Javadoc)
	 * @see com.daltario.datausage.device.DefaultDevice#useTrafficStatsFunctions(com.daltario.datausage.device.DeviceContext)
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		// Returns DefaultDevice's answer, true.
		return super.useTrafficStatsFunctions(ctx);
	}
	
	/* (non-Javadoc)
	 * @see com.daltario.datausage.device.DefaultDevice#getDefaultUseOldMobileCountingInterface(com.daltario.datausage.device.DeviceContext)
	 */
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // Gives the same result as DefaultDevice, which also returns true from API 21; below 21,
        // the TrafficStats availability check decides.
        return ctx.onAndroidLollipopOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
	}
	
}
