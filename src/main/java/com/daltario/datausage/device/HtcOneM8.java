/*
 * HTC One M8 device whose two overrides give the same results as DefaultDevice. DeviceMgr lookup
 * keys drop spaces and hyphens but keep the underscore, so this model matches under the key
 * "HTCONE_M8".
 */
package com.daltario.datausage.device;

public class HtcOneM8 extends DefaultDevice {
    public HtcOneM8() {
        super(new String[] { "HTC One_M8" }, "HTC One M8");
    }
    
    protected HtcOneM8(String[] modelNames, String commercialName) {
        super(modelNames, commercialName);
    }

    /* (non-Javadoc)
     * @see com.daltario.datausage.device.DefaultDevice#useTrafficStatsFunctions(com.daltario.datausage.device.DeviceContext)
     */
    @Override
    public boolean useTrafficStatsFunctions(DeviceContext ctx) {
        // Returns DefaultDevice's true.
        return super.useTrafficStatsFunctions(ctx);
    }
    
    /* (non-Javadoc)
     * @see com.daltario.datausage.device.DefaultDevice#getDefaultUseOldMobileCountingInterface(com.daltario.datausage.device.DeviceContext)
     */
    @Override
    public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // Same rule as DefaultDevice, whose first condition is this same Lollipop check.
        return ctx.onAndroidLollipopOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }
}
