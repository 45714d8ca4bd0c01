/*
 * Archos 80 G9 device that, on any API level, defaults to the old mobile counting interface and
 * turns off the TrafficStats functions.
 */
package com.daltario.datausage.device;

public class Archos80G9 extends DefaultDevice {
    
    public Archos80G9() {
        super(new String[] { "archos 80G9" }, "Samsung Repp");
    }
    
    protected Archos80G9(String[] modelNames, String commercialName) {
        super(modelNames, commercialName);
    }

    public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // Unconditional, unlike DefaultDevice, which decides from API level and TrafficStats
        // availability.
        return true;
    }
    
    public boolean useTrafficStatsFunctions(DeviceContext ctx) {
        return false;
    }
}
