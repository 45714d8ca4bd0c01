package com.daltario.datausage.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * 时间改变检测的具体实现
 * 
 */
public class TimeChangeDetectorImpl implements TimeChangeDetector {

	private static final String TAG = "3gw.TimeChgDetectorImpl";

	// Guards day change tracking
	private static Object lock = new Object();
	/***
	 * Keep track of day change (previous day is used to call back with day
	 * changed)
	 */
	private Calendar currentDayAt00h00;
	/** Singleton instance */
	private static TimeChangeDetectorImpl singleton = null;
	/** Time change listeners */
	private List<WeakReference<TimeChangeDetector.Listener>> listeners;

	/** Returns TimeChangeDetectorImpl singleton instance (creating it if needed). */
	public static synchronized TimeChangeDetectorImpl createOrGetInstance(Context serviceContext) {
		// Create and register singleton as needed
		if (singleton == null) {
			// The context is used only on this first call. Later calls return the existing
			// instance and ignore their argument, so the receiver is registered once.
			singleton = new TimeChangeDetectorImpl(serviceContext);
		}

		return singleton;
	}

	/***
	 * 获取实例。
	 * 
	 * @return the singleton instance
	 */
	public static synchronized TimeChangeDetectorImpl getInstance() {
		if (singleton == null) {
			// This accessor never creates the instance, so createOrGetInstance must have run
			// first.
			throw new G3WatchdogException(TAG, "Can't get TimeChangeDetectorImpl singleton: not created yet.");
		}
		return singleton;
	}

	/**
	 * Create instance. 创建实例。应该创建一个单例
	 * 
	 * @param serviceContext
	 *            (needed to register for time change notification).
	 */
	private TimeChangeDetectorImpl(Context serviceContext) {
		// 记录当前日期的零点，用于检测日期变化
		currentDayAt00h00 = Util.getTodayAt00h00();

		// 注册系统时间通知：
		// -用户设置的日期/时间。
		// -时区变化。时区变化通常伴随着当地日期/时间改变。
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

		// This class never unregisters the receiver, so it is registered on the application
		// context, which lives as long as the singleton, not on the (service) context passed in.
		serviceContext.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("Received %s -> local date = %s", intent.getAction(),
							Util.formatDateTimeMedium(Calendar.getInstance())));
				}

				processTimeZoneOrTimeChangeIntent(intent);
			}
		}, filter);

		// 构造侦听器列表
		listeners = new ArrayList<WeakReference<TimeChangeDetector.Listener>>();
	}

	/**
	 * 检查每天零点的改变。
	 */
	public boolean checkDayChange() {
		// The static lock keeps this check and intent handling from overlapping, so each day
		// change is reported once. Listeners are called while the lock is held.
		synchronized (lock) {
			// Get current day 0:00:00
			Calendar todayAt00h00 = Util.getTodayAt00h00();

			// Check for day change  是否过了0:00
			boolean dayChanged = todayAt00h00.compareTo(currentDayAt00h00) != 0;

			// Notify listeners of date change if needed
			if (dayChanged) {
				// Any difference counts as a change, including a clock set backwards. For example,
				// old 00:00 on the 5th and new 00:00 on the 3rd still notifies. The old day is
				// passed before it is replaced.
				notifyListenersOfDayChange(currentDayAt00h00, todayAt00h00);

				// Update current day
				currentDayAt00h00 = todayAt00h00;
			}

			return dayChanged;
		}
	}

	/***
	 * 处理时区或时间改变的 Intent，并向侦听器发送回调。
	 * 
	 * @param intent
	 */
	private void processTimeZoneOrTimeChangeIntent(Intent intent) {
		TimeChangeCause cause;
		String action = intent.getAction();

		// Lock order is always lock, then listeners; other paths take listeners alone. Listeners
		// get onTimeChanged before any onDayChanged the same change triggers.
		synchronized (lock) {
			// Get cause
			if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				cause = TimeChangeCause.TIME_ZONE_CHANGED;
			} else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
				cause = TimeChangeCause.TIME_SET;
			} else {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("onReceive: invalid intent action (%s)", action));
				}
				// Only the two filtered actions are expected. Anything else is dropped without a
				// day check.
				return;
			}

			// Notify listeners of time change
			notifyListenersOfTimeChange(cause);

			// Check for date change if needed
			checkDayChange();
		}
	}

	/***
	 * 通知监听器时间发生了变化。
	 * 
	 * @param cause
	 */
	private void notifyListenersOfTimeChange(TimeChangeCause cause) {
		synchronized (listeners) {
			boolean mustPurge = false;
			// Notify listeners
			for (WeakReference<TimeChangeDetector.Listener> wrListener : listeners) {
				TimeChangeDetector.Listener listener = wrListener.get();

				// Purge dead listeners if needed
				if (listener == null) {
					// Dead entries are only flagged here, because removing inside the for-each
					// would throw ConcurrentModificationException.
					mustPurge = true;
					continue;
				}

				// Invoke callback (ignoring exceptions)
				try {
					// A failing listener is skipped so the remaining ones are still called.
					listener.onTimeChanged(cause);
				} catch (Exception e) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Unable to invoke listener's onTimeChanged() => ignored.");
					}
				}
			}

			// Purge if needed
			if (mustPurge) {
				// The purge re-enters the listeners monitor, which Java locks allow.
				purgeTimeChangeListeners();
			}
		}
	}

	/***
	 * 通知侦听器日期是否已更改。
	 * 
	 * @param oldDayAt00h00
	 * @param newDayAt00h00
	 */
	private void notifyListenersOfDayChange(Calendar oldDayAt00h00, Calendar newDayAt00h00) {
		synchronized (listeners) {
			boolean mustPurge = false;
			// Notify listeners
			for (WeakReference<TimeChangeDetector.Listener> wrListener : listeners) {
				TimeChangeDetector.Listener listener = wrListener.get();

				// Purge dead listeners if needed
				if (listener == null) {
					mustPurge = true;
					continue;
				}

				// Invoke callback (ignoring exceptions)
				try {
					listener.onDayChanged(oldDayAt00h00, newDayAt00h00);
				} catch (Exception e) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Unable to invoke day changed listener's onDayChanged() => ignored.");
					}
				}
			}

			// Purge if needed
			if (mustPurge) {
				purgeTimeChangeListeners();
			}
		}
	}

	/** Purge time change listeners: removes stale references. */
	private void purgeTimeChangeListeners() {
		synchronized (listeners) {
			Iterator<WeakReference<TimeChangeDetector.Listener>> i = listeners.iterator();

			while (i.hasNext()) {
				TimeChangeDetector.Listener listener = i.next().get();

				if (listener == null) {
					i.remove();
				}
			}
		}
	}

	//
	// TimeChangeDetector overrides
	//

	@Override
	public boolean registerTimeChangeListener(TimeChangeDetector.Listener listenerToRegister) {
		// Always purge list first
		purgeTimeChangeListeners();

		synchronized (listeners) {
			// Add listener to list if not already present
			for (WeakReference<TimeChangeDetector.Listener> wrListener : listeners) {
				// Listeners are compared by identity, so an equal but distinct object is added
				// again.
				if (wrListener.get() == listenerToRegister) {
					return false; // Listener previously registered
				}
			}

			// Only a weak reference is kept. Callers must hold the listener strongly, or it
			// silently stops receiving callbacks.
			listeners.add(new WeakReference<TimeChangeDetector.Listener>(listenerToRegister));
		}

		// Listener added
		return true;
	}

	@Override
	public boolean unregisterTimeChangeListener(TimeChangeDetector.Listener listenerToUnregister) {
		boolean removed = false;
		boolean mustPurge = false;

		synchronized (listeners) {
			// Find listener, if present
			for (WeakReference<TimeChangeDetector.Listener> wrListener : listeners) {
				TimeChangeDetector.Listener registeredListener = wrListener.get();

				// Purge dead listeners if needed
				if (registeredListener == null) {
					mustPurge = true;
					continue;
				}

				// Clear reference if registered listener
				if (registeredListener == listenerToUnregister) {
					// Clearing turns the entry dead so the purge below removes it. Nothing is
					// removed during the loop.
					wrListener.clear();
					removed = true;
					break;
				}
			}

			// Purge if listener removed or if previously purged needed
			if (removed || mustPurge) {
				purgeTimeChangeListeners();
			}
		}

		// Returns false if the listener was never registered or was already collected.
		return removed;
	}
}
