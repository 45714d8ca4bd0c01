package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class HtcVelocity4G extends DefaultDevice {
    public HtcVelocity4G() {
        // Root rule with key "HTCVELOCITY4G", so any model starting with that, spaced or
        // hyphenated, maps here.
        super(new String[] { "HTC Velocity 4G*" }, "HTC Velocity 4G");
    }
    
    protected HtcVelocity4G(String[] modelNames, String commercialName) {
        super(modelNames, commercialName);
    }
    
    /**
     * Don't use TrafficStats functions on Android 4.0 and newer
     */
    public boolean useTrafficStatsFunctions(DeviceContext ctx) {
        return ctx.onAndroidIcsOrNewer() 
                ? false 
                : super.useTrafficStatsFunctions(ctx);
    }
    
    /**
     * Use old mobile counting interface on Android 4.0 and newer
     */
    public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        return ctx.onAndroidIcsOrNewer() 
                ? true  
                : super.getDefaultUseOldMobileCountingInterface(ctx);
    }
    
    /**
     * Same as HtcRaider but at the 0.37.1 step: on ICS and newer, the stored setting is set to the
     * old interface.
     */
    @Override
    public void upgradeTo0_37_1(DeviceContext ctx) {
        // Fix wrong settings determined by default settings method
        if (ctx.onAndroidIcsOrNewer()) {
            SettingsMgr settings = SettingsMgr.getInstance(ctx.context);
            settings.setUseOldMobileCountingInterface(true);
        } else {
            super.upgradeTo0_37_1(ctx);
        }
    }
}
