/*
 * Loads, stores, deletes, clears and imports AppUsage rows, with startTransaction, commit and
 * rollback exposed so callers can group several calls.
 */
package com.daltario.datausage.usage.byapp;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Store of the per-app usage counters.
 */
public interface AppUsageDao {
	List<AppUsage> loadAppUsages();
	void storeAppUsages(Collection<AppUsage> appUsages);
	void storeAppUsage(AppUsage appUsage);
	boolean deleteAppUsage(int uid);
	int clear();
	void importData(List<String> lines, Calendar backupDate);
	void startTransaction();
	void commit();
	void rollback();
}
