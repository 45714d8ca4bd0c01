/*
 * Receives running totals of an app's foreground time and session count, keyed by its uid.
 */
package com.daltario.datausage.analytics;

/**
 * Told of an app's time in the foreground and its session count.
 */
public interface AppAnalyticsListener {
	void onAnalyticsChanged(int appUid, long timeSpentOnForegroundMs, int sessionCount);
}
