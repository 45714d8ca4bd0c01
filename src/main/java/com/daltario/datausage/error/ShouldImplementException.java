package com.daltario.datausage.error;

/**
 * Exception thrown when some features should be implemented
 * but are not.
 */
public class ShouldImplementException extends G3WatchdogException {
	private static final String SHOULD_IMPLEMENT_IN_DERIVED_CLASSES = "Method should be implemented by derived classes";

	private static final long serialVersionUID = 2894528969518256185L;

	/**
	 * Constructor with optional logTag for logCat.
	 *
	 * @param logTag optional tag for log
	 */
	public ShouldImplementException(String logTag) {
		// No args are given, so this constant is used as the format string and must not contain %
		// sequences.
		super(logTag, SHOULD_IMPLEMENT_IN_DERIVED_CLASSES);
	}
}
