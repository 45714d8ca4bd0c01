/*
 * Exercises the dated counter histories. The plan, week, month and day histories store rx/tx pairs
 * for the local, Wi-Fi and roaming usage types and read them back by date. importFromCsv fills
 * them from files written into the SD card helper's CSV folder. Week and month histories take
 * their current period start from StartEndDatesDao, so those dates are stored before the history
 * is built; the plan history takes its start from the supplier it is given. Each import test
 * writes a file named by usage type, period and date, then checks the stored entries or the
 * broadcasts the import sends.
 */
package com.daltario.datausage.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountersHistoryTest {

	@Test
	public void planCountersStoredForAPeriodAreReadBackPerUsageType() {
		Context context = RuntimeEnvironment.getApplication();
		final Calendar planStart = Calendar.getInstance();
		planStart.add(Calendar.DAY_OF_YEAR, -3);
		// The supplier returns a start three days ago, so the stored counters fall in the plan's
		// current period.
		PlanCountersHistory history = new PlanCountersHistory(context, () -> planStart);

		// The six values are rx/tx pairs for local, Wi-Fi and roaming in that order, so local
		// totals 10+20=30, Wi-Fi 30+40=70 and roaming 50+60=110.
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
		// Both dates are stored before the histories are built, since the week and month histories
		// key their current period by the stored start.
		new StartEndDatesDao(context).storeWeekStartEndDates(start, Calendar.getInstance());
		new StartEndDatesDao(context).storeMonthStartEndDates(start, Calendar.getInstance());
		WeekCountersHistory week = new WeekCountersHistory(context);
		MonthCountersHistory month = new MonthCountersHistory(context);

		week.storeWeeksCounters(1, 2, 3, 4, 5, 6);
		month.storeMonthsCounters(10, 20, 30, 40, 50, 60);

		// The week's Wi-Fi pair is 3 and 4, so 7; the month's roaming pair is 50 and 60, so 110.
		assertEquals(7, week.getWeeksCounters(UsageType.WIFI).getTotal());
		assertEquals(110, month.getMonthsCounters(UsageType.ROAMING).getTotal());
	}

	/**
	 * Writes the header line the import reads past, then the given rows; the file name carries the
	 * usage type word, the period and a date.
	 */
	private static void writeCsv(Context context, String name, String rows) throws Exception {
		try (FileWriter out = new FileWriter(new File(SdCardHelper.getCsvDir(context), name))) {
			out.write("Date,Received (bytes),Transmitted (bytes)\n" + rows);
		}
	}

	@Test
	public void csvImportReplacesOneUsageTypeAndKeepsTheOthersOrCreatesTheDatesNotStored() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WeekCountersHistory week = new WeekCountersHistory(context);
		week.storeCounters(CountersHistory.parseDate("2020-01-06"), 1, 2, 3, 4, 5, 6);
		// Both rows are local traffic: the first overwrites the stored local pair of 2020-01-06,
		// the second adds 2020-01-13, which was not stored.
		writeCsv(context, "mobile-week-2020-02-01.csv", "2020-01-06,100,200\n2020-01-13,1,2\n");

		// The import returns a message ending with the name of the file it read.
		assertTrue(week.importFromCsv(UsageType.LOCAL).endsWith("mobile-week-2020-02-01.csv"));

		// Local becomes 100+200=300, while the Wi-Fi pair 3,4 and the roaming pair 5,6 stay,
		// giving 7 and 11.
		assertEquals(300, week.getCounters("2020-01-06", UsageType.LOCAL).getTotal());
		assertEquals(7, week.getCounters("2020-01-06", UsageType.WIFI).getTotal());
		assertEquals(11, week.getCounters("2020-01-06", UsageType.ROAMING).getTotal());
		// The new date holds only local 1+2=3; its Wi-Fi pair reads as zero.
		assertEquals(3, week.getCounters("2020-01-13", UsageType.LOCAL).getTotal());
		assertEquals(0, week.getCounters("2020-01-13", UsageType.WIFI).getTotal());
	}

	@Test
	public void csvImportAddsWifiAndRoamingToAnEntryOfTwoFields() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DayCountersHistory days = new DayCountersHistory(context);
		// Entries are comma-separated strings keyed by date; these two hold only the local pair.
		days.storage.edit().putString("2020-01-06", "1,2").putString("2020-01-07", "3,4").commit();
		writeCsv(context, "wifi-day-2020-02-01.csv", "2020-01-06,100,200\n");
		writeCsv(context, "roaming-day-2020-02-01.csv", "2020-01-07,10,20\n");

		days.importFromCsv(UsageType.WIFI);
		days.importFromCsv(UsageType.ROAMING);

		// Wi-Fi is appended after the local pair, while the roaming import first pads the missing
		// Wi-Fi pair with 0,0 so roaming keeps its third position.
		assertEquals("1,2,100,200", days.storage.getString("2020-01-06", null));
		assertEquals("3,4,0,0,10,20", days.storage.getString("2020-01-07", null));
	}

	@Test
	public void csvImportWithNoCsvFolderSaysThereIsNothingToImport() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The SDK's folder is taken by a file, so the CSV folder can't be made
		File sdkDir = SdCardHelper.get3GWatchdogDir(context);
		assertTrue(sdkDir.delete() && sdkDir.createNewFile());

		// With no folder to read, the import returns the key of the nothing-to-import message
		// instead of a file name.
		assertEquals("R.string.nothingToImportFromSdCard", new WeekCountersHistory(context).importFromCsv(UsageType.LOCAL));
	}

	@Test
	public void csvImportSkipsAMalformedRowAndImportsTheOthers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DayCountersHistory days = new DayCountersHistory(context);
		// The second row has a non-numeric count and the third has no counts at all; both are
		// skipped while the rows around them import.
		writeCsv(context, "mobile-day-2020-02-01.csv", "2020-01-06,100,200\n2020-01-07,many,2\n2020-01-08\n2020-01-09,5,6\n");

		days.importFromCsv(UsageType.LOCAL);

		assertEquals(300, days.getCounters("2020-01-06", UsageType.LOCAL).getTotal());
		assertNull(days.getCounters("2020-01-07", UsageType.LOCAL));
		assertNull(days.getCounters("2020-01-08", UsageType.LOCAL));
		// The last row still imports after the bad ones: 5+6=11.
		assertEquals(11, days.getCounters("2020-01-09", UsageType.LOCAL).getTotal());
	}

	@Test
	public void csvImportOfTheCurrentPeriodsRowSetsOnlyItsLiveCounters() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		Calendar weekStart = Calendar.getInstance();
		weekStart.add(Calendar.DAY_OF_YEAR, -3);
		new StartEndDatesDao(context).storeWeekStartEndDates(weekStart, Calendar.getInstance());
		// The row is dated at the stored week start, which makes it the current week's row.
		String row = CountersHistory.getFormattedDate(weekStart) + ",100,200\n";
		// The file is named with today's date.
		writeCsv(context, "mobile-week-" + CountersHistory.getFormattedDate() + ".csv", row);

		new WeekCountersHistory(context).importFromCsv(UsageType.LOCAL);

		// The shadow application keeps every broadcast of the test, so the later checks index into
		// one growing list.
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		assertEquals(1, sent.size());	// the week only, not the month
		Intent set = sent.get(0);
		assertEquals("com.daltario.datausage.ACTION_SET_MOBILE_WEEK_CTRS", set.getAction());
		// The current period's row also goes out as the rx and tx extras of a set-counters
		// broadcast for the live week counters.
		assertEquals(100, set.getLongExtra("rxValue", 0));
		assertEquals(200, set.getLongExtra("txValue", 0));

		// The month's row of the stored month start, on a later day of the month, sets the month
		new StartEndDatesDao(context).storeMonthStartEndDates(weekStart, Calendar.getInstance());
		// The month file reuses the same row, which now matches the stored month start, so a
		// second broadcast follows.
		writeCsv(context, "mobile-month-" + CountersHistory.getFormattedDate() + ".csv", row);
		new MonthCountersHistory(context).importFromCsv(UsageType.LOCAL);
		assertEquals("com.daltario.datausage.ACTION_SET_MOBILE_MONTH_CTRS", shadowOf(context).getBroadcastIntents().get(1).getAction());

		// Today's row sets the day only
		writeCsv(context, "mobile-day-" + CountersHistory.getFormattedDate() + ".csv", CountersHistory.getFormattedDate() + ",100,200\n");
		// A day row dated today adds the third broadcast, for the day counters.
		new DayCountersHistory(context).importFromCsv(UsageType.LOCAL);
		assertEquals(3, shadowOf(context).getBroadcastIntents().size());
		assertEquals("com.daltario.datausage.ACTION_SET_MOBILE_DAY_CTRS", shadowOf(context).getBroadcastIntents().get(2).getAction());
	}
}
