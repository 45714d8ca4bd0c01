package com.daltario.datausage.device;

public class SamsungRepp extends DefaultDevice {
	public SamsungRepp() {
		super(new String[] { "SCH-R680" }, "Samsung Repp");		
	}

	protected SamsungRepp(String[] products, String commercialName) {
		super(products, commercialName);		
	}
	
	/**
	 * Default : not old = false
	 */
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return false;
	}
	
	/**
	 * On this device, the TrafficStats methods are used.
	 */
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
			return true;
	}
}
