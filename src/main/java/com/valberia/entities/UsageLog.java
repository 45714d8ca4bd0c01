/*
 * Maps one row of usage_log, a day's byte totals, which addUsage grows as traffic is counted and
 * DatabaseHelper.sumUsage adds up by column name.
 */
package com.valberia.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The traffic of one day (logDate is that day at 00:00), cellular and WiFi apart.
 */
@DatabaseTable(tableName = "usage_log")
public class UsageLog {

	public static final String LOG_DATE = "logDate";
	public static final String CELLULAR_BYTES_TOTAL = "cellularBytesTotal";
	public static final String WIFI_BYTES_TOTAL = "wifiBytesTotal";

	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * Unique, so there is only one row per logDate value; a day stored at two different times
	 * would still give two rows, which is why the day at 00:00 is used.
	 */
	@DatabaseField(columnName = LOG_DATE, dataType = DataType.DATE_LONG, unique = true)
	private Date logDate;
	@DatabaseField(columnName = CELLULAR_BYTES_TOTAL)
	private long cellularBytesTotal;
	@DatabaseField(columnName = WIFI_BYTES_TOTAL)
	private long wifiBytesTotal;

	UsageLog() {
		// for ORMLite
	}

	public UsageLog(Date logDate) {
		this.logDate = logDate;
	}

	public Date getLogDate() {
		return logDate;
	}

	public long getCellularBytesTotal() {
		return cellularBytesTotal;
	}

	public long getWifiBytesTotal() {
		return wifiBytesTotal;
	}

	/**
	 * Adds to the totals rather than replacing them; the row has to be saved through the DAO for
	 * the change to reach the table.
	 */
	public void addUsage(long cellularBytes, long wifiBytes) {
		cellularBytesTotal += cellularBytes;
		wifiBytesTotal += wifiBytes;
	}
}
