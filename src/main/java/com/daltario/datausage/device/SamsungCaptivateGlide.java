/*
 * Registers two model id entries under the name Samsung Captivate Glide, overriding nothing, so
 * all behaviour comes from DefaultDevice.
 */
package com.daltario.datausage.device;

public class SamsungCaptivateGlide extends DefaultDevice {

	public SamsungCaptivateGlide() {		
		super(new String[] { "SAMSUNG-SGH-I927*", "SGH-i927*" }, 
				"Samsung Captivate Glide");
	}

	protected SamsungCaptivateGlide(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
}
