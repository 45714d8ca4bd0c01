/*
 * Describes the Android emulator, matched by model name "sdk", and reports "eth0" for the mobile,
 * WiMAX and Wi-Fi interfaces alike, so all traffic counting reads that one interface; every other
 * behavior comes from DefaultDevice.
 */
package com.daltario.datausage.device;

/**
 * Android emulator device; all network interfaces map to a single dummy interface.
 *
 */
public class AndroidEmulator extends DefaultDevice {
	
	public static final String MODEL_NAME = "sdk";
	
    /**
     * The single name returned by all three interface queries.
     */
    private static final String DUMMY_INTERFACE = "eth0";
	
	
	public AndroidEmulator() {
		super(new String[] { MODEL_NAME }, "Android Emulator");
	}
	
	protected AndroidEmulator(String[] modelNames, String commercialName) {
		super(modelNames, commercialName);
	}
	
	/* (non-Javadoc)
	 * @see com.daltario.datausage.device.DefaultDevice#getMobileNetworkInterfaceName(com.daltario.datausage.device.DeviceContext)
	 */
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		// Ignores ctx, unlike DefaultDevice, which probes through NetHelper.
		return DUMMY_INTERFACE;
	}

	/* (non-Javadoc)
	 * @see com.daltario.datausage.device.DefaultDevice#getWimaxNetworkInterfaceName(com.daltario.datausage.device.DeviceContext)
	 */
	public String getWimaxNetworkInterfaceName(DeviceContext ctx) {
		return DUMMY_INTERFACE;
	}
	
	/* (non-Javadoc)
	 * @see com.daltario.datausage.device.DefaultDevice#getWifiNetworkInterfaceName(com.daltario.datausage.device.DeviceContext)
	 */
	public String getWifiNetworkInterfaceName(DeviceContext ctx) {
		return DUMMY_INTERFACE;
	}

}
