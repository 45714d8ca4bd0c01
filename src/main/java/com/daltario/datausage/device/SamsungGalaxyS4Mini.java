/*
 * Galaxy S4 Mini profile for three model ids whose one change is that on KitKat or newer the old
 * mobile counting interface is not the default; earlier releases keep DefaultDevice's choice.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyS4Mini extends DefaultDevice {

	public SamsungGalaxyS4Mini() {		
		super(new String[] { "GT-I9195"
				, "GT-I9190"
				, "GT-I9192"
				},
				"Samsung Galaxy S4 Mini");
	}

	protected SamsungGalaxyS4Mini(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceCtx) {
		if (deviceCtx.onAndroidKitKatOrNewer()) 
			return false;
		else
			return super.getDefaultUseOldMobileCountingInterface(deviceCtx);
	}
}
