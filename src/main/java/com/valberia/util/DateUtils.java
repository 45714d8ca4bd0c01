/*
 * Reduces dates to the start of their day, so that usage is keyed per day, and formats dates for
 * display.
 */
package com.valberia.util;

import com.daltario.datausage.util.Util;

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
		return Util.getStartOfDayDate(cal);
	}

	public static String getDateInShortFormat(Date date) {
		// Short style of the default locale, so the order of day and month follows the device.
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}
}
