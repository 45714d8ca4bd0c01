/*
 * Quota unit constants as strings; AUTO sits alongside the fixed GB, MB and KB sizes.
 */
package com.valberia.entities.enums;

/**
 * Units for quotas
 */
public class QuotaUnit {

	public static final String AUTO = "AUTO";
	public static final String GB = "GB";
	public static final String MB = "MB";
	public static final String KB = "KB";

}
