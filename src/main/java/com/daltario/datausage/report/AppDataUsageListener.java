/*
 * One update round, in order: onPreAppUsagesUpdated gets the usage type and the round's
 * UpdateTrafficInfo, onAppUsageUpdated gets each app uid with raw and adjusted rx and tx deltas,
 * and onPostAppUsagesUpdated ends the round.
 */
package com.daltario.datausage.report;

import com.daltario.datausage.net.NetworkMonitor.UpdateTrafficInfo;
import com.daltario.datausage.usage.UsageCounters.UsageType;

/**
 * Told of per-app traffic: once before an update, once per app, once after it.
 */
public interface AppDataUsageListener {
	void onPreAppUsagesUpdated(UsageType usageType, UpdateTrafficInfo updateGlobalUsageInfo);
	void onAppUsageUpdated(int appUid, UsageType usageType, long rxDelta, long txDelta,
			long rxAdjustedDelta, long txAdjustedDelta);
	void onPostAppUsagesUpdated();
}
