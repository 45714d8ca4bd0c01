/*
 * Receives, per usage type, the received and sent bytes counted since the previous update.
 */
package com.daltario.datausage.report;

import com.daltario.datausage.usage.UsageCounters.UsageType;

/**
 * Told of the traffic counted since the previous update, per usage type.
 */
public interface DataUsageListener {
	void onUsageUpdated(UsageType usageType, long rxDelta, long txDelta);
}
