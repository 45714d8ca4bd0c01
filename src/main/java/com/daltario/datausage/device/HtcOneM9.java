/*
 * HTC One M9 device that never defaults to the old counting interface from API 21 on, reversing
 * DefaultDevice, which returns true there. Below 21, and for TrafficStats use, it follows
 * DefaultDevice.
 */
package com.daltario.datausage.device;

public class HtcOneM9 extends DefaultDevice {
    public HtcOneM9() {
        super(new String[] { "HTC One M9" }, "HTC One M9");
    }
    
    protected HtcOneM9(String[] modelNames, String commercialName) {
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
        // For example, API 22 gives false where DefaultDevice would give true; API 19 gives false
        // with TrafficStats available and true without it.
        return ctx.onAndroidLollipopOrNewer() ? false : super.getDefaultUseOldMobileCountingInterface(ctx);
    }
    
}
