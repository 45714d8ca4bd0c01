package com.daltario.datausage.error;

import android.util.Log;

/**
 * Exception class.
 */
public class G3WatchdogException extends RuntimeException {
	private static final long serialVersionUID = -6430637222214949486L;

	/**
	 * Pass this as logTag to skip logCat output. Since it is null, any null tag has the same
	 * effect.
	 */
	public static final String NO_LOG = null;

	/**
	 * Normal constructor.
	 */
	public G3WatchdogException() {
		super();
	}

	/**
	 * Simple constructor with String.format syntax, and optional logTag for
	 * logCat.
	 * <p>
	 * Create & format a message string which is returned by
	 * <code>getMessage()</code>.<br/>
	 * If <code>logTag != null</code>, the message is also written to logCat at
	 * LOG_ERROR level.
	 */
	public G3WatchdogException(String logTag, String format, Object... args) {
		// The message is built in a static helper because the super() call must come first.
		super(formatAndLog(logTag, format, args));
	}

	/**
	 * Constructor with String.format syntax, source exception and optional
	 * logTag.
	 * <p>
	 * Create & format a message string: <code>String.format(format, args)</code>
	 * and append <code>cause.getMessage()</code> which are returned by
	 * <code>getMessage()</code>.<br/>
	 * If <code>logTag != null</code>, the message is also written to logCat at
	 * LOG_ERROR level.
	 */

	public G3WatchdogException(Throwable cause, String logTag, String format,
			Object... args) {
		super(formatAndLogWithCause(cause, logTag, format, args), cause);
	}

	/**
	 * Format a string and optionaly log it.
	 */
	private static String formatAndLog(String logTag, String format,
			Object... args) {
		String errMsg = String.format(format, args);
		if (logTag != NO_LOG) {
			Log.e(logTag, errMsg);
		}
		return errMsg;
	}

	/**
	 * Format a string, add cause message, optionaly log it.
	 */
	private static String formatAndLogWithCause(Throwable cause, String logTag,
			String format, Object... args) {
		// Example: format "read %s" with "x" and cause message "EOF" gives "read x: EOF". A null
		// cause message shows as "null", and a null cause throws NullPointerException.
		String errMsg = String.format(format, args) + ": " + cause.getMessage();
		if (logTag != NO_LOG) {
			Log.e(logTag, errMsg);
		}
		return errMsg;
	}
}
