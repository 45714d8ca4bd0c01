/*
 * Describes the Motorola Moto G family: it registers its model ids and a display name, and on
 * Lollipop or newer it defaults to the old mobile counting interface, otherwise inheriting
 * DefaultDevice behaviour.
 */
package com.daltario.datausage.device;

public class MotorolaMotoG extends DefaultDevice {

	public MotorolaMotoG() {
		super(new String[] { "XT1032", "XT1033", "XT103*"
				, "Moto G", "XT1063", "XT1064", "XT1068", "XT1069"
				, "XT106*"
		},

		"Motorola Moto G");
	}

	protected MotorolaMotoG(String[] deviceIds, String commercialName) {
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
}
