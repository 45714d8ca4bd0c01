/*
 * Registration point for AppDataUsageListener instances, where register and unregister each return
 * a boolean outcome.
 */
package com.daltario.datausage.report;

/**
 * Counts per-app traffic and tells its AppDataUsageListeners.
 */
public interface AppDataUsageSource {
	boolean registerAppDataUsageListener(AppDataUsageListener listener);
	boolean unregisterAppDataUsageListener(AppDataUsageListener listener);
}
