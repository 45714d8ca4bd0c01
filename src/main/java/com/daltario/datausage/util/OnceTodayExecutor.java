package com.daltario.datausage.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.daltario.datausage.Params;
import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.analytics.AnalyticsMgr;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class tries to execute a given "operation" once a day, at a random time,
 * and lets clients query the op exec status.
 * The operation may be executed asynchronously, in which case its exec status is
 * reported later via an ExecStatusListener callback (guarded by a watchdog timer
 * when the op defines a max exec time).
 * The number of execution attempts is limited (configurable) and failed attempts
 * are retried at a random time later the same day.
 * The op exec number is persisted per day, so that if this object is built again
 * on the same day, a successful, abandoned or definitively failed op is not
 * executed again.
 * If no time remains today for another attempt, the op is abandoned for today.
 * Next exec times are not persistent.
 * See OTE parameters description in Params.java for how to configure the exec retry policy.
 * Take note:
 * - when the operation's execution is flagged as success, all next execution attempts
 *   are ignored
 * - once the max number of failed attempts has been reached, the operation is
 *   flagged as DEFINITIVE_FAILURE for today
 * - clients may call giveUp() to put the op in a persistent "abandoned" state.
 */
public class OnceTodayExecutor implements OpExecConditionsMatchedListener, ParamsMgr.ParamsUpdateListener {

	private static final String TAG = "3gw.OnceTodayExecutor";

	private static final String ACTION_OTE_ALARM_OFF = "com.daltario.datausage.ACTION_OTE_ALARM_OFF";
	private static final String EXTRA_REQUEST_NUMBER = "requestNumber";
	
	// Default values for executor control params (used when no ParamsMgr is given):
	private static final int DEFAULT_AFTER_MIDNIGHT_HOURS = 5;
	private static final int DEFAULT_MAX_TRIES = 5;
	private static final int DEFAULT_TIME_VARIATION_MN = 5;
	private static final int DEFAULT_BASE_TIME_BETWEEN_TRIES_MN = 15; 

	// Pseudo op exec numbers (persisted):
	// -2 = exec success
	// -3 = exec abandoned
	private static final int EXEC_NUM_SUCCESS = -2;
	private static final int EXEC_NUM_ABANDONED = -3;
	private static final int EXEC_NUM_NOT_YET_EXECUTED = 0;

	// Status of the operation, in a user-friendly format:
	public enum ExecStatus { NOT_YET_EXECUTED, RUNNING, SUCCESS, FAILURE_SO_FAR, DEFINITIVE_FAILURE, ABANDONED }; 
	
	// Interface to be implemented by the "operation" that's to be executed:
	public interface Operation {
		String getId();
		String getName();
		int getMaxExecTime(); // in seconds, if exceeded, consider execution as failed...
		boolean isAsynchronous(); // if true, will need some time before you get the true exec status...
		ExecAttemptStatus execute(); // executes the op in the current thread (only if isAsynchronous() is false)
		boolean executeAsync(int execId, ExecStatusListener listener); // executes the op in the background
		boolean canExecute(OpExecConditionsMatchedListener listener); // true if the conditions are met for op execution
	}

	// Interface for callback exec status report:
	public interface ExecStatusListener {
		void reportExecStatus(int execId, ExecAttemptStatus status);
	}

	public enum ExecAttemptStatus { SUCCESS, FAILURE, DEFINITIVE_FAILURE };

	// Wrappers (tuples)...
	private static class OpExecState {
		ExecNumber execNumber;
		ExecStatus status;

		public OpExecState(ExecNumber execNumber, ExecStatus status) {
			this.execNumber = execNumber;
			this.status = status;
		}
	}

	// State:
	
	private Context context;
	private Params params;
	private Operation operation;
	private AnalyticsMgr.Logger logger; 

	// Alarm request number
	private static int alarmRequestNumber = 0;
	// Number of this executor's latest alarm
	private int lastAlarmRequestNumber;

	// Exec execNumber:
	private ExecNumber execNumber; // current op exec number

	// op execution status:
	private ExecStatus execStatus;

	// exec parameters:
	private int afterMidnightHours;
	private int maxTries;
	private long baseTimeBetweenTriesMs;
	private long timeVariationMs;
	
	// time of the next scheduled exec attempt (zero if none): Not persisted
	private long nextScheduledExecTimeMs;
	// end of today (23h59s59min999): Not persisted
	private long endOfTodayMs;

	// Random execution time generator:
	private Random random;
	
	private PendingIntent pendingAlarmIntent;
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			synchronized (listener) {
				// Every executor receives every alarm of the shared action. alarmRequestNumber is
				// static and bumped by every execOpAt, so each alarm carries its own number, and an
				// executor acts only upon the latest alarm it scheduled itself. Earlier alarms that
				// still fire, and those of other executors, are ignored.
				if (intent.getIntExtra(EXTRA_REQUEST_NUMBER, -1) == lastAlarmRequestNumber) { // true => alarm still considered valid
				
					if (isOpInExecutableState()) { // op never attempted or last attempt failed => execute op

						// The executor is passed in so the op can call onConditionsMatched later, once
						// its conditions hold.
						if (operation.canExecute(OnceTodayExecutor.this))
							executeOp();
					
						else {
							log("Conditions NOK to execute op '%s' now", operation.getName());
							// A "conditions not met" alarm does not increment the exec number, so it
							// does not count against maxTries.
							scheduleNextExecAttemptIfPossible(false);
						}
					}
				}
			}
		}
	};
	private Timer watchdogTimer;
	private TimerTask watchdogTimerTask;

	// Callback passed to the operation to be executed when the op is asynch and execution is launched:
	private ExecStatusListener listener = new ExecStatusListener() {

		@Override
		public synchronized void reportExecStatus(int execNum, ExecAttemptStatus status) {
		
			int currentExecNumber = execNumber.get(); // "current" (i.e. latest) op exec attempt number
				
			// Reports are ignored once the number is a pseudo number (success/abandoned) or when
			// they carry an older attempt number than the current one.
			if (currentExecNumber > EXEC_NUM_NOT_YET_EXECUTED && execNum >= currentExecNumber) {
				
				// a) exec attempt status is valid...

				// a-1) stop exec watchdog timer if started...
				try { stopExecWatchdogTimer(); } catch (Exception e) { /* ignore if not already started */ }
				
				// a-2) process exec attempt status:
				switch(status) {
				
					case SUCCESS:
						execStatus = ExecStatus.SUCCESS;
						execNumber.set(EXEC_NUM_SUCCESS); // => success, subsequent execution attempts are ignored!
						nextScheduledExecTimeMs = 0L;
						// no more alarms to receive for this op:
						releaseOnFinalState();
						log("Operation successfully executed.");
						break;
					
					case FAILURE:
						// A give-up requested while this attempt was running takes effect only on
						// failure; a SUCCESS report still wins.
						if (giveUpRequested) {
							// abandon completely exec
							execStatus = ExecStatus.ABANDONED;
							execNumber.set(EXEC_NUM_ABANDONED);
							nextScheduledExecTimeMs = 0L;
							releaseOnFinalState();
						} else {
							// schedule next attempt or fail definitively for today if max tries reached...
							execStatus = ExecStatus.FAILURE_SO_FAR;
							scheduleNextExecAttemptIfPossible(true);
						}
						break;
						
					case DEFINITIVE_FAILURE: // ignore the current number of failed tries so far => max tries reached
						execStatus = ExecStatus.DEFINITIVE_FAILURE;
						// Storing maxTries makes getOpExecState map today's value to
						// DEFINITIVE_FAILURE if the executor is rebuilt the same day.
						execNumber.set(maxTries);
						nextScheduledExecTimeMs = 0L;
						releaseOnFinalState();
						break;
				}

			} else { // a more recent op exec attempt was started => ignore...
				log("Ignored obsolete op exec attempt #%d (current is #%d).",
						execNum, currentExecNumber);
			}
		}
	};

	//
	// ctor
	//

	public OnceTodayExecutor(Context context, ParamsMgr paramsMgr, Operation operation, AnalyticsMgr.Logger logger) {

		this.context = context;
		this.logger = logger;

		// Init control params:
		if (paramsMgr != null) {
			this.params = new Params(paramsMgr);
			setExecParamsFromParamsMgr();
			// onParamsUpdated reloads the values, but an alarm that is already scheduled keeps its
			// time.
			paramsMgr.registerListener(this); // each time params change, need to switch them...
		} else {
			this.params = null;
			setExecParams(DEFAULT_AFTER_MIDNIGHT_HOURS, DEFAULT_MAX_TRIES, DEFAULT_BASE_TIME_BETWEEN_TRIES_MN, DEFAULT_TIME_VARIATION_MN);
		}

		this.operation = operation;

		// init state
		Calendar today00h00 = Util.getTodayAt00h00();
		// This must come after the exec params and this.operation are set. getOpExecState compares
		// against maxTries and reads the operation field, not its parameter.
		OpExecState opExecState = getOpExecState(operation, today00h00);
		this.execNumber = opExecState.execNumber;
		this.execStatus = opExecState.status;
		this.nextScheduledExecTimeMs = 0L;

		long today00h00Ms = today00h00.getTimeInMillis();
		// This is 23:59:59.999 of the construction day and is never updated. Use hasDayChanged to
		// detect a new day.
		endOfTodayMs = Util.getTonightAt24h00Ms() - 1L;

		if (isOpInFinalState()) {
			// op is complete (success/abandonned/definitive failure) => do not try again
			log("constructor: op %s already in final state (%s), nothing to do.", operation.getName(), execStatus);
		} else {
			// try to execute => setup alarm for first execution attempt & watchdog timer...
			// a) schedule next exec time:
			random = new Random();
			pendingAlarmIntent = null;
			// The receiver is registered only when the op is not already final.
			context.registerReceiver(alarmReceiver, new IntentFilter(ACTION_OTE_ALARM_OFF)); // NB: to receive alarm must be UNREGISTERED when op complete
			// b) create watchdog timer:
			watchdogTimer = new Timer();
			watchdogTimerTask = null;
			giveUpRequested = false;
			
			long timeNowMs = System.currentTimeMillis();
			
			// Example with afterMidnightHours = 5 and now 02:00: remaining = 3h = 10,800,000 ms,
			// so the first try falls between 02:00 and 05:00 inclusive. The int cast holds for any
			// window under about 596 hours.
			long remainingTimeTillEndOfMidnightHours = today00h00Ms + afterMidnightHours * Util.MS_PER_HOUR;
			remainingTimeTillEndOfMidnightHours -= timeNowMs;
			
			long nextExecAttemptTimeMs = timeNowMs; // default = now
			
			// The +1 makes the upper bound reachable. Past the window, the alarm is set for the
			// current time.
			if (remainingTimeTillEndOfMidnightHours > 0L) // otherwise => try to exec op right now!
				nextExecAttemptTimeMs += random.nextInt((int)remainingTimeTillEndOfMidnightHours + 1);
			
			execOpAt(nextExecAttemptTimeMs);
		}
	}
	
	private OpExecState getOpExecState(Operation op, Calendar today) {

		ExecNumber execNumber = new ExecNumber(context, operation.getId(), today);
		int execNum = execNumber.get();
		ExecStatus execStatus;

		switch(execNum) {
		case EXEC_NUM_SUCCESS:
			execStatus = ExecStatus.SUCCESS;
			break;
		case EXEC_NUM_ABANDONED:
			execStatus = ExecStatus.ABANDONED;
			break;
		case EXEC_NUM_NOT_YET_EXECUTED:
			execStatus = ExecStatus.NOT_YET_EXECUTED;
			break;
		default:
			// A stored count at or above maxTries (e.g. 5 with maxTries 5) means today's tries are
			// used up. If maxTries is lowered, this check can reclassify a stored count.
			if (execNum < maxTries)
				execStatus = ExecStatus.FAILURE_SO_FAR;
			else
				execStatus = ExecStatus.DEFINITIVE_FAILURE;
			break;
		}

		return new OpExecState(execNumber, execStatus);
	}

	
	public ExecStatus getExecStatus() { return execStatus; }

	public boolean isOpInFinalState() {

		switch(execStatus) {
		case SUCCESS:
		case DEFINITIVE_FAILURE:
		case ABANDONED:
			return true;
		case NOT_YET_EXECUTED:
		case RUNNING:
		case FAILURE_SO_FAR: 
			return false;
		default:
			return false;
		}
	}
	
	public boolean isOpInExecutableState() {

		switch(execStatus) {

		case NOT_YET_EXECUTED:
		case FAILURE_SO_FAR:
			return true;
			
		case RUNNING:
		case SUCCESS:
		case DEFINITIVE_FAILURE:
		case ABANDONED:
			return false;
		
		default:
			return false;
		}
	}

	// Returns the time at which the next single execution attempt is scheduled
	// (zero if none). The info is provided so that clients may monitor the op exec state.
	public long getNextScheduledExecTimeMs() { return nextScheduledExecTimeMs; }
	
	// Returns true if the day has changed since this executor was created.
	public boolean hasDayChanged()  { return System.currentTimeMillis() > endOfTodayMs; }
	
	// Force abandon of the current op, e.g. when it's been detected that it can't be executed.
	// If the op is already in a final state, the call is ignored.
	private boolean giveUpRequested;
	
	public void giveUp() {
		
		// The watchdog reports on its timer thread, so this, the alarm receiver and
		// onConditionsMatched change the state under the listener's lock as well.
		synchronized (listener) {
			if (!isOpInFinalState()) {
				// While an attempt runs, abandoning is deferred to its FAILURE report.
				if (execStatus == ExecStatus.RUNNING)
					giveUpRequested = true; // postpone abandon until current exec attempt returns...
				else {
					cancelAnyScheduledExec();
					execStatus = ExecStatus.ABANDONED;
					// store new exec number:
					execNumber.set(EXEC_NUM_ABANDONED);
					releaseOnFinalState();
				}
			}
		}
	}
	
	private void setExecParams(int afterMidnightHours, int maxTries, int baseTimeBetweenTriesInMn, int timeVariationInMn) {

		this.afterMidnightHours = afterMidnightHours;
		this.maxTries = maxTries;
		// base > variation keeps every retry delay positive. The check only runs when assertions
		// are enabled.
		assert(timeVariationInMn < baseTimeBetweenTriesInMn);
		baseTimeBetweenTriesMs = baseTimeBetweenTriesInMn * Util.MS_PER_MIN;
		timeVariationMs = timeVariationInMn * Util.MS_PER_MIN;
	}

	private void setExecParamsFromParamsMgr() {

		assert(params != null);
		
		setExecParams(
				params.getOteAfterMidnightHours(),
				params.getOteMaxTries(),
				params.getOteMinutesBetweenTries(),
				params.getOteVariationInMinutes());
	}

	// Cancel any already scheduled exec of the op.
	// NB: nextScheduledExecTimeMs == 0 <=> no more exec scheduled
	private void cancelAnyScheduledExec() {

		// Zero means nothing is scheduled, so no alarm is cancelled.
		if (nextScheduledExecTimeMs != 0L) { 

			if (pendingAlarmIntent != null) {
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(pendingAlarmIntent);
				pendingAlarmIntent = null;
			}

			nextScheduledExecTimeMs = 0L;
		}
	}

	private void execOpAt(long execTimeMs) {

		log("execOpAt: %s: next exec scheduled @ %s", operation.getName(), Util.formatDateTimeShort(execTimeMs));
		nextScheduledExecTimeMs = execTimeMs;

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ACTION_OTE_ALARM_OFF);
		synchronized (OnceTodayExecutor.class) { lastAlarmRequestNumber = ++alarmRequestNumber; }
		intent.putExtra(EXTRA_REQUEST_NUMBER, lastAlarmRequestNumber);
		// The request code equals the alarm number, so each schedule gets its own PendingIntent.
		// Only the latest is kept for cancelling.
		pendingAlarmIntent = PendingIntent.getBroadcast(context, lastAlarmRequestNumber, intent, 0);

		// An RTC_WAKEUP alarm can wake the device at the given wall-clock time.
		am.set(AlarmManager.RTC_WAKEUP, execTimeMs, pendingAlarmIntent);
	}

	private void startExecWatchdogTimer(long timerExpiryMs, final int execNum) {

		watchdogTimerTask = new TimerTask() {

			@Override
			public void run() {
				
				log("Exec of op '%s' timed out => considered failed.", operation.getName());
				listener.reportExecStatus(execNum, ExecAttemptStatus.FAILURE);
			}
		};
		// The expiry is a delay from now, e.g. getMaxExecTime() = 30 gives 30,000 ms.
		watchdogTimer.schedule(watchdogTimerTask, timerExpiryMs);
	}

	// Once the op is in a final state, no alarm is received and no watchdog runs any more. The
	// receiver may already be unregistered when a late report ends the op again.
	private void releaseOnFinalState() {
		try { context.unregisterReceiver(alarmReceiver); } catch (IllegalArgumentException e) { /* already unregistered */ }
		watchdogTimer.cancel();
	}
	
	private void stopExecWatchdogTimer() {
		
		if (watchdogTimerTask != null) {
			watchdogTimerTask.cancel();
			watchdogTimerTask = null;
		}
		// This removes cancelled tasks from the timer queue.
		watchdogTimer.purge();
	}
	
	private void executeOp() {

		if (isOpInExecutableState()) {
			int execNum = execNumber.increment();

			// increment returns EXEC_NUM_ABANDONED when the new count could not be stored.
			if (execNum == EXEC_NUM_ABANDONED) {
				// exec number couldn't be stored => op abandoned
				execStatus = ExecStatus.ABANDONED;
				releaseOnFinalState();
			} else {
				execStatus = ExecStatus.RUNNING;

				// start watchdog timer for exec if the op has a max exec time:
				int maxExecTimeSec = operation.getMaxExecTime();
				if (maxExecTimeSec > 0)
					startExecWatchdogTimer(maxExecTimeSec * 1000L, execNum);

				String opName = operation.getName();
				final boolean isAsynch = operation.isAsynchronous();
				log("Start %s exec #%d of op '%s'", (isAsynch ? "async." : "sync."), execNum, opName);
				try {
					if (isAsynch) {
						boolean startExecOk = operation.executeAsync(execNum, listener);
						if (!startExecOk) {
							log("Failed to start async. exec #%d of op '%s'", execNum, opName);
							// A launch that fails counts as a failed attempt and follows the
							// normal retry path.
							listener.reportExecStatus(execNum, ExecAttemptStatus.FAILURE);
						}
					} else {
						listener.reportExecStatus(execNum, operation.execute());
					}
				} catch (Exception e) {
					log("Exec #%d of op '%s' crashed: %s", execNum, opName, e);
					// Any exception from the op is turned into a failed attempt rather than
					// propagated.
					listener.reportExecStatus(execNum, ExecAttemptStatus.FAILURE);
				}
			}
		}
	}

	private boolean scheduleNextExecAttemptIfPossible(boolean calledOnFailedExecAttempt) {

		final int execNum = execNumber.get();

		// Zero (no attempt yet) still schedules.
		if (execNum >= 0) { // negative numbers are pseudo exec numbers (success/abandoned) => nothing to schedule

			// execNum counts attempts already made. With maxTries = 5, no retry follows the 5th
			// attempt.
			if (execNum >= maxTries) { // max tries reached => give up
				log("Op '%s': max nb of exec attempts (%d) reached => give up for today.", operation.getName(), maxTries);
				execStatus = ExecStatus.DEFINITIVE_FAILURE;
				nextScheduledExecTimeMs = 0L;
				releaseOnFinalState();
				return false;
			}

			// try to schedule => compute a random time to try again
			final long randomTimeVariationMs = (timeVariationMs > 0 ? random.nextInt((int)timeVariationMs) : 0L); // [0, timeVariationMs[, or 0 with no variation
			long timeToNextTryMs;
			if (random.nextBoolean())
				timeToNextTryMs = baseTimeBetweenTriesMs + randomTimeVariationMs;
			else
				timeToNextTryMs = baseTimeBetweenTriesMs - randomTimeVariationMs;

			long nextExecTimeMs = System.currentTimeMillis() + timeToNextTryMs;

			if (nextExecTimeMs < endOfTodayMs) { // => still enough time for a next exec attempt today
				if (calledOnFailedExecAttempt) {
					log("Op '%s' failed, schedule next attempt...", operation.getName());
					execStatus = ExecStatus.FAILURE_SO_FAR;
				}
				execOpAt(nextExecTimeMs);
				return true;
			} else {
				log("Op '%s': no time left for another exec attempt today => give up.", operation.getName());
				// Running out of day makes the op persistently ABANDONED, not DEFINITIVE_FAILURE.
				giveUp();
				nextScheduledExecTimeMs = 0L;
				return false;
			}
		} else
			return false;
	}

	private void log(String pattern, Object ... params) {
		
		logger.log("OnceTodayExecutor: " + pattern, params);
	}
	
	// ---------------------------------
	// OpExecConditionsMatchedListener interface implementation:
	// ---------------------------------
	
	@Override
	public void onConditionsMatched() {

		synchronized (listener) {
			// The pending alarm is dropped first so the op is not also launched by it.
			cancelAnyScheduledExec();

			// The comparison uses the fixed end of the construction day, so any call after it abandons
			// the op.
			if (System.currentTimeMillis() >= endOfTodayMs) {
				// past 23h59
				log("Pre-condition now matched, but end of day reached => ignored");
				giveUp();
			} else if (isOpInExecutableState()) {
				log("Pre-condition now matched, execute op '%s' right now", operation.getName());
				executeOp();
			} else
				log("Pre-condition now matched, but op '%s' state (%s) not executable => ignored", operation.getName(), execStatus);
		}
	}

	// ---------------------------------
	// ParamsMgr.ParamsUpdateListener interface implementation:
	// ---------------------------------
	
	@Override
	public void onParamsUpdated(Context context, Map<String, String> oldValues, Map<String, String> newValues) {
		// reload all exec params (not only the updated ones)
		setExecParamsFromParamsMgr();
	}

	// Persistence of the op exec number for the current day:
	// - 0: op not yet executed today;
	// - > 0: number of exec attempts made so far today;
	// - EXEC_NUM_SUCCESS / EXEC_NUM_ABANDONED: pseudo numbers for final states.
	// Each op is specified by an unique ID (given by Operation.getId()).
	// A value stored for another day is ignored.
	private class ExecNumber {

		/**
		 * The storage key is "<opId>ExecNumber", so op IDs must be distinct for the counts to stay
		 * separate.
		 */
		private final static String ID_ON_STORAGE = "%sExecNumber";
		private final static int INITIAL_VALUE = 0; // exec is not yet performed

		private Context context;
		private String idOnStorage;
		private int number;
		private String todayStr;

		public ExecNumber(Context context, String opId, Calendar today) {

			this.context = context;
			// The stored value is "<today date>/<number>". A value tagged with another day reads
			// as absent, so the count restarts at 0.
			this.idOnStorage = String.format(ID_ON_STORAGE, opId);
			this.todayStr = Util.formatIso8601DateString(today);

			// init state:
			Integer loadedNb = loadFromStorage();
			if (loadedNb == null)
				set(INITIAL_VALUE); // initialise storage
			else
				this.number = loadedNb;
		}

		public synchronized int get() { return number; }

		// set the nb both in memory and storage
		public synchronized void set(int nb) {

			boolean ok = true;
			try {
				writeToStorage(nb);
				// verify the value was actually stored:
				Integer readNb = loadFromStorage();
				// The value is read back to confirm the write. A mismatch or exception is handled
				// as a failed store.
				if ( !(readNb != null && readNb == nb) )
					ok = false;
			} catch (Exception e) {
				ok = false;
			}

			// if problem detected => consider op abandoned, which means we won't exec the op!
			if (ok) {
				this.number = nb;
			} else {
				// can't save it => abandon op (safer than being able to restart it...)
				log("Can't write exec number (%s) on storage => consider op abandoned.", nb);
				// In memory the op is abandoned even if this fallback write also fails.
				this.number = EXEC_NUM_ABANDONED;
				try { writeToStorage(this.number); } catch (Exception e) {}
			}
		}

		// returns new number
		public synchronized int increment() {
			// Pseudo numbers stay as they are, and the caller receives them unchanged.
			if (this.number < 0) // pseudo-numbers can't be incremented
				log("Attempt to increment a pseudo exec number (%s) => ignored", this.number);
			else
				set(this.number + 1);
			
			return this.number;
		}

		private synchronized Integer loadFromStorage() {

			Integer result = null;
			String savedData;
			String[] storedValueLoadResult;

			try {
				savedData = TechParamsHelper.loadStringParam(context, idOnStorage);

				if (savedData != null ) {
					// The limit of 2 keeps everything after the first "/" as the number part.
					storedValueLoadResult = savedData.split("/", 2);
					if (storedValueLoadResult.length == 2) {
						if (todayStr.equals(storedValueLoadResult[0]))
							result = Integer.valueOf(storedValueLoadResult[1]);
					}
				}
			} catch (Exception e) {}

			return result;
		}

		private void writeToStorage(int nb) {

			TechParamsHelper.storeStringParam(context, idOnStorage, String.format("%s/%s", todayStr, nb));
		}
	}
}
