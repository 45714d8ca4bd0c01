/*
 * Galaxy S5 profile that on Lollipop or newer defaults to the old mobile counting interface and
 * uses rmnet1 as the mobile interface for SM-G900V builds; other cases keep DefaultDevice's
 * answers.
 */
package com.daltario.datausage.device;

import android.os.Build;

public class SamsungGalaxyS5 extends DefaultDevice {

	public SamsungGalaxyS5() {
		super(new String[] { "SM-G900H"
				, "SM-G900V"
				, "SM-G900*"
		},

		"Samsung Galaxy S5");
	}

	protected SamsungGalaxyS5(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceCtx) {
		return super.useTrafficStatsFunctions(deviceCtx);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidLollipopOrNewer()) return true;

		return super.getDefaultUseOldMobileCountingInterface(deviceCtx);
	}

	@Override
	public String getMobileNetworkInterfaceName(DeviceContext deviceCtx) {
	    // The release and the build model must both match, so an SM-G900H on Lollipop still gets
	    // the parent's name.
	    if (deviceCtx.onAndroidLollipopOrNewer()) {
			if (Build.MODEL != null && Build.MODEL.startsWith("SM-G900V")) {
				return "rmnet1";
			}
		}

		return super.getMobileNetworkInterfaceName(deviceCtx);
	}
}
