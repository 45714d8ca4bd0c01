/*
 * Fallback device for unrecognized models and base class for the concrete devices. It registers
 * under the pattern "*" and answers interface-name queries by NetHelper's pseudo-file probing,
 * using the Android Context held in DeviceContext. It enables TrafficStats and picks the counting
 * interface from API level and TrafficStats availability. All upgradeTo hooks are empty, so
 * subclasses override only the ones needing a settings migration and can call super for the no-op.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.net.NetHelper;
import com.daltario.datausage.net.NetworkMonitor;

/**
 * Default device for all devices and models that we don't know anything about.
 * 
 */
public class DefaultDevice extends AbstractDeviceImpl {

    private static final String COMMERCIAL_NAME = "Default Device";

    /**
     * Shared instance created when the class is initialized.
     */
    public static DefaultDevice INSTANCE = new DefaultDevice();
    
    public static final String MODEL_NAME = "";
    
    /**
     * DeviceMgr treats a trailing "*" as a prefix pattern and strips it, so this device registers
     * as a pattern with no required prefix.
     */
    public static final String MODEL_ROOT_NAME = "*";


    public DefaultDevice() {
        // Subclasses pass exact model names; this constructor passes only the pattern.
        super(new String[] { MODEL_ROOT_NAME }, COMMERCIAL_NAME);
    }

    protected DefaultDevice(String[] modelNames, String commercialName) {
        super(modelNames, commercialName);
    }

    /* (non-Javadoc)
     * @see com.daltario.datausage.device.AbstractDeviceImpl#needsReCheckMobileCountingMethod(com.daltario.datausage.device.DeviceContext)
     */
    @Override
    public boolean needsReCheckMobileCountingMethod(DeviceContext ctx) {
        // Never asks for the counting method to be re-checked.
        return false;
    }
    
    public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // True on API 21 or newer regardless of TrafficStats; below that, true only when
        // NetworkMonitor reports the TrafficStats methods missing. For example, API 19 with
        // TrafficStats available gives false.
        return ctx.onAndroidLollipopOrNewer() || !NetworkMonitor.trafficStatsMethodsAvailable();
    }

    @Override
    public boolean useTrafficStatsFunctions(DeviceContext ctx) {
        return true;
    }
    
    public String getMobileNetworkInterfaceName(DeviceContext ctx) {

        // Delegates to NetHelper with the Context stored in ctx; subclasses override this for
        // models with a fixed interface name.
        return NetHelper.getMobileNetworkInterfaceNameViaPseudoFilesMethod(ctx.context);
    }
    @Override
    public String getWimaxNetworkInterfaceName(DeviceContext ctx) {
    	return NetHelper.getWimaxNetworkInterfaceNameViaPseudoFilesMethod(ctx.context);
    }
    @Override
    public String getWifiNetworkInterfaceName(DeviceContext ctx) {
    	return NetHelper.getWifiNetworkInterfaceNameViaPseudoFilesMethod(ctx.context);
    }
    @Override
    public void upgradeTo0_34_0(DeviceContext ctx) { }
    
    @Override
    public void upgradeTo0_37_1(DeviceContext ctx) { }
    @Override
    public void upgradeTo0_38_0(DeviceContext ctx) { }
    
    @Override
    public void upgradeTo0_38_1(DeviceContext ctx) { }

    @Override
    public void upgradeTo0_38_2(DeviceContext ctx) { }

    @Override
    public void upgradeTo0_38_5(DeviceContext ctx) { }

    @Override
    public void upgradeTo0_38_8(DeviceContext ctx) { }
}
