package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class HtcRaider extends DefaultDevice {
    public HtcRaider() {
        // The trailing "*" makes this a root rule, so any model whose key starts with "HTCX710A"
        // maps here.
        super(new String[] { "HTC-X710a*" }, "HTC Raider");
    }
    
    protected HtcRaider(String[] modelNames, String commercialName) {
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
     * On ICS and newer, sets the stored setting to match getDefaultUseOldMobileCountingInterface.
     * Older releases keep the inherited no-op.
     */
    @Override
    public void upgradeTo0_38_1(DeviceContext ctx) {
        // Fix wrong settings determined by default settings method
        if (ctx.onAndroidIcsOrNewer()) {
            SettingsMgr settings = SettingsMgr.getInstance(ctx.context);
            settings.setUseOldMobileCountingInterface(true);
        } else {
            super.upgradeTo0_38_1(ctx);
        }
    }
}
