/*
 * LG GT540 Swift device that always reports "rmnet0" as its mobile interface at any API level and
 * otherwise behaves as DefaultDevice.
 */
package com.daltario.datausage.device;

public class LgSwift extends DefaultDevice {
    
    public LgSwift() {
        super(new String[] { "GT540" }, "LG GT540 swift");
    }
    
    protected LgSwift(String[] modelNames, String commercialName) {
        super(modelNames, commercialName);
    }

    @Override
    public String getMobileNetworkInterfaceName(DeviceContext ctx) {
    	// Fixed name: ctx is unused and NetHelper is never probed.
    	return "rmnet0";
    }
}
