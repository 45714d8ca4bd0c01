package com.daltario.datausage.net.disabling;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.compatibility.Compat;

public class DataEnabledSettingWatcher {
	
	private static final String TAG = "3gw.DataEnabledWatcher";
	public static final String MOBILE_DATA = "mobile_data";
	
	private static Uri uri = Settings.Secure.getUriFor(MOBILE_DATA);
	/**
	 * Static and shared by all watchers. Null means not yet known, so each new watcher's first
	 * non-null reading is broadcast.
	 */
	private static Boolean mobileDataEnabled = null;
	
	private DataEnabledSettingObserver observer;
	private ContentResolver contentResolver;
	private CMDataEnabledSettingObserver cmObserver;
	private Context context;

	public DataEnabledSettingWatcher(Context context) {
		// The application context is kept for the observer callbacks and the polling thread, which
		// outlive the constructor call.
		this.context = context.getApplicationContext();
		// reset latest mobile data enabled state
		mobileDataEnabled = null;
		// update now
		checkDataEnabledSettingState(context);
		// register observer depending on platform/Android version
		observer = null;
		cmObserver = null;
		// Polling is used only on CyanogenMod at SDK 21 or later. There contentResolver and
		// observer stay null, so unregistering only stops the polling thread.
		if (Compat.isCyanogen(context) && Constants.androidSdkLevel >= Build.VERSION_CODES.LOLLIPOP) {
			// on CyanogenMod 5.0+ the setting is polled instead of observed
			cmObserver = new CMDataEnabledSettingObserver();
			cmObserver.start();
		} else {
			contentResolver = context.getContentResolver();
			// new Handler() binds to the calling thread's Looper, so the constructor must run on a
			// thread that has one.
			observer = new DataEnabledSettingObserver(new Handler());
			registerDataEnabledSettingObserver();
		}
	}

	public static Boolean checkDataEnabledSettingState(Context context) {
		Boolean enabled = Compat.getMobileDataEnabledSettingState(context);
		// This is a reference comparison. Equal values match only when both are the cached
		// Boolean.TRUE or Boolean.FALSE instances, as autoboxing produces.
		if (enabled != mobileDataEnabled) {
			// A null reading is stored without a broadcast, so the next non-null reading is always
			// broadcast.
			if (enabled != null) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format(
							"Data Enabled setting change detected -> enabled=%s", enabled));
				}
				
				// broadcast event so that UI and other entities can immediately know about the changes
				Intent dataEnabledChangeIntent = new Intent("com.daltario.datausage.ACTION_MOBILE_DATA_ENABLED_CHANGED");
				// extra param: 'enabled' state
				dataEnabledChangeIntent.putExtra("enabled", enabled.booleanValue());
				context.sendBroadcast(dataEnabledChangeIntent);
			}
			mobileDataEnabled = enabled;
		}
		return enabled;
	}

	/**
	 * Makes the polling observer check quickly for the 'data enabled' state to become the passed
	 * 'targetState', until it does or until the timeout elapses. Does nothing when the setting
	 * is watched by a content observer. Does not block.
	 * @param targetState The desired target state.
	 * @param timeoutTimeMs The maximum time (in milliseconds) to poll quickly.
	 */
	public void waitForState(boolean targetState, long timeoutTimeMs) {
		// Only the polling mode can speed up. With a content observer this does nothing.
		if (cmObserver != null) {
			cmObserver.waitForState(targetState, timeoutTimeMs);
		}
	}

	private class DataEnabledSettingObserver extends ContentObserver {

		public DataEnabledSettingObserver(Handler handler) {
			super(handler);
		}

        @Override
        public void onChange(boolean selfChange) {
        	super.onChange(selfChange);
        	// onChange does not carry the new value, so the setting is read again.
        	checkDataEnabledSettingState(context);
        }
	
	}
	
	private void registerDataEnabledSettingObserver()
	{
		if (observer != null) {
			contentResolver.registerContentObserver(uri, false, observer);
		}
	}

	public void unregisterDataEnabledSettingObserver()
	{
		if (observer != null) {
			contentResolver.unregisterContentObserver(observer);
		}
		// The polling thread ends too
		if (cmObserver != null) {
			cmObserver.stopRequested = true;
			cmObserver.interrupt();
		}
	}

	private class CMDataEnabledSettingObserver extends Thread {

		private static final long FAST_POLL_INTERVAL_MS = 100;
		private static final long NORMAL_POLL_INTERVAL_MS = 5000;

		private Object lock = new Object();
		
		private long pollIntervalMs;
		private long timeoutTimeMs;
		private Boolean targetEnableState;
		private volatile boolean stopRequested;

		@Override
		public void run() {
			resetPollingMode();
			// The thread polls until the watcher is unregistered.
			while (!stopRequested) {
				// do checkDataEnabledSettingState(context) *and* get the current mobile data state
				Boolean currentState = DataEnabledSettingWatcher.checkDataEnabledSettingState(context);
				synchronized (lock) {
					if (targetEnableState != null && currentState == targetEnableState) {
						// we've reached our target enable state
						if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
								"Target enable state (%s) reached", currentState));
						resetPollingMode();
					} else if (timeoutTimeMs > 0 && System.currentTimeMillis() > timeoutTimeMs) {
						// timeout reached while waiting for target enable state
						if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
								"Timeout waiting for target enable state (%s)", currentState));
						resetPollingMode();
					}
				}
				// An interrupt from waitForState ends the sleep early and is swallowed, so the
				// next check runs at once.
				try {
					// sleep different time depending on whether we are waiting for
					// a certain mobile data state or not
					Thread.sleep(pollIntervalMs);
				} catch (InterruptedException e) {}
			}
		}

		public void waitForState(boolean targetState, long timeoutTimeMs) {
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
					"Waiting for target enable state %s (with timeout=%d ms)",
					targetState, timeoutTimeMs));
			synchronized (lock) {
				this.targetEnableState = targetState;
				pollIntervalMs = FAST_POLL_INTERVAL_MS;
				// The relative timeout becomes an absolute deadline: a call at 10000 ms with a
				// 3000 ms timeout gives 13000.
				this.timeoutTimeMs = System.currentTimeMillis() + timeoutTimeMs;
			}
			// wake up so that the sleep() call returns immediately
			interrupt();
		}

		private void resetPollingMode() {
			synchronized (lock) {
				pollIntervalMs = NORMAL_POLL_INTERVAL_MS;
				timeoutTimeMs = 0;
				targetEnableState = null;
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Polling mode reset to normal.");
			}
		}

	}

}
