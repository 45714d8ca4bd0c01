/*
 * Each callback carries an app uid, the time to add since the previous callback, the session phase
 * and the event time.
 */
package com.daltario.datausage.analytics;

/**
 * Told of the app in the foreground: its uid, the time credited to it and its session state.
 */
public interface AppWatcherListener {

	enum SessionState { START_SESSION, IN_SESSION, END_SESSION }

	void onAppStateChanged(int appUid, long deltaTimeMs, SessionState sessionState, long timestamp);
}
