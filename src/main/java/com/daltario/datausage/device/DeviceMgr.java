package com.daltario.datausage.device;

import android.os.Build;

import com.daltario.datausage.error.G3WatchdogException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Perform operations with concrete Device implementations
 *
 */
public class DeviceMgr {
	
	private static final String TAG = "3gw.DeviceMgr";
	
	private Device[] devices;
	
	/**
	 * Host device description
	 */
	private Device hostDevice;
	
	/**
	 * Map for device lookup by: simple model name or root model name
	 */
	private Map<String, Device> modelNameToDeviceMap, rootModelNameToDeviceMap;
	
	/**
	 * Sorted list of root model names
	 */
	private List<String> rootModelNameList;
	
	/**
	 * Built lazily, under the class lock, on the first getInstance call.
	 */
	private static DeviceMgr singleton = null;
	
    public static synchronized DeviceMgr getInstance() {
    	if (singleton == null) {
    		singleton = new DeviceMgr(Devices.getSupportedDevices());
    	}
    	return singleton;
    }
    
    private DeviceMgr(Device[] devices) {
    	assert devices != null;
    	this.devices = devices;
    	// Must run before the host lookup, because it builds the maps that the lookup reads.
    	processDeviceModelNames();
    	hostDevice = getDeviceFromModelName(Build.MODEL);
    }
    
    /**
     * Get device from model name
     * @param modelName as specified by android.os.Build.MODEL
     * @return device
     */
    public Device getDeviceFromModelName(String modelName) {
    	// Tries an exact key first, then the first root key that is a prefix of it, then the
    	// default device. Example: "HTC-X710a" becomes "HTCX710A", finds no exact entry, and
    	// matches root "HTCX710A".
    	String modelNameKey = getKeyForModelName(modelName);
    	Device dev = this.modelNameToDeviceMap.get(modelNameKey);
    	if (dev == null) {
    		// Test root device names
    		for (String rootModelName : this.rootModelNameList) {
    			if (modelNameKey.startsWith(rootModelName)) {
    				dev = this.rootModelNameToDeviceMap.get(rootModelName);
    				break;
    			}
    		}
    		if (dev == null) {
    			// Returns default device if none has been found
    			dev = this.rootModelNameToDeviceMap.get(DefaultDevice.MODEL_NAME);
    		}
    	}
    	return dev;
    }
    
    /**
     * Get host device
     * @return host device
     */
    public Device getHostDevice() {
    	return hostDevice;
    }
    
    /**
     * Drops spaces and hyphens and upper-cases, so "LG-D855" and "lg d855" both give "LGD855".
     * Underscores are kept.
     */
    private String getKeyForModelName(String modelName) {
    	return modelName.replaceAll("[ \\-]", "").toUpperCase();
    }
    
    private void processDeviceModelNames() {
    	modelNameToDeviceMap = new HashMap<String, Device>();
    	rootModelNameToDeviceMap = new HashMap<String, Device>();
    	rootModelNameList = new ArrayList<String>();
    	boolean defaultDeviceFound = false;
    	for (Device dev : devices) {
    		for (String modelName : dev.getModelNames()) {
    			assert modelName.length() > 0;
    			String modelNameKey = getKeyForModelName(modelName);
    			assert modelNameKey.length() > 0;
    			Device duplicatedDeviceDefinedAs = null;
    			// A trailing "*" marks a root (prefix) rule. The star is removed to form the key.
    			if (modelNameKey.endsWith(DefaultDevice.MODEL_ROOT_NAME)) {
    				// Root model
    				String rootModelNameKey = modelNameKey.substring(0, modelNameKey.length() - 1);
    				// A bare "*" root stands for the default device.
    				if (rootModelNameKey.length() == 0) {
    					defaultDeviceFound = true;
    				}
    				if (rootModelNameToDeviceMap.containsKey(rootModelNameKey)) {
    					duplicatedDeviceDefinedAs = rootModelNameToDeviceMap.get(rootModelNameKey);
    				} else {
    					rootModelNameToDeviceMap.put(rootModelNameKey, dev);
    					rootModelNameList.add(rootModelNameKey);
    				}
    			} else {
    				// Simple model
    				if (modelNameToDeviceMap.containsKey(modelNameKey)) {
    					duplicatedDeviceDefinedAs = modelNameToDeviceMap.get(modelNameKey);
    				} else {
    					modelNameToDeviceMap.put(modelNameKey, dev);
    				}
    			}
    			// Two names that normalise to the same key are rejected when the manager is built,
    			// e.g. "LG-D855" and "LGD855".
    			if (duplicatedDeviceDefinedAs != null) {
    				throw new G3WatchdogException(TAG, "Duplicate model name \"%s\" for device %s (already used in %s)", modelNameKey, 
    						dev.getCommercialName(),
    						duplicatedDeviceDefinedAs.getCommercialName());
    			}
    		}
    	}
    	// Guarantees a default entry, so getDeviceFromModelName always finds a device.
    	if (!defaultDeviceFound) {
    		// Add default device
    		rootModelNameToDeviceMap.put(DefaultDevice.MODEL_NAME, new DefaultDevice());
			rootModelNameList.add(DefaultDevice.MODEL_NAME);
    	}
    	
    	// Sort root model names in descending order, to have "HTC-X710a*"
    	//  considered as "HTC-X710a", and not as "HTC" (so the longest name takes precedence)
		Collections.sort(rootModelNameList, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				// Descending order puts every key before its own prefixes, e.g. "HTCX710A" before
				// "HTC". The most specific root therefore matches first.
				return rhs.compareTo(lhs);
			}
		});
    }
    
}
