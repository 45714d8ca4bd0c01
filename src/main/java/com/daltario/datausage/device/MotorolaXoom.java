/*
 * Device profile for the Xoom model id that names the mobile interface rmnet1 on every Android
 * release and always asks for the mobile counting method to be rechecked.
 */
package com.daltario.datausage.device;

public class MotorolaXoom extends DefaultDevice {

	public MotorolaXoom() {
		super(new String[] { "Xoom" },
				"Motorola Xoom 4G");
	}

	protected MotorolaXoom(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceCtx) {
		return "rmnet1";
	}

	@Override
	public boolean needsReCheckMobileCountingMethod(DeviceContext deviceCtx) {
		return true;
	}
}
