/*
 * Registers the SM-G925F model id as Galaxy S6 Edge, with every behaviour inherited from
 * DefaultDevice.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyS6Edge extends DefaultDevice {

	public SamsungGalaxyS6Edge() {
		super(new String[] { "SM-G925F"
		},

		"Samsung Galaxy S6 Edge");
	}

	protected SamsungGalaxyS6Edge(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
}
