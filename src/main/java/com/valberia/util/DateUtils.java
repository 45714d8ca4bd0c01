package com.valberia.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * Today at 00:00.
	 */
	public static Date getToday() {
		return getCalendarFromDate(new Date()).getTime();
	}

	/**
	 * The day of date, at 00:00 in the default time zone; two dates of the same day give equal
	 * calendars.
	 */
	public static Calendar getCalendarFromDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static String getDateInShortFormat(Date date) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}
}
