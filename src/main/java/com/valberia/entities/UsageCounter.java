/*
 * Maps one billing counter to the usage_counter table and turns its quota into a share of the
 * traffic logged in UsageLog rows. The byte totals come from DatabaseHelper.sumUsage over the
 * counter's start and end dates. getPercentUsed divides them by quotaInBytes, which callers keep
 * in step with quota and quotaUnit through the setters; nothing here recomputes it.
 */
package com.valberia.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valberia.orm.sqlite.DatabaseHelper;

import java.util.Date;

/**
 * A billing counter: the quota of one network (CELLULAR or WIFI) over a billing period that
 * repeats every repeatFrequency repeatIntervals. Without dates the counter covers all logged
 * usage; a quota of 0 means unlimited.
 */
@DatabaseTable(tableName = "usage_counter")
public class UsageCounter {

	/**
	 * Column name of network, for queries that pick the counter of one network.
	 */
	public static final String NETWORK = "network";

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(columnName = NETWORK)
	private String network;
	@DatabaseField
	private float quota;
	@DatabaseField
	private String quotaUnit;
	/**
	 * The quota already converted to bytes; getPercentUsed reads only this, so changing quota or
	 * quotaUnit alone leaves the percentages as they were.
	 */
	@DatabaseField
	private long quotaInBytes;
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date startDateTime;
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date endDateTime;
	@DatabaseField
	private int repeatFrequency;
	@DatabaseField
	private String repeatInterval;

	UsageCounter() {
		// for ORMLite
	}

	public UsageCounter(String network, String quotaUnit) {
		this.network = network;
		this.quotaUnit = quotaUnit;
	}

	public String getNetwork() {
		return network;
	}

	public float getQuota() {
		return quota;
	}

	public void setQuota(float quota) {
		this.quota = quota;
	}

	public String getQuotaUnit() {
		return quotaUnit;
	}

	public void setQuotaUnit(String quotaUnit) {
		this.quotaUnit = quotaUnit;
	}

	public long getQuotaInBytes() {
		return quotaInBytes;
	}

	public void setQuotaInBytes(long quotaInBytes) {
		this.quotaInBytes = quotaInBytes;
	}

	public Date getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}

	public Date getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(Date endDateTime) {
		this.endDateTime = endDateTime;
	}

	public int getRepeatFrequency() {
		return repeatFrequency;
	}

	public void setRepeatFrequency(int repeatFrequency) {
		this.repeatFrequency = repeatFrequency;
	}

	public String getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(String repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	/**
	 * Cellular bytes logged from the start date (included) to the end date (excluded).
	 */
	public long getCellularBytesTotal(DatabaseHelper helper) {
		return helper.sumUsage(UsageLog.CELLULAR_BYTES_TOTAL, startDateTime, endDateTime);
	}

	/**
	 * Same window as the cellular total: null dates make sumUsage add up every log.
	 */
	public long getWifiBytesTotal(DatabaseHelper helper) {
		return helper.sumUsage(UsageLog.WIFI_BYTES_TOTAL, startDateTime, endDateTime);
	}

	public float getPercentCellularQuotaUsed(DatabaseHelper helper) {
		return getPercentUsed(getCellularBytesTotal(helper));
	}

	public float getPercentWiFiQuotaUsed(DatabaseHelper helper) {
		return getPercentUsed(getWifiBytesTotal(helper));
	}

	private float getPercentUsed(long bytes) {
		// an unlimited plan is never used up
		if (quotaInBytes == 0)
			return 0;
		// Float division keeps a partial use's fraction: 50 MB used of a 200 MB quota gives
		// 52428800 * 100 / 209715200 = 25.0, and usage past the quota gives more than 100.
		return bytes * 100f / quotaInBytes;
	}
}
