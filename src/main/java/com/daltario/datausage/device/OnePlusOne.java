/*
 * Registers the A0001 model id as OnePlus One with no overrides, so DefaultDevice answers every
 * query.
 */
package com.daltario.datausage.device;

public class OnePlusOne extends DefaultDevice {

	public OnePlusOne() {
		super(new String[] { "A0001" },
				"OnePlus One");
	}

	protected OnePlusOne(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
}
