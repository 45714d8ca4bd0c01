/*
 * Tests how DataUsageService turns the device's traffic counters into daily logs and handles the
 * end of a billing period. setDeviceCounters sets only receive counters, so traffic equals the
 * received bytes, and WiFi is the total minus mobile. Each logUsage call compares the counters
 * with the previous call and adds the difference to today's log. The second test sets a counter
 * period that ends today and checks that logUsage archives it once. It also checks that the
 * counter moves to the next period, that the alert flag is cleared, and that a later settings
 * visit does not undo this.
 */
package com.valberia.domainservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valberia.activities.SettingsActivity;
import com.valberia.entities.ArchivedUsageCounter;
import com.valberia.entities.UsageCounter;
import com.valberia.entities.UsageLog;
import com.valberia.orm.sqlite.DatabaseHelper;
import com.valberia.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataUsageServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DatabaseHelper helper = new DatabaseHelper(context);
	private final DataUsageService service = new DataUsageService(helper);

	/**
	 * Send counters are kept at zero so the expected deltas depend only on the receive values.
	 */
	private void setDeviceCounters(int mobile, int total) {
		ShadowTrafficStats.setMobileRxBytes(mobile);
		ShadowTrafficStats.setMobileTxBytes(0);
		ShadowTrafficStats.setTotalRxBytes(total);
		ShadowTrafficStats.setTotalTxBytes(0);
	}

	@Test
	public void trafficSinceThePreviousCallGoesToTodaysLogPerNetwork() {
		setDeviceCounters(1000, 5000);
		service.logUsage(context);
		// The first call only records the counters as a starting point, so no log exists yet.
		assertEquals(0, helper.getUsageLogDao().countOf());

		setDeviceCounters(3000, 10000);
		// Mobile rises by 3000 − 1000 = 2000 and the total by 5000, so WiFi gets 5000 − 2000 =
		// 3000.
		service.logUsage(context);
		// after a reboot the counters start again from zero
		setDeviceCounters(500, 800);
		// Counters lower than before count from zero, so the whole 500 is cellular and 800 − 500 =
		// 300 is WiFi.
		service.logUsage(context);

		List<UsageLog> logs = helper.getUsageLogDao().queryForAll();
		assertEquals(1, logs.size());
		assertEquals(DateUtils.getToday(), logs.get(0).getLogDate());
		assertEquals(2000 + 500, logs.get(0).getCellularBytesTotal());
		assertEquals(3000 + 300, logs.get(0).getWifiBytesTotal());
		UsageCounter wifi = new UsageCounterService(helper).getDefaultWiFiBillingCounter();
		// The WiFi billing counter gets its total from the logs in its period, so it matches the
		// log's 3300.
		assertEquals(3300, wifi.getWifiBytesTotal(helper));
	}

	@Test
	public void anEndedPeriodIsArchivedOnceAndTheCounterAndPlanMoveToTheNextOne() {
		UsageCounterService counters = new UsageCounterService(helper);
		UsageCounter counter = counters.getDefaultCellularBillingCounter();
		Calendar start = DateUtils.getCalendarFromDate(DateUtils.getToday());
		start.add(Calendar.MONTH, -1);
		// The period runs from one month ago to today and repeats monthly, so it ends at this
		// logUsage call.
		counter.setStartDateTime(start.getTime());
		counter.setEndDateTime(DateUtils.getToday());
		counter.setRepeatFrequency(1);
		counter.setRepeatInterval("month(s)");
		counters.updateCounter(counter);
		// Three days after the start, so this log falls inside the ending period.
		start.add(Calendar.DAY_OF_MONTH, 3);
		UsageLog inPeriod = new UsageLog(start.getTime());
		inPeriod.addUsage(100, 50);
		helper.getUsageLogDao().create(inPeriod);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// the plan as the settings screen's quota dialog stores it
		prefs.edit().putBoolean("cellular_noExpiry", false).putLong("cellular_startdate", counter.getStartDateTime().getTime())
				.putInt("cellular_repeatFrequency", 1).putString("cellular_repeatInterval", "month(s)")
				.putBoolean("cellular_alert1_executed", true).commit();

		// Zero counters add no traffic; this call only has the period end to handle.
		setDeviceCounters(0, 0);
		service.logUsage(context);

		List<ArchivedUsageCounter> archive = helper.getArchivedUsageCounterDao().queryForAll();
		assertEquals(1, archive.size());
		assertEquals(DateUtils.getToday(), archive.get(0).getEndDateTime());
		// The archive holds the period's usage: the 100 cellular and 50 WiFi bytes from the log
		// inside it.
		assertEquals(100, archive.get(0).getCellularBytesTotal());
		assertEquals(50, archive.get(0).getWifiBytesTotal());
		counter = counters.getDefaultCellularBillingCounter();
		assertEquals(DateUtils.getToday(), counter.getStartDateTime());
		// The new end comes from the same helper, one month from today.
		assertEquals(counters.getNewEndDate(1, "month(s)", DateUtils.getToday()), counter.getEndDateTime());
		assertEquals(0, counter.getCellularBytesTotal(helper));
		// Alerts already fired are forgotten for the new period, and the reset date is recorded.
		assertFalse(prefs.contains("cellular_alert1_executed"));
		assertTrue(prefs.contains("last_cell_reset_date"));

		// a visit to the settings screen keeps the new period, so the next update archives nothing
		Robolectric.buildActivity(SettingsActivity.class).setup().destroy();
		// With the period unchanged by the settings visit, this call has no ended period to
		// archive.
		service.logUsage(context);
		assertEquals(1, helper.getArchivedUsageCounterDao().countOf());
		assertEquals(DateUtils.getToday(), counters.getDefaultCellularBillingCounter().getStartDateTime());
	}
}
