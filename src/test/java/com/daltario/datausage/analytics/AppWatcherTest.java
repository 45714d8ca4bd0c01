/*
 * Checks that an app session reported by the usage stats service reaches the day's analytics: the
 * events are seeded in the shadow UsageStatsManager, the watcher reads them on its own thread, and
 * the collector records the session.
 */
package com.daltario.datausage.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWatcherTest {

	@Test
	public void appSessionReportedByUsageStatsIsCountedInTheDay() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		UsageStatsManager usageStats = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usageStats).addEvent(app.getPackageName(), now - 5000, Event.MOVE_TO_FOREGROUND);
		// Foreground at now - 5000 and background at now - 2000 make one session of 3000 ms.
		shadowOf(usageStats).addEvent(app.getPackageName(), now - 2000, Event.MOVE_TO_BACKGROUND);
		// Joined as AnalyticsMgr joins them
		InstalledAppsMgr.createOrGetInstance(app);
		ParamsMgr paramsMgr = ParamsMgr.createOrGetInstance(app);
		AnalyticsCollector collector = AnalyticsCollector.createOrGetInstance(app, paramsMgr);
		AppWatcher watcher = AppWatcher.createOrGetInstance(app, paramsMgr, collector);
		watcher.registerListener(collector);

		watcher.refresh();	// the watcher thread reads the events now
		DayData day = collector.getDayData();
		AppDayData appDay = day.appReportMap.get(app.getApplicationInfo().uid);
		// Waits up to 100 times 50 ms, about 5 s, for the watcher thread to decide how it gets
		// session data.
		for (int i = 0; i < 100 && day.appSessionInfoMethod == DayData.AppSessionInfoMethod.UNDETERMINED; i++)
			Thread.sleep(50);

		assertEquals(DayData.AppSessionInfoMethod.USAGE_STATS_PERM, day.appSessionInfoMethod);
		assertEquals(1, appDay.sessionCnt);
		assertEquals(3000, appDay.timeSpentMs);
		// The last event processed is the move to background, so its time is recorded.
		assertEquals(now - 2000, day.lastProcessedAppStatsEventTimeMs);
	}
}
