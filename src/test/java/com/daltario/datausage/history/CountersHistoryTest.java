package com.daltario.datausage.history;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.daltario.datausage.sdcard.SdCardHelper;
import com.daltario.datausage.service.StartEndDatesDao;
import com.daltario.datausage.usage.UsageCounters.UsageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CountersHistoryTest {

	@Test
	public void planCountersStoredForAPeriodAreReadBackPerUsageType() {
		Context context = RuntimeEnvironment.getApplication();
		final Calendar planStart = Calendar.getInstance();
		planStart.add(Calendar.DAY_OF_YEAR, -3);
		PlanCountersHistory history = new PlanCountersHistory(context, () -> planStart);

		history.storeCurrentPeriodHistoryCounters(10, 20, 30, 40, 50, 60);

		assertEquals(30, history.getCurrentPeriodHistoryCounters(UsageType.LOCAL).getTotal());
		assertEquals(70, history.getCurrentPeriodHistoryCounters(UsageType.WIFI).getTotal());
		assertEquals(110, history.getCurrentPeriodHistoryCounters(UsageType.ROAMING).getTotal());
	}

	@Test
	public void weekAndMonthCountersAreReadBackUnderTheStoredPeriodStart() {
		Context context = RuntimeEnvironment.getApplication();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_YEAR, -3);
		new StartEndDatesDao(context).storeWeekStartEndDates(start, Calendar.getInstance());
		new StartEndDatesDao(context).storeMonthStartEndDates(start, Calendar.getInstance());
		WeekCountersHistory week = new WeekCountersHistory(context);
		MonthCountersHistory month = new MonthCountersHistory(context);

		week.storeWeeksCounters(1, 2, 3, 4, 5, 6);
		month.storeMonthsCounters(10, 20, 30, 40, 50, 60);

		assertEquals(7, week.getWeeksCounters(UsageType.WIFI).getTotal());
		assertEquals(110, month.getMonthsCounters(UsageType.ROAMING).getTotal());
	}

	@Test
	public void csvImportReplacesOneUsageTypeAndKeepsTheOthers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WeekCountersHistory week = new WeekCountersHistory(context);
		week.storeCounters(CountersHistory.parseDate("2020-01-06"), 1, 2, 3, 4, 5, 6);
		try (FileWriter out = new FileWriter(new File(SdCardHelper.getCsvDir(context), "mobile-week-2020-02-01.csv"))) {
			out.write("Date,Received (bytes),Transmitted (bytes)\n2020-01-06,100,200\n");
		}

		week.importFromCsv(UsageType.LOCAL);

		assertEquals(300, week.getCounters("2020-01-06", UsageType.LOCAL).getTotal());
		assertEquals(7, week.getCounters("2020-01-06", UsageType.WIFI).getTotal());
		assertEquals(11, week.getCounters("2020-01-06", UsageType.ROAMING).getTotal());
	}
}
