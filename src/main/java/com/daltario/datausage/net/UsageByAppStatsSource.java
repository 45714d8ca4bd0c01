/*
 * Reports per-app traffic for a uid as a long array, and also per interface name through the
 * detailed call.
 */
package com.daltario.datausage.net;

/**
 * A source of per-app traffic numbers.
 */
public interface UsageByAppStatsSource {
	String getId();
	boolean isAvailable();
	boolean hasDetailedStats();
	boolean refresh();
	long[] getTrafficNumbersForApp(int uid);
	long[] getDetailedTrafficNumbersForApp(String ifaceName, int uid);
}
