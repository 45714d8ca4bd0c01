package com.daltario.datausage.service;

import android.text.format.DateUtils;
import android.util.Log;

/**
 * This class exists to check that the Monitor thread from NetMonitorService
 * remains alive and healthy. If not, it asks NetMonitorService to restart it.
 */
class MonitorThreadHealthChecker {

	/**
	 * The delay since last check where we consider the monitor thread may not
	 * be dead - it is granted (poll interval) plus (this extra inactive time).
	 * Set to 10 minutes.
	 */
	private static final long EXTRA_INACTIVE_TIME = 10 * DateUtils.MINUTE_IN_MILLIS;

	/** Time to wait after a failed attempt to restart the Monitor thread. */
	private static final long TIME_BEFORE_CHECKING_AFTER_RESTART_MONITOR_THREAD_NOK = 5 * DateUtils.MINUTE_IN_MILLIS;

	/**
	 * Time to wait after a successful attempt to restart the Monitor thread.
	 */
	private static final long TIME_BEFORE_CHECKING_AFTER_RESTART_MONITOR_THREAD_OK = 1 * DateUtils.MINUTE_IN_MILLIS;

	/** Test mode flag. */
	private static final boolean TEST_MODE = false;

	private static final String TAG = "3gw.MThreadHealthChkr";

	/** Max time to wait for the checker thread to die, in ms. */
	private static final long MAX_TIME_TO_DIE = 2000;

	/** Tells the thread to stop. */
	private volatile boolean stopRequest;

	private static final String THREAD_NAME = "3GW Health checker";

	/** Thread in charge checking that Monitor thread is healthy. */
	private volatile Thread monitorThreadHealthCheckerThread;

	/** Pointer to the NetMonitorService. */
	private final NetMonitorService netMonitorService;

	/** Time of last check where the Monitor thread was seen healthy. */
	private long lastCheckOkMs;

	public MonitorThreadHealthChecker(NetMonitorService netMonitorService) {
		this.netMonitorService = netMonitorService;
		monitorThreadHealthCheckerThread = null;
		stopRequest = false;
		lastCheckOkMs = 0;
	}

	public synchronized boolean startCheckingMonitorThreadHealth() {

		// A new thread starts only if none exists or the previous one has died. Returns false
		// while a checker is already running.
		boolean started = (monitorThreadHealthCheckerThread == null || !monitorThreadHealthCheckerThread
				.isAlive());

		if (started) {
			stopRequest = false;
			monitorThreadHealthCheckerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					doRun();
				}
			});
			monitorThreadHealthCheckerThread.setName(THREAD_NAME);
			monitorThreadHealthCheckerThread.start();
		}

		return started;
	}

	/**
	 * Stop checking the monitor thread health - if it was running.
	 * 
	 * @return true if the monitor thread health checker was running and was
	 *         stopped.
	 */
	public synchronized boolean stopCheckingMonitorThreadHealth() {

		// Kept locally: the thread clears the field itself as it ends
		Thread checkerThread = monitorThreadHealthCheckerThread;
		boolean stopped = (checkerThread != null && checkerThread.isAlive());

		if (stopped) {
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "Request thread to STOP...");
			// The flag is set before the interrupt, so the woken thread sees it at the loop test
			// instead of sleeping another full period.
			stopRequest = true;
			checkerThread.interrupt();
			try {
				// Waits at most 2000 ms. The thread may still be alive when join returns, yet the
				// reference is cleared anyway.
				checkerThread.join(MAX_TIME_TO_DIE);
			} catch (InterruptedException e) {
			}

			Log.i(TAG, "MonitorThreadHealthChecker stopped");
			monitorThreadHealthCheckerThread = null;
		}

		return stopped;
	}

	/**
	 * Run method for the thread.
	 */
	public void doRun() {
		Log.i(TAG, "MonitorThreadHealthChecker started.");

		try {
			// This gives the monitor thread time to get going before the first check. An interrupt
			// cuts the wait short.
			Thread.sleep(10 * DateUtils.SECOND_IN_MILLIS);
		} catch (InterruptedException e) {
		}

		while (!stopRequest) {

			long sleepDurationMs;

			String monitorThreadInactiveMsg = checkMonitorThreadHealth();
			if (monitorThreadInactiveMsg != null) {

				boolean monitorThreadWasInactiveWhileConnected = netMonitorService
						.getNetworkMonitor().isConnectedToMobileNetwork();

				String context = String
						.format("while %sconnected to mobile",
								(monitorThreadWasInactiveWhileConnected) ? ""
										: "not ");

				String errorMsg = String.format(
						"%s - %s\nthread last iteration: %tc",
						monitorThreadInactiveMsg, context,
						netMonitorService.getThreadLastIterationMs());

				Log.e(TAG, errorMsg);

				try {
					// A successful restart is rechecked after 1 minute, a failed one after 5
					// minutes.
					netMonitorService.restartMonitorThread();
					sleepDurationMs = TIME_BEFORE_CHECKING_AFTER_RESTART_MONITOR_THREAD_OK;

				} catch (Exception e) {
					sleepDurationMs = TIME_BEFORE_CHECKING_AFTER_RESTART_MONITOR_THREAD_NOK;
					Log.e(TAG, String.format(
							"Failed to restart Monitor thread (will try again in %d ms): %s: %s",
							sleepDurationMs, e.getClass().getName(), e
									.getMessage()));
				}

			} else {
				// monitor thread seems healthy
				sleepDurationMs = netMonitorService.getPollInterval();

				if (Log.isLoggable(TAG, Log.DEBUG)) {
					double timeSinceLastPass = ((double) (System
							.currentTimeMillis() - netMonitorService
							.getThreadLastIterationMs())) / 1000;
					Log.d(TAG, String
							.format("monitor thread seems OK (alive %.1f "
									+ "sec ago), will sleep %d ms",
									timeSinceLastPass, sleepDurationMs));
				}
			}

			try {
				Thread.sleep(sleepDurationMs);
			} catch (InterruptedException e) {
			}
		}

		// Only its own reference: a checker started since then stays known to stop
		if (monitorThreadHealthCheckerThread == Thread.currentThread())
			monitorThreadHealthCheckerThread = null;
		Log.i(TAG, "MonitorThreadHealthChecker stopped.");
	}

	private String checkMonitorThreadHealth() {

		String errorMessage;
		Thread monitorThread = netMonitorService.getMonitorThread();

		if (monitorThread == null) {
			errorMessage = "Monitor thread stopped";

		} else if (!monitorThread.isAlive()) {
			errorMessage = "Monitor thread not alive";

		} else {
			/*
			 * Both a minimum inactive time and the poll interval must have
			 * elapsed, for the monitor thread to be considered missing.
			 */
			boolean isActive = true;

			long now = System.currentTimeMillis();
			// For example, a 60000 ms poll interval gives 60000 + 600000 = 660000 ms (11 minutes).
			long minAllowedTimeSinceActiveMs = netMonitorService
					.getPollInterval() + EXTRA_INACTIVE_TIME;
			long threadLastIterationTimeMs = netMonitorService
					.getThreadLastIterationMs();

			// If the last OK check is older than the allowance, the thread must have iterated
			// since that check. Otherwise it counts as inactive only when its last iteration is
			// older than the allowance. lastCheckOkMs starts at 0, so the first check takes this
			// branch.
			if (now > (lastCheckOkMs + minAllowedTimeSinceActiveMs)) {
				// long since last OK check: the thread must have iterated since
				if (threadLastIterationTimeMs > lastCheckOkMs) {
					isActive = true;
				} else {
					isActive = false;
				}
			} else {
				if (now > threadLastIterationTimeMs
						+ minAllowedTimeSinceActiveMs) {
					isActive = false;
				}
			}

			if (isActive == false) {
				String interruptInfo = "stuck?";
				if (monitorThread.isInterrupted()) {
					interruptInfo += "interrupt pending";
				}
				errorMessage = String.format("Monitor thread inactive (%s)",
						interruptInfo);
			} else {
				errorMessage = null;
				// Updated only on success, so a failing check keeps the earlier reference time.
				lastCheckOkMs = now;
			}
		}
		return errorMessage;
	}
}
