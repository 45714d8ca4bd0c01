/*
 * Device profile that only supplies its product identifiers and display name, inheriting all
 * behaviour from SamsungGalaxy.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyTab8_9 extends SamsungGalaxy {
	public SamsungGalaxyTab8_9() {
		super(new String[] { "GT-P7300", "GT-P7310", "GT-P7300*", 
				"SGH-I957" }, "Samsung Galaxy Tab 10.1");
	}

	protected SamsungGalaxyTab8_9(String[] products, String commercialName) {
		super(products, commercialName);
	}
}
