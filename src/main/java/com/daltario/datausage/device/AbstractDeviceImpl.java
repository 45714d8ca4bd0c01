/*
 * Base implementation of Device that stores the model names and commercial name identifying each
 * device, and makes every device-specific query and upgrade hook throw ShouldImplementException
 * tagged with TAG. DefaultDevice in this package overrides all of those methods. Concrete devices
 * that extend DefaultDevice therefore only override what differs for their model, and never reach
 * these throwing bodies.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.error.ShouldImplementException;
import com.daltario.datausage.util.Util;

public class AbstractDeviceImpl implements Device {
    /**
     * Passed to each ShouldImplementException so the failure points at this class.
     */
    private static final String TAG = "3gw.AbstrDeviceImpl";
    
    /**
     * Model names this device matches; the constructor asserts at least one is given.
     */
    protected String[] modelNames;
    protected String commercialName;
    
    
    protected AbstractDeviceImpl(String[] modelNames, String commercialName) {
        // Only checked when the JVM runs with assertions enabled; otherwise a null or empty array
        // is stored as is.
        assert modelNames != null && modelNames.length > 0;
        this.modelNames = modelNames;
        this.commercialName = commercialName;
    }
    
    public String toString() {
        // For example, commercial name "LG G3" gives "<Device LG G3 (...)>", with the model list
        // rendered by Util.
        return String.format("<Device %s (%s)>", 
                commercialName, Util.objArrayToString(this.modelNames));
    }
    
    public String getCommercialName() {
        return commercialName;
    }
    
    public String[] getModelNames() {
        // Returns the stored array itself, so callers share it with this object.
        return this.modelNames;
    }
    
    public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // Every query and hook from here on throws in the same way, so a subclass that skips an
        // override fails at the call instead of returning a guessed value.
        throw new ShouldImplementException(TAG);
    }
    
    public boolean useTrafficStatsFunctions(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }
    
    public boolean needsReCheckMobileCountingMethod(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }
    
    public String getMobileNetworkInterfaceName(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }
    
    public String getWimaxNetworkInterfaceName(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }
    
    public String getWifiNetworkInterfaceName(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }
    
    /**
     * The upgradeTo hooks take a DeviceContext and return nothing; each one also throws here until
     * overridden.
     */
    public void upgradeTo0_34_0(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }
    
    public void upgradeTo0_37_1(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }
    
    public void upgradeTo0_38_0(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }
    
    public void upgradeTo0_38_1(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }

    public void upgradeTo0_38_2(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }

    public void upgradeTo0_38_5(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }

    public void upgradeTo0_38_8(DeviceContext ctx) {
        throw new ShouldImplementException(TAG);
    }
}
