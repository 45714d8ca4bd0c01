/*
 * HTC One (M7) device that reads mobile traffic from "rmnet_usb0" on API 21 or newer; its
 * counting-interface and TrafficStats answers equal DefaultDevice's at every level.
 */
package com.daltario.datausage.device;

public class HtcOneM7 extends DefaultDevice {
    public HtcOneM7() {
        super(new String[] { "HTC One" }, "HTC One (M7)");
    }
    
    protected HtcOneM7(String[] modelNames, String commercialName) {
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
        // From API 21 DefaultDevice also returns true, so the result matches it at every level.
        return ctx.onAndroidLollipopOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }

    @Override
    public String getMobileNetworkInterfaceName(DeviceContext ctx) {
        // Below 21 the interface name comes from NetHelper's pseudo-file probe.
        return ctx.onAndroidLollipopOrNewer() ? "rmnet_usb0" : super.getMobileNetworkInterfaceName(ctx);
    }
}
