/*
 * Registry for clock listeners: onTimeChanged tells whether the time or the time zone was set, and
 * onDayChanged gives the old and the new day at midnight.
 */
package com.daltario.datausage.util;

import java.util.Calendar;

/**
 * Tells its listeners of a change of the clock, the time zone or the day.
 */
public interface TimeChangeDetector {

	enum TimeChangeCause { TIME_SET, TIME_ZONE_CHANGED }

	interface Listener {
		void onTimeChanged(TimeChangeCause cause);
		void onDayChanged(Calendar oldDayAt00h00, Calendar newDayAt00h00);
	}

	boolean registerTimeChangeListener(Listener listener);
	boolean unregisterTimeChangeListener(Listener listener);
}
