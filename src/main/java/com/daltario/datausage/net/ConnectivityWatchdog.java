package com.daltario.datausage.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

// Background thread that asks the ConnectivityChecker to check the connectivity every
// pollingInterval seconds.

public class ConnectivityWatchdog extends Handler implements Runnable {

	public interface ConnectivityChecker {
		void checkConnectivity(boolean openConnectionIfNeeded, boolean forceCheck);
	}

	private static final String TAG = "3gw.ConnectivityDog";

	private ConnectivityChecker connectivityChecker;
	private long pollingInterval;

	private boolean stopRequested;

	private Thread thread;

	/**
	 * pollingInterval is in seconds; run() multiplies it by 1000 for Thread.sleep.
	 */
	public ConnectivityWatchdog(ConnectivityChecker connectivityChecker, long pollingInterval) {
		this.connectivityChecker = connectivityChecker;
		this.pollingInterval = pollingInterval;
		this.stopRequested = false;

		thread = new Thread(this);
	}

	public void start() {
		// Guards against starting a running thread twice; an ended thread can't be started again.
		if(!thread.isAlive()) {
			if(thread.getState() == Thread.State.TERMINATED) {
				thread = new Thread(this);
			}
			thread.start();
		}
	}

	public void stop() {
		if(thread.isAlive()) {
			// Set before interrupting so that, once woken from sleep, the loop sees it and exits
			// without sending a message.
			stopRequested = true;
			thread.interrupt();

			if(Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Connectivity watchdog thread interrupted");
			}
		}
	}

	// --- Implementation of java.lang.Runnable (thread) -------------------------------------------------

	public void run() {
		if(Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, String.format("Connectivity watchdog thread started (polling interval=%d sec)", pollingInterval));
		}

		while(!stopRequested) {
			try {
				Thread.sleep(pollingInterval * 1000);
				// Posts to this Handler, so checkConnectivity runs on the Looper thread the
				// watchdog was created on, not on the polling thread.
				sendEmptyMessage(0);
			} catch(InterruptedException e) {
				// don't send a message to the handler
			}
		}

		stopRequested = false;
		if(Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "Connectivity watchdog thread stopped.");
		}
	}

	// Runs on the handler's thread

	public void handleMessage (Message msg) {
		if(Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "Connectivity watchdog: time to check connectivity");
		}

		connectivityChecker.checkConnectivity(true, true);
	}
}
