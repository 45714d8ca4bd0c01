package com.valberia.entities.enums;

/**
 * Defines the default launch screen
 *
 */
public class LaunchScreenPrefs {
	
	/**
	 * Same values as NetworkDataType.CELLULAR and WIFI, so a stored value matches either set.
	 */
	public static final String CELLULAR = "CELLULAR";
	public static final String WIFI = "WIFI";
}
