/*
 * Network type constants as plain strings, compared by value with equals.
 */
package com.valberia.entities.enums;

/**
 * Network types - Cellular/Wifi
 */
public class NetworkDataType {
	public static final String CELLULAR = "CELLULAR";
	public static final String WIFI = "WIFI";
	public static final String BOTH = "BOTH";
}
