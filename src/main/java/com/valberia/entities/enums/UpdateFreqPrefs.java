/*
 * Values stored under UPDATE_FREQ_PREF; UsageUpdateService maps each to minutes, so "15M" gives a
 * 15-minute timer period.
 */
package com.valberia.entities.enums;

/**
 * 
 * Defines Usage Statistics/Counters update frequency values
 *
 */
public class UpdateFreqPrefs {

	public static final String M1 = "1M";
	public static final String M5 = "5M";
	public static final String M15 = "15M";
	public static final String M30 = "30M";
	public static final String M60 = "60M";

}
