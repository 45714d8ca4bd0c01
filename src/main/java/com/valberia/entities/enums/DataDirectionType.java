/*
 * String constants rather than a Java enum, so callers compare values with equals.
 */
package com.valberia.entities.enums;

/**
 * Traffic directions - sent/received
 */
public class DataDirectionType {
	public static final String SENT = "SENT";
	public static final String RECEIVED = "RECEIVED";
	public static final String BOTH = "BOTH";
}
