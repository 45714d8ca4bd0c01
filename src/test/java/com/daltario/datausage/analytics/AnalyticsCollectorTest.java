/*
 * Checks the AnalyticsCollector's day rollover and reporting cycle and the CSV of a day without
 * per-app data, under Robolectric with the installed-apps manager created first as in the app.
 */
package com.daltario.datausage.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.usage.UsageCounters.UsageType;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;
import com.daltario.datausage.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsCollectorTest {

	@Test
	public void finishedDayIsKeptForTheReportUntilReported() {
		Context context = RuntimeEnvironment.getApplication();
		InstalledAppsMgr.createOrGetInstance(context);	// as the monitoring service does first
		AnalyticsCollector collector = AnalyticsCollector.createOrGetInstance(context, ParamsMgr.createOrGetInstance(context));
		collector.onUsageUpdated(UsageType.WIFI, 100, 10);
		// Read back rather than assumed, so the test does not depend on how onUsageUpdated's
		// arguments map to the counters.
		long wifiRxToday = collector.getDayData().wifiRxBytes;
		Calendar today = Util.getTodayAt00h00();
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);

		// Moving to the next day must empty the current day and leave exactly one earlier-day file
		// holding today's figures.
		collector.onDayChanged(today, tomorrow);
		assertEquals(0, collector.getDayData().wifiRxBytes);
		List<File> pastDays = collector.getPreviousDaysFiles();
		assertEquals(1, pastDays.size());
		assertEquals(wifiRxToday, AnalyticsCollector.loadDayDataFromFile(context, pastDays.get(0)).wifiRxBytes);

		// After the files are reported, none remain to report.
		collector.onDataReported(pastDays);
		assertTrue(collector.getPreviousDaysFiles().isEmpty());
	}

	@Test
	public void dayWithNoPerAppCountsKeepsItsTotalsInTheReportCsv() {
		Context context = RuntimeEnvironment.getApplication();
		InstalledAppsMgr.createOrGetInstance(context);
		DayData day = new DayData(context, Util.getTodayAt00h00());
		day.appReportMap = null;	// a device without per-app counting
		day.wifiRxBytes = 123456789;

		// The total must appear as its own tab-separated field even though appReportMap is null.
		assertTrue(day.toCSV(true).contains("\t123456789\t"));
	}
}
