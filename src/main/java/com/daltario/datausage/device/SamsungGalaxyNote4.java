/*
 * Galaxy Note 4 profile: from Lollipop the old mobile counting interface is the default, and the
 * mobile interface name depends on the API level and the build model.
 */
package com.daltario.datausage.device;

import android.os.Build;

public class SamsungGalaxyNote4 extends DefaultDevice {

	public SamsungGalaxyNote4() {
		super(new String[] { "SM-N910F"
				, "SM-N910C"
				, "SM-N910*"
		},

		"Samsung Galaxy Note 4");
	}

	protected SamsungGalaxyNote4(String[] deviceIds, String commercialName) {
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
		// At exactly the 4.4 API level, every variant matched here uses rmnet_data0.
		if (deviceCtx.apiLevel == DeviceContext.ANDROID_4_4_API_LEVEL) {
			return "rmnet_data0";
		}

		// From API level 20 only models starting with SM-N910F keep rmnet_data0, so an SM-N910C on
		// API 21 falls through to DefaultDevice.
		if (deviceCtx.apiLevel >= 20 && Build.MODEL != null && Build.MODEL.startsWith("SM-N910F")) {
			return "rmnet_data0";
		}

		return super.getMobileNetworkInterfaceName(deviceCtx);
	}
}
