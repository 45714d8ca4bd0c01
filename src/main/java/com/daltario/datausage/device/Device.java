/*
 * Describes, per device model, whether the traffic-stats functions or the old mobile counting
 * interface are used and which interface names carry mobile, WiMAX and Wi-Fi traffic, each answer
 * possibly depending on a DeviceContext. It also has one hook for each upgrade step named in its
 * methods.
 */
package com.daltario.datausage.device;

/**
 * A device profile: how traffic is counted on that model, and its upgrade steps.
 */
public interface Device {
	String getCommercialName();
	String[] getModelNames();
	boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx);
	boolean useTrafficStatsFunctions(DeviceContext ctx);
	boolean needsReCheckMobileCountingMethod(DeviceContext ctx);
	String getMobileNetworkInterfaceName(DeviceContext ctx);
	String getWimaxNetworkInterfaceName(DeviceContext ctx);
	String getWifiNetworkInterfaceName(DeviceContext ctx);
	void upgradeTo0_34_0(DeviceContext ctx);
	void upgradeTo0_37_1(DeviceContext ctx);
	void upgradeTo0_38_0(DeviceContext ctx);
	void upgradeTo0_38_1(DeviceContext ctx);
	void upgradeTo0_38_2(DeviceContext ctx);
	void upgradeTo0_38_5(DeviceContext ctx);
	void upgradeTo0_38_8(DeviceContext ctx);
}
