/*
 * SM-G900F variant of the S5 profile that, unlike its parent, does not default to the old mobile
 * counting interface on Lollipop or newer; interface names still follow SamsungGalaxyS5.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyS5_SMG900F extends SamsungGalaxyS5 {

	public SamsungGalaxyS5_SMG900F() {
		super(new String[] { "SM-G900F" },

				"Samsung Galaxy S5 (SM-G900F variant)");
	}

	protected SamsungGalaxyS5_SMG900F(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidLollipopOrNewer()) return false;

		return super.getDefaultUseOldMobileCountingInterface(deviceCtx);
	}
}
