/*
 * Device profile whose only change is the default for the old mobile counting interface. It
 * returns false once deviceContext.onAndroidKitKatOrNewer() holds, and otherwise uses the
 * DefaultDevice default.
 */
package com.daltario.datausage.device;

public class SonyXperiaZ extends DefaultDevice {

	public SonyXperiaZ() {
		super(new String[] { "C6603", "C6602", "C660*" }, "Sony Xperia Z");
	}

	protected SonyXperiaZ(String[] products, String commercialName) {
		super(products, commercialName);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		if (deviceContext.onAndroidKitKatOrNewer()) {
			return false;
		} else {
			return super.getDefaultUseOldMobileCountingInterface(deviceContext);
		}
	}
}
