/*
 * Galaxy Tab 10.1 profile that only supplies its product identifiers and takes all behaviour from
 * SamsungGalaxy.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyTab10_1 extends SamsungGalaxy {
	public SamsungGalaxyTab10_1() {
		super(new String[] { "GT-P7500", "GT-P7501", "GT-P750*" },
				"Samsung Galaxy Tab 10.1");
	}

	protected SamsungGalaxyTab10_1(String[] products, String commercialName) {
		super(products, commercialName);
	}
}
