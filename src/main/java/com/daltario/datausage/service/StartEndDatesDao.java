/*
 * Persists the start and end instants of the current day, week and month cycles in a private
 * SharedPreferences file named by STORE_ID, each as milliseconds since the epoch under its own
 * key. Each store method writes a start/end pair through one editor and commits it, so both values
 * of a pair are saved together. The load methods read one key each and rebuild a calendar,
 * returning null when that key was never stored or was cleared.
 */
package com.daltario.datausage.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class has the responsibility to save/load start and end dates for cycles
 * (day/week/month).
 */
public class StartEndDatesDao {

	public static final String STORE_ID = "START_END_DATES";

	private static final String K_DAY_START_DATE_MS = "dayStartDateMs";

	private static final String K_DAY_END_DATE_MS = "dayEndDateMs";

	private static final String K_WEEK_START_DATE_MS = "weekStartDateMs";

	private static final String K_WEEK_END_DATE_MS = "weekEndDateMs";

	private static final String K_MONTH_START_DATE_MS = "monthStartDateMs";

	private static final String K_MONTH_END_DATE_MS = "monthEndDateMs";

	public SharedPreferences storage;

	public StartEndDatesDao(Context context) {
		storage = context.getSharedPreferences(STORE_ID, Context.MODE_PRIVATE);
	}

	public void storeDayStartEndDates(Calendar dayStartDate, Calendar dayEndDate) {
		SharedPreferences.Editor editor = storage.edit();

		editor.putLong(K_DAY_START_DATE_MS, dayStartDate.getTimeInMillis());
		editor.putLong(K_DAY_END_DATE_MS, dayEndDate.getTimeInMillis());

		// commit() writes synchronously before returning, so a load made right after sees the new
		// pair.
		editor.commit();
	}

	public Calendar loadDayStartDate() {
		return loadDate(K_DAY_START_DATE_MS);
	}

	public Calendar loadDayEndDate() {
		return loadDate(K_DAY_END_DATE_MS);
	}

	public void storeWeekStartEndDates(Calendar weekStartDate,
			Calendar weekEndDate) {
		SharedPreferences.Editor editor = storage.edit();

		editor.putLong(K_WEEK_START_DATE_MS, weekStartDate.getTimeInMillis());
		editor.putLong(K_WEEK_END_DATE_MS, weekEndDate.getTimeInMillis());

		editor.commit();
	}

	public Calendar loadWeekStartDate() {
		return loadDate(K_WEEK_START_DATE_MS);
	}

	public Calendar loadWeekEndDate() {
		return loadDate(K_WEEK_END_DATE_MS);
	}

	public void storeMonthStartEndDates(Calendar monthStartDate,
			Calendar monthEndDate) {
		SharedPreferences.Editor editor = storage.edit();

		editor.putLong(K_MONTH_START_DATE_MS, monthStartDate.getTimeInMillis());
		editor.putLong(K_MONTH_END_DATE_MS, monthEndDate.getTimeInMillis());

		editor.commit();
	}

	public Calendar loadMonthStartDate() {
		return loadDate(K_MONTH_START_DATE_MS);
	}

	public Calendar loadMonthEndDate() {
		return loadDate(K_MONTH_END_DATE_MS);
	}

	/**
	 * Removes every key in this file, so each load method returns null until the next store.
	 */
	public void clearStorage() {
		storage.edit().clear().commit();
	}

	private Calendar loadDate(String id) {
		Calendar date;

		// -1 marks an absent key, so a stored value of exactly -1 also reads back as null.
		long dateMs = storage.getLong(id, -1);
		if (dateMs == -1) {
			date = null;
		} else {
			// The calendar uses the default time zone and locale; only the instant comes from
			// storage.
			date = new GregorianCalendar();
			date.setTimeInMillis(dateMs);
		}

		return date;
	}
}
