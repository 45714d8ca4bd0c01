/*
 * ORMLite entity for the archived_usage_counter table. DataUsageService creates one row per ended
 * period, and DataUsageActivity queries them by network, ordered by end date, for the history
 * chart. The column-name constants exist for those queries, and both dates are stored as epoch
 * milliseconds through DATE_LONG.
 */
package com.valberia.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A finished billing period of one network's counter, with the cellular and WiFi totals logged in
 * it.
 */
@DatabaseTable(tableName = "archived_usage_counter")
public class ArchivedUsageCounter {

	/**
	 * Column names shared with queries; renaming these strings changes the table's columns.
	 */
	public static final String NETWORK = "network";
	public static final String END_DATE_TIME = "endDateTime";

	/**
	 * The generated id lets every archived period of the same network be stored as its own row.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(columnName = NETWORK)
	private String network;
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date startDateTime;
	@DatabaseField(columnName = END_DATE_TIME, dataType = DataType.DATE_LONG)
	private Date endDateTime;
	/**
	 * Both totals are kept for every row, whichever network the archived counter belongs to.
	 */
	@DatabaseField
	private long cellularBytesTotal;
	@DatabaseField
	private long wifiBytesTotal;

	ArchivedUsageCounter() {
		// for ORMLite
	}

	public ArchivedUsageCounter(String network, Date startDateTime, Date endDateTime, long cellularBytesTotal, long wifiBytesTotal) {
		this.network = network;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
		this.cellularBytesTotal = cellularBytesTotal;
		this.wifiBytesTotal = wifiBytesTotal;
	}

	public Date getEndDateTime() {
		return endDateTime;
	}

	public long getCellularBytesTotal() {
		return cellularBytesTotal;
	}

	public long getWifiBytesTotal() {
		return wifiBytesTotal;
	}
}
