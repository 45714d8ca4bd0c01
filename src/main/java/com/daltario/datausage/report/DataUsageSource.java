/*
 * Registration point for DataUsageListener instances, where each call returns a boolean.
 */
package com.daltario.datausage.report;

/**
 * Counts traffic and tells its DataUsageListeners.
 */
public interface DataUsageSource {
	boolean registerDataUsageListener(DataUsageListener l);
	boolean unregisterDataUsageListener(DataUsageListener l);
}
