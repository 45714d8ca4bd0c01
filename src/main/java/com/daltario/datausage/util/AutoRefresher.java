/*
 * Keeps one background thread that asks NetMonitorService to refresh, first at once and then after
 * each sleep of refreshIntervalMs, until told to stop. The one instance is made by
 * createOrGetInstance, which needs a context, and getInstance throws until then. The constructor
 * binds to the service, and requestServiceToRefresh uses the binder while a connection is held,
 * otherwise it sends the ACTION_REFRESH_NOW broadcast. A stop can happen at once, or later by
 * posting this object as a Runnable on a main-thread Handler whose run() stops the thread;
 * startAutoRefresh and stopAutoRefresh first cancel such a pending post. When the interval comes
 * from settings, a receiver picks up changes and interrupts the sleep so the new interval applies.
 */
package com.daltario.datausage.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.settings.SettingsMgr;

/**
 * Asks the service to refresh at configurable, fixed intervals, through its binder
 * when bound, otherwise with the ACTION_REFRESH_NOW broadcast.
 */
public class AutoRefresher implements Runnable {
		private static final String TAG = "3gw.AutoRefresher";

		/**
		 * Bounds for an explicit interval in seconds; the power-off minimum is in milliseconds and
		 * is the floor of the delayed stop computed from settings.
		 */
		public static final int AUTO_REFRESH_INTERVAL_SECS_MIN = 1;
		public static final int AUTO_REFRESH_INTERVAL_SECS_MAX = 5;
		public static final int AUTO_REFRESH_POWER_OFF_MS_MIN = 2 * 1000;
		public static final int AUTO_REFRESH_POWER_OFF_MINUTES_MAX = 5;

		private static final boolean USE_BINDER = true;

		public interface AutoRefreshListener {
				void onAutoRefreshStarted();
				void onAutoRefreshStopped();
		}

		private static int apiLevel = Build.VERSION.SDK_INT;
		// finalize() cleanup is skipped on API 18
		private static final boolean DONT_FINALIZE = (apiLevel == Build.VERSION_CODES.JELLY_BEAN_MR2);

		private static AutoRefresher singleton = null;

		/**
		 * Only the first call's arguments count; later calls return the existing instance and
		 * ignore refreshIntervalSecs.
		 */
		public static synchronized AutoRefresher createOrGetInstance(Context context, int refreshIntervalSecs) {
				if (singleton == null) {
						singleton = new AutoRefresher(context, refreshIntervalSecs);
				}
				return singleton;
		}

		/**
		 * Passing -1 makes the constructor take the interval from settings and follow its changes.
		 */
		public static AutoRefresher createOrGetInstance(Context context) {
				return createOrGetInstance(context, -1);
		}

		/**
		 * Never creates the instance; it throws until createOrGetInstance has run once.
		 */
		public static synchronized AutoRefresher getInstance() {
				if (singleton == null) {
						throw new G3WatchdogException(TAG, "Can't get AutoRefresher singleton: not created yet.");
				}
				return singleton;
		}

		/**
		 * True when the constructor got no positive interval, so the interval comes from
		 * SettingsMgr and a receiver tracks changes.
		 */
		private boolean useSettings;
		private SettingsMgr settingsMgr;
		private Context context;
		private BroadcastReceiver receiver;
		private AutoRefreshListener autoRefreshListener;
		private Handler handler;

		/**
		 * Read by the refresh thread before every sleep and written by the settings receiver.
		 */
		private int refreshIntervalMs;
		private Thread autoRefreshThread;
		/**
		 * Shared by every refresh thread and reset to false on each start, which is why the loop
		 * also checks that it is still the current thread.
		 */
		private boolean stopAutoRefreshThreadRequested;

		/**
		 * True while this object is posted on handler as a delayed stop.
		 */
		private boolean isStopRequestPending;

		/**
		 * Set only while the bound service is connected; null sends refresh requests as broadcasts
		 * instead.
		 */
		private NetMonitorService.ServiceBinder serviceBinder;
		private ServiceConnection mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
						serviceBinder = (NetMonitorService.ServiceBinder)service;
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
						serviceBinder = null;
				}
		};

		/**
		 * Example: refreshIntervalSecs 3 gives 3000 ms and no receiver; 0 or -1 takes the settings
		 * value, so 2 seconds there gives 2000 ms; an explicit 6 throws.
		 */
		private AutoRefresher(Context context, int refreshIntervalSecs) {
				// Keeps the application context, which outlives any activity that creates the
				// singleton.
				this.context = context.getApplicationContext();
				settingsMgr = SettingsMgr.getInstance(this.context);
				useSettings = (refreshIntervalSecs <= 0);

				if (useSettings) {
						refreshIntervalSecs = settingsMgr.getAutoRefreshIntervalSecs();
				} else {
						if (refreshIntervalSecs < AUTO_REFRESH_INTERVAL_SECS_MIN || refreshIntervalSecs > AUTO_REFRESH_INTERVAL_SECS_MAX) {
								throw new G3WatchdogException(TAG, "constructor: refreshIntervalSecs not in [%d, %d] seconds", AUTO_REFRESH_INTERVAL_SECS_MIN, AUTO_REFRESH_INTERVAL_SECS_MAX);
						}
				}
				refreshIntervalMs = refreshIntervalSecs * 1000;

				autoRefreshThread = null;
				stopAutoRefreshThreadRequested = false;
				handler = new Handler(Looper.getMainLooper());

				isStopRequestPending = false;
				autoRefreshListener = null;

				serviceBinder = null;
				if (useServiceBinderToRefreshIfPossible()) {
						Intent bindIntent = new Intent(this.context, NetMonitorService.class);
						// If binding fails, serviceBinder stays null and every refresh goes out as
						// a broadcast.
						if (!this.context.bindService(bindIntent, mConnection, Context.BIND_ADJUST_WITH_ACTIVITY)) {
								if (Log.isLoggable(TAG, Log.WARN)) {
										Log.w(TAG, "Couldn't bind to service, won't use a binder");
								}
						}
				}

				receiver = null;

				if (useSettings) {
						// handle changes to refresh interval in Settings
						receiver = new BroadcastReceiver() {
								@Override
								public void onReceive(Context context, Intent intent) {
										int newAutoRefreshIntervalSecs = settingsMgr.getAutoRefreshIntervalSecs();
										int newRefreshIntervalMs = (newAutoRefreshIntervalSecs * 1000);
										// Only a real change interrupts the thread, since an
										// interrupt cuts the current sleep short and causes an
										// early refresh.
										if (newRefreshIntervalMs != refreshIntervalMs) {
												if (Log.isLoggable(TAG, Log.INFO)) {
														Log.i(TAG, String.format("Changed auto-refresh interval to %s", Util.humanizeDurationMsShort(context, newRefreshIntervalMs)));
												}
												refreshIntervalMs = newRefreshIntervalMs;
												// interrupt autoRefreshThread, it should restart sleeping with new interval
												if (autoRefreshThread != null) {
														autoRefreshThread.interrupt();
												}
										}
								}
						};
						this.context.registerReceiver(receiver, new IntentFilter("com.daltario.datausage.ACTION_SETTINGS_CHANGED"));
				}
		}

		public void setAutoRefreshListener(AutoRefreshListener listener) {
				this.autoRefreshListener = listener;
		}

		/**
		 * Returns true only if a new thread was started, false when one is already alive.
		 */
		public synchronized boolean startAutoRefresh() {
				boolean retval;
				cancelPendingStopRequest(); // just in case

				// Assigns and tests in one step: retval is true when no thread is alive.
				if (retval = !isAutoRefreshing()) {
						stopAutoRefreshThreadRequested = false;
						autoRefreshThread = new Thread(new Runnable() {
								@Override
								public void run() {
										if (Log.isLoggable(TAG, Log.INFO)) {
												Log.i(TAG, String.format("Auto-refresh started (every %s)", Util.humanizeDurationMsShort(context, refreshIntervalMs)));
										}
										// Both listener callbacks run on the refresh thread, not
										// on the main thread.
										if (autoRefreshListener != null) {
												autoRefreshListener.onAutoRefreshStarted();
										}
										// Refreshes first and then sleeps, so the first refresh
										// happens as soon as the thread starts. A thread that is no
										// longer the current one ends, even if a later start has
										// reset the shared stop flag.
										while (!stopAutoRefreshThreadRequested && autoRefreshThread == Thread.currentThread()) {
												requestServiceToRefresh();
												try {
														Thread.sleep(refreshIntervalMs);
												} catch (InterruptedException e) {
														// do nothing
												}
										}
										if (Log.isLoggable(TAG, Log.INFO)) {
												Log.i(TAG, "Auto-refresh stopped");
										}
										if (autoRefreshListener != null) {
												autoRefreshListener.onAutoRefreshStopped();
										}
								}
						});
						// Gives the thread the highest priority its thread group allows.
						autoRefreshThread.setPriority(autoRefreshThread.getThreadGroup().getMaxPriority());
						autoRefreshThread.start();
				}

				return retval;
		}

		/**
		 * Returns true if a live thread was asked to stop; the interrupt wakes its sleep, and it
		 * ends when the loop next checks the flag.
		 */
		public synchronized boolean stopAutoRefresh() {
				cancelPendingStopRequest(); // call this before isAutoRefreshing()

				boolean retval = !isAutoRefreshing();

				if (!retval) {
						if (Log.isLoggable(TAG, Log.DEBUG)) {
								Log.d(TAG, "Auto-refresh requested to stop");
						}
						stopAutoRefreshThreadRequested = true;
						autoRefreshThread.interrupt();
				}

				// Cleared in every case, so isAutoRefreshing reports false at once even while the
				// old thread is still finishing.
				autoRefreshThread = null;

				return !retval;
		}

		public boolean stopAutoRefreshAfterSomeTime() {
				// The settings value in minutes is scaled by Util.MS_PER_MIN; a setting of 0 gives
				// the 2000 ms floor.
				final long delayMs = Math.max(Util.MS_PER_MIN * settingsMgr.getAutoRefreshPowerOffMinutes(), AUTO_REFRESH_POWER_OFF_MS_MIN);
				return stopAutoRefreshAfterSomeTime(delayMs);
		}

		/*
		 * If delayMs is > 0, you have to call cancelPendingStopRequest() or finalize()
		 * when auto-refresh resumed or the activity being hosted by finishes.
		 * Otherwise, the delayed runnable will be run anyway and stop the auto-refresh.
		 */
		public synchronized boolean stopAutoRefreshAfterSomeTime(long delayMs) {
				// Returns true when a stop was posted or done at once, false when nothing runs or
				// the post failed.
				boolean retval = false;
				boolean isAlreadyStopped = !isAutoRefreshing();

				if (!isAlreadyStopped) {
						// A new request replaces any earlier pending one instead of adding a
						// second post.
						cancelPendingStopRequest();

						if (delayMs > 0) {
								if (Log.isLoggable(TAG, Log.INFO)) {
										Log.i(TAG, String.format("Auto-refresh will stop after %s", Util.humanizeDurationMsShort(context, delayMs)));
								}
								// This object is itself the posted Runnable, so
								// removeCallbacks(this) in cancelPendingStopRequest takes it off
								// the queue.
								isStopRequestPending = handler.postDelayed(this, delayMs);
								retval = isStopRequestPending;
						} else {
								isStopRequestPending = false;
								stopAutoRefresh();
								retval = true;
						}
				}

				return retval;
		}

		@Override
		public void run() {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Time to stop auto-refresh!");
				}
				// Runs on the main thread when the delayed stop comes due; clearing the flag first
				// keeps stopAutoRefresh from reporting this stop as canceled.
				isStopRequestPending = false;
				stopAutoRefresh();
		}

		/**
		 * Does nothing unless a delayed stop is posted.
		 */
		public void cancelPendingStopRequest() {
				if (isStopRequestPending) {
						handler.removeCallbacks(this);
						isStopRequestPending = false;
						if (Log.isLoggable(TAG, Log.INFO)) {
								Log.i(TAG, "Delayed auto-refresh stop canceled");
						}
				}
		}

		public boolean isAutoRefreshing() {
				// A thread that has already ended counts as not refreshing.
				return ((autoRefreshThread != null) && autoRefreshThread.isAlive());
		}

		public long getRefreshIntervalMs() {
				return refreshIntervalMs;
		}

		public static boolean useServiceBinderToRefreshIfPossible() {
				return USE_BINDER;
		}

		/**
		 * Runs on the refresh thread; the broadcast carries isAutoRefreshing=true to mark it as
		 * coming from auto-refresh.
		 */
		private void requestServiceToRefresh() {
				if (serviceBinder != null) {
						if (Log.isLoggable(TAG, Log.DEBUG)) {
								Log.d(TAG, "Use BINDER to refresh");
						}
						serviceBinder.refresh(true); // force refresh!
				} else {
						if (Log.isLoggable(TAG, Log.DEBUG)) {
								Log.d(TAG, "Use BROADCAST ACTION_REFRESH_NOW to refresh");
						}
						Intent intent = new Intent("com.daltario.datausage.ACTION_REFRESH_NOW");
						intent.putExtra("isAutoRefreshing", true);
						context.sendBroadcast(intent);
				}
		}

		private void unBindServiceIfBound() {
				if (serviceBinder != null) {
						context.unbindService(mConnection);
						serviceBinder = null;
				}
		}

		@Override
		protected void finalize() throws Throwable {
				if (!DONT_FINALIZE) {
						cancelPendingStopRequest();
						unBindServiceIfBound();
						if (receiver != null) {
								context.unregisterReceiver(receiver);
						}
				}
				super.finalize();
		}
}
