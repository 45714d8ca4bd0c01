/*
 * Turns the raw MOVE_TO_FOREGROUND and MOVE_TO_BACKGROUND events of one time window into
 * START_SESSION, IN_SESSION and END_SESSION callbacks. Between calls it remembers which uid is in
 * the foreground, up to when that uid's time was credited, and when it last went to the
 * background. Each processEvents call queries only from nextEventsStartMs up to now, capped at
 * endMs, then advances that mark. Time is always credited as a difference from creditedUpToMs, so
 * successive callbacks cover adjoining spans. The static helpers check the API level, the
 * usage-stats app-op and the settings screen where it is granted.
 */
package com.daltario.datausage.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.util.Util;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter on top of the Android 5.0+ app usage stats (android.app.usage.UsageStatsManager): reads
 * the foreground/background events of one day and turns them into app sessions for
 * AppWatcherListeners. Reading the events requires the usage-stats app-op (PACKAGE_USAGE_STATS).
 * <p>
 * Each call to processEvents reads the events since the previous call, so an instance keeps the
 * app in the foreground between calls. An event of the same app coming back to the foreground
 * right after it went to the background (another of its activities) continues its session.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AndroidUsageStatsAdapter {
	private static final String TAG = "3gw.UsageStatsAdapter";

	private Context context;
	private UsageStatsManager usageStatsManager;
	private long nextEventsStartMs;     // events before this time were processed
	private long endMs;                 // end of the day the events are read for
	private int foregroundAppUid;       // 0: no app known in the foreground
	private long creditedUpToMs;        // foreground time of foregroundAppUid is credited up to this time
	private long pendingBackgroundMs;   // time foregroundAppUid went to the background, 0 if it did not

	/**
	 * Foreground tracking starts empty, so an app already in the foreground at startMs is seen
	 * only from its next event.
	 */
	public AndroidUsageStatsAdapter(Context context, long startMs, long endMs) {
		this.context = context.getApplicationContext();
		usageStatsManager = (UsageStatsManager) this.context.getSystemService(Context.USAGE_STATS_SERVICE);
		this.nextEventsStartMs = startMs;
		this.endMs = endMs;
		foregroundAppUid = 0;
		pendingBackgroundMs = 0;
	}

	public static boolean canBeUsedOnThisDevice() {
		return Constants.androidSdkLevel >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * True if the usage-stats app-op is allowed to this app; when the op is left to its default
	 * mode, the PACKAGE_USAGE_STATS permission decides.
	 */
	public static boolean hasPackageUsageStatsPermission(Context context) {
		if (!canBeUsedOnThisDevice())
			return false;
		try {
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			// checkOpNoThrow returns a mode instead of throwing for a denied op.
			int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
			if (mode == AppOpsManager.MODE_DEFAULT)
				return context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
			return mode == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG, String.format("Can't check usage stats app-op: %s", e));
			return false;
		}
	}

	/**
	 * True if a settings screen lets the user grant usage access to apps.
	 */
	public static boolean isUsageAccessSettingsActivityAvailable(Context context) {
		return canBeUsedOnThisDevice() && context.getPackageManager().resolveActivity(
				new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), PackageManager.MATCH_DEFAULT_ONLY) != null;
	}

	public static void explainHowToManuallyGrantPermission(Activity activity) {
		Util.info(activity, "To count time and data per app, open the system Settings, find \"Apps with usage access\" "
				+ "(under Security or Apps), select %s and allow usage access.",
				activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
	}

	/**
	 * Reads the events since the previous call (up to now, within the day) and tells the listeners
	 * of the session changes, as AppWatcher does with its own checks: END_SESSION of the app that
	 * leaves the foreground, START_SESSION of the app that enters it, and IN_SESSION with the time
	 * spent by the app still in the foreground at the end of the read.
	 *
	 * @param purgeListeners if true, references to listeners that were garbage collected are removed
	 *                       from the list
	 * @return true if at least one foreground or background event was read
	 */
	public boolean processEvents(boolean purgeListeners, List<WeakReference<AppWatcherListener>> listeners) {
		// Reads stop at now or at endMs, whichever comes first; once endMs has passed, calls find
		// nothing new.
		long readEndMs = Math.min(System.currentTimeMillis(), endMs);
		// An empty window, such as a second call in the same millisecond or any call after endMs
		// was reached, returns without touching state.
		if (readEndMs <= nextEventsStartMs)
			return false;
		UsageEvents events;
		try {
			// A query failure leaves nextEventsStartMs unchanged, so the same window is read again
			// on the next call.
			events = usageStatsManager.queryEvents(nextEventsStartMs, readEndMs);
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG, String.format("Can't query usage events: %s", e));
			return false;
		}
		boolean eventsRead = false;
		if (events != null) {
			// One Event object is reused for every getNextEvent call.
			UsageEvents.Event event = new UsageEvents.Event();
			while (events.hasNextEvent()) {
				events.getNextEvent(event);
				int eventType = event.getEventType();
				// Other event types neither count as read nor move the read mark.
				if (eventType != UsageEvents.Event.MOVE_TO_FOREGROUND && eventType != UsageEvents.Event.MOVE_TO_BACKGROUND)
					continue;
				eventsRead = true;
				long timestamp = event.getTimeStamp();
				// The mark moves just past each event before the package check, so events of
				// unknown packages are not read again either.
				nextEventsStartMs = Math.max(nextEventsStartMs, timestamp + 1);
				int appUid = getAppUid(event.getPackageName());
				// Packages whose uid can't be found are skipped, and they don't end the current
				// session.
				if (appUid == 0)
					continue;
				if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
					// Background events of other apps are ignored; the tracked app's departure is
					// only remembered, so its session can go on if it comes right back.
					if (appUid == foregroundAppUid)
						pendingBackgroundMs = timestamp;
				} else if (appUid == foregroundAppUid) {
					// another activity of the same app: its session goes on, the gap is not credited
					if (pendingBackgroundMs > 0)
						notifyListeners(purgeListeners, listeners, appUid, pendingBackgroundMs - creditedUpToMs, AppWatcherListener.SessionState.IN_SESSION, pendingBackgroundMs);
					// Crediting restarts at the return, so the background gap is never counted.
					// Example: credited to 1000, background at 5000 and foreground at 5200 give an
					// IN_SESSION of 4000, and crediting resumes at 5200.
					creditedUpToMs = timestamp;
					pendingBackgroundMs = 0;
				} else {
					// A new app ends the previous session, at its background time if known, else
					// one ms before this foreground event, so sessions don't overlap.
					if (foregroundAppUid != 0)
						endForegroundSession(purgeListeners, listeners, timestamp - 1);
					foregroundAppUid = appUid;
					creditedUpToMs = timestamp;
					// The start credits no time; the app's time counts from its foreground
					// timestamp.
					notifyListeners(purgeListeners, listeners, appUid, 0, AppWatcherListener.SessionState.START_SESSION, timestamp);
				}
			}
		}
		// Advances the mark to the read end even when no event came, since the query covered that
		// window.
		nextEventsStartMs = Math.max(nextEventsStartMs, readEndMs);
		if (foregroundAppUid != 0) {
			// The tracked app went to the background and did not return within this read, so its
			// session ends at its background time; a later return starts a new session.
			if (pendingBackgroundMs > 0) {
				endForegroundSession(purgeListeners, listeners, pendingBackgroundMs);
			} else if (readEndMs > creditedUpToMs) {
				// An app still in the foreground gets its time up to the read end now, so time
				// shows up between reads. Example: credited to 10000 with a read end of 70000
				// gives an IN_SESSION of 60000.
				notifyListeners(purgeListeners, listeners, foregroundAppUid, readEndMs - creditedUpToMs, AppWatcherListener.SessionState.IN_SESSION, readEndMs);
				creditedUpToMs = readEndMs;
			}
		}
		return eventsRead;
	}

	/**
	 * Ends the session of the app in the foreground, at the time it went to the background if
	 * known, else at endTimestamp.
	 */
	private void endForegroundSession(boolean purgeListeners, List<WeakReference<AppWatcherListener>> listeners, long endTimestamp) {
		long sessionEndMs = (pendingBackgroundMs > 0) ? pendingBackgroundMs : endTimestamp;
		// The max with zero keeps the END_SESSION delta from going negative.
		notifyListeners(purgeListeners, listeners, foregroundAppUid, Math.max(0, sessionEndMs - creditedUpToMs),
				AppWatcherListener.SessionState.END_SESSION, sessionEndMs);
		// Clears tracking, so the next foreground event, even of the same app, starts a new
		// session.
		foregroundAppUid = 0;
		pendingBackgroundMs = 0;
	}

	private int getAppUid(String packageName) {
		try {
			// Any lookup failure, such as a package that isn't installed, maps to 0, the no-app
			// marker.
			return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
		} catch (Exception e) {
			return 0;
		}
	}

	private void notifyListeners(boolean purgeListeners, List<WeakReference<AppWatcherListener>> listeners,
			int appUid, long deltaTimeMs, AppWatcherListener.SessionState sessionState, long timestamp) {
		// Holds the list's own monitor while notifying and while removing cleared references.
		synchronized (listeners) {
			Iterator<WeakReference<AppWatcherListener>> it = listeners.iterator();
			while (it.hasNext()) {
				AppWatcherListener listener = it.next().get();
				if (listener == null) {
					// Cleared references are removed only when purgeListeners asks for it;
					// otherwise they are skipped.
					if (purgeListeners)
						it.remove();
				} else {
					try {
						listener.onAppStateChanged(appUid, deltaTimeMs, sessionState, timestamp);
					} catch (Exception ex) {
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.d(TAG, "Unable to invoke app watcher listener's onAppStateChanged() => ignored.");
					}
				}
			}
		}
	}
}
