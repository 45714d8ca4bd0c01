/*
 * Google Nexus 6 device, matched by model "Nexus 6", with every behavior inherited unchanged from
 * DefaultDevice.
 */
package com.daltario.datausage.device;

/**
 * Devices reporting "Nexus 6" as model name
 * 
 */
public class GoogleNexus6 extends DefaultDevice {
		
	public GoogleNexus6() {
		super(new String[] { "Nexus 6" }, "Google Nexus 6");
	}
	
	protected GoogleNexus6(String[] modelNames, String commercialName) {
		super(modelNames, commercialName);
	}

}
