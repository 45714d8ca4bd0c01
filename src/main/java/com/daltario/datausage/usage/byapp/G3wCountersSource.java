/*
 * Returns one uid's per-app counters as a long array for the given period type and usage type.
 */
package com.daltario.datausage.usage.byapp;

import com.daltario.datausage.usage.UsageCounters.PeriodType;
import com.daltario.datausage.usage.UsageCounters.UsageType;

/**
 * Gives the per-app counters for a period and a usage type.
 */
public interface G3wCountersSource {
	long[] getAppUsageForPeriodAndType(int uid, PeriodType periodType, UsageType usageType);
}
