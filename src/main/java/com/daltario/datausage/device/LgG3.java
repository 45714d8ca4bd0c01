/*
 * LG G3 device registered under three exact model names, which DeviceMgr normalizes to keys such
 * as "LGD855". Its overrides return what DefaultDevice would: TrafficStats enabled, and the old
 * counting interface from API 21 or when TrafficStats methods are missing.
 */
package com.daltario.datausage.device;

/**
 * LG G3 devices. Supported models: 
 *  LG-D855, LG-D850, LG-D851
 * 
 */
public class LgG3 extends DefaultDevice {
    
    public LgG3() {
        super(new String[] { "LG-D855", "LG-D850", "LG-D851" }, "LG G3");
    }
    
    protected LgG3(String[] modelNames, String commercialName) {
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
        // The same Lollipop check DefaultDevice applies first, so results match it.
        return ctx.onAndroidLollipopOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }

}
