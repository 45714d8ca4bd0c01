package com.daltario.datausage.history;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.daltario.datausage.usage.UsageCounters.UsageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
