/*
 * Lets listeners be added and removed; each call answers with a boolean result.
 */
package com.daltario.datausage.analytics;

/**
 * Watches the app in the foreground and tells its AppWatcherListeners.
 */
public interface AppWatcherSource {
	boolean registerListener(AppWatcherListener listener);
	boolean unregisterListener(AppWatcherListener listener);
}
