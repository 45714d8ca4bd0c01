/*
 * Asus PadFone 2 device whose overrides all switch on Android ICS (API 14) or newer. There it
 * reads "rmnet_usb0" as the mobile interface, skips TrafficStats and defaults to the old counting
 * interface. Below 14 each call defers to DefaultDevice.
 */
package com.daltario.datausage.device;

public class AsusPadFone2 extends DefaultDevice {
    
    public AsusPadFone2() {
        super(new String[] { "PadFone 2" }, "Asus PadFone 2");
    }
    
    protected AsusPadFone2(String[] modelNames, String commercialName) {
        super(modelNames, commercialName);
    }
    
    public String getMobileNetworkInterfaceName(DeviceContext ctx) {
        // For example, apiLevel 15 gives "rmnet_usb0", while apiLevel 10 falls through to
        // NetHelper's pseudo-file probe.
        return ctx.onAndroidIcsOrNewer() 
                ? "rmnet_usb0" 
                : super.getMobileNetworkInterfaceName(ctx);
    }

    public boolean useTrafficStatsFunctions(DeviceContext ctx) {
        return ctx.onAndroidIcsOrNewer() 
                ? false 
                : super.useTrafficStatsFunctions(ctx);
    }

    public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        return ctx.onAndroidIcsOrNewer() 
                ? true 
                : super.getDefaultUseOldMobileCountingInterface(ctx);
    }
    
}
