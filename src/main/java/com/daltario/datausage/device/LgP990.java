/*
 * LG P990 device that reports "vsnet0" as the mobile interface from API 18 onward and otherwise
 * inherits everything from DefaultDevice.
 */
package com.daltario.datausage.device;

public class LgP990 extends DefaultDevice {
    
    public LgP990() {
        super(new String[] { "LG-P990" }, "LG LG-P990");
    }
    
    protected LgP990(String[] modelNames, String commercialName) {
        super(modelNames, commercialName);
    }

    @Override
    public String getMobileNetworkInterfaceName(DeviceContext ctx) {
    	// Reads the public apiLevel field directly, the same value getApiLevel returns; for
    	// example, 17 falls back to NetHelper probing.
    	return (ctx.apiLevel >= DeviceContext.ANDROID_4_3_API_LEVEL)
    			? "vsnet0" : super.getMobileNetworkInterfaceName(ctx);
    }
}
