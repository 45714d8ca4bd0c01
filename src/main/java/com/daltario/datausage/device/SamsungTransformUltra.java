/*
 * Device profile inheriting from SamsungGalaxy, with its own product identifiers and ppp0 as the
 * fixed mobile interface name; the wifi name stays inherited.
 */
package com.daltario.datausage.device;

public class SamsungTransformUltra extends SamsungGalaxy {
	public SamsungTransformUltra() {
		super(new String[] { "SPH-M930", "SPH-M930*" }, "Samsung Transform Ultra");
	}

	protected SamsungTransformUltra(String[] products, String commercialName) {
		super(products, commercialName);
	}

	/**
	 * M930: 'ppp0' for mobile; 
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceContext) {
		return "ppp0";
	}
}
