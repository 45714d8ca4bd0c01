package com.valberia.entities.enums;

/**
 * Size thresholds used to set alerting trip points
 *
 */
public class AlertThresholds {
	
	/**
	 * Defaults are kept as strings, rising 50, 75, 90 from the first alert to the third.
	 */
	public static final String ALERT1_DEFAULT = "50";
	public static final String ALERT2_DEFAULT = "75";
	public static final String ALERT3_DEFAULT = "90";

}
