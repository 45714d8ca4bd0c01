package com.valberia.entities.enums;

/**
 * Defines the progress bar thresholds for displaying the different progress bar graphics
 * 
 *
 */
public class ProgressBarPrefs {

	public static final String IDEAL = "IDEAL";
	/**
	 * The values start with the number and differ from the constant names, so P80 compares as
	 * "80P".
	 */
	public static final String P80 = "80P";
	public static final String P90 = "90P";
	public static final String P95 = "95P";
	public static final String P100 = "100P";

}
