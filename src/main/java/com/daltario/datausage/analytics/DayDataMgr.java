/*
 * Implementations hand out the current day's data and call each listener back when another day's
 * data takes its place.
 */
package com.daltario.datausage.analytics;

/**
 * Keeps the current day's data and tells its listeners when a day's data is loaded or created.
 */
public interface DayDataMgr {

	interface Listener {
		void onDayDataLoadedOrCreated(DayData dayData);
	}

	DayData getDayData();
	void registerDayDataListener(Listener listener);
}
