/*
 * Tests that DataUsageActivity shows logged usage per network and charts it. Daily logs and an
 * archived counter are written to the database before the activity is built. The test reads the
 * plan texts and draws each chart offscreen to collect the labels it paints. It then switches to
 * WiFi and checks the totals again. Last, it updates today's log and sends the usage broadcast,
 * which the activity must answer by reloading its screen.
 */
package com.valberia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valberia.R;
import com.valberia.entities.ArchivedUsageCounter;
import com.valberia.entities.UsageLog;
import com.valberia.orm.sqlite.DatabaseHelper;
import com.valberia.services.UsageUpdateService;
import com.valberia.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataUsageActivityTest {

	private static final long MB = 1024 * 1024;
	private static final long DAY = 24 * 3600 * 1000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseHelper helper = new DatabaseHelper(app);

	/**
	 * Persists one day's log, with cellular and WiFi amounts given in MB and stored in bytes.
	 */
	private UsageLog log(Date day, long cellularMB, long wifiMB) {
		UsageLog log = new UsageLog(day);
		log.addUsage(cellularMB * MB, wifiMB * MB);
		helper.getUsageLogDao().create(log);
		return log;
	}

	@Test
	public void showsTheLoggedUsageOfBothNetworksWithChartsOfTheArchiveAndTheLogs() {
		Date today = DateUtils.getToday(), yesterday = new Date(today.getTime() - DAY), lastMonth = new Date(today.getTime() - 30 * DAY);
		log(yesterday, 20, 30);
		UsageLog todays = log(today, 5, 7);
		// Cellular archive with 37 MB for last month; the history chart must label it with that
		// date and the MB figure.
		helper.getArchivedUsageCounterDao().create(new ArchivedUsageCounter("CELLULAR", null, lastMonth, 37 * MB, 0));

		ActivityController<DataUsageActivity> controller = Robolectric.buildActivity(DataUsageActivity.class).setup();
		DataUsageActivity activity = controller.get();
		// Setting up the activity starts the usage update service, and that request is the first
		// one recorded.
		assertEquals(UsageUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		TextView usage = (TextView) activity.findViewById(R.id.tvPlanUsage);
		// Cellular usage is today's 5 MB plus yesterday's 20 MB, so 25.00 MB; the plan has no
		// quota, so it reads as unlimited.
		assertEquals("25.00 MB", usage.getText().toString());
		assertEquals("Unlimited plan", ((TextView) activity.findViewById(R.id.tvPlanQuota)).getText().toString());
		List<String> history = drawnTexts(activity, R.id.planHistoryChart);
		assertTrue(history.toString(), history.containsAll(Arrays.asList(DateUtils.getDateInShortFormat(lastMonth), "37")));
		List<String> daily = drawnTexts(activity, R.id.dailyChart);
		// The daily chart labels its bars in whole MB, so today's 5 and yesterday's 20 appear as
		// text.
		assertTrue(daily.toString(), daily.containsAll(Arrays.asList(DateUtils.getDateInShortFormat(today), "5", "20")));

		activity.findViewById(R.id.rbWiFi).performClick();
		assertEquals("WiFi Data", ((TextView) activity.findViewById(R.id.tvPlan)).getText().toString());
		// WiFi usage is 7 + 30 = 37 MB.
		assertEquals("37.00 MB", usage.getText().toString());
		assertTrue(drawnTexts(activity, R.id.dailyChart).containsAll(Arrays.asList("7", "30")));

		// a usage update refreshes the screen
		todays.addUsage(0, MB);
		// Changing the database alone does not update the screen; the broadcast below is what
		// makes the activity reload.
		helper.getUsageLogDao().update(todays);
		app.sendBroadcast(new Intent(UsageUpdateService.USAGE_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		// Today's WiFi grows by 1 MB, so the total goes from 37 to 38 MB.
		assertEquals("38.00 MB", usage.getText().toString());
		// Runs the full teardown so anything registered during setup is released.
		controller.pause().stop().destroy();
	}

	// the texts the chart in the container draws
	private static List<String> drawnTexts(DataUsageActivity activity, int containerId) {
		// The chart is the container's first child.
		View chart = ((ViewGroup) activity.findViewById(containerId)).getChildAt(0);
		// Without a measure and layout at 480 × 400 the chart has no size and draws no text.
		chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 480, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		List<String> texts = new ArrayList<String>();
		// Collects every text drawn, in draw order, including axis labels.
		for (int i = 0; i < shadow.getTextHistoryCount(); i++)
			texts.add(shadow.getDrawnTextEvent(i).text);
		return texts;
	}
}
