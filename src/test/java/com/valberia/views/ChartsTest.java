package com.valberia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valberia.entities.ArchivedUsageCounter;
import com.valberia.entities.UsageLog;
import com.valberia.util.DateUtils;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {
	private static final long MB = 1024 * 1024;
	private static final long DAY = 24 * 3600 * 1000L;
	private final Context context = RuntimeEnvironment.getApplication();
	private final Date day1 = new Date(1700000000000L), day2 = new Date(day1.getTime() + DAY);
	private XYMultipleSeriesRenderer renderer;

	@Test
	public void historyChartOfBothNetworksLabelsEachPeriodAtItsBars() {
		new PlanHistoryChart() {
			@Override
			protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
				return renderer = super.buildBarRenderer(colors);
			}
		}.execute(context, Arrays.asList(archived(day1, 5 * MB, 0), archived(day2, 7 * MB, 0)),
				Arrays.asList(archived(day1, 0, 9 * MB)), "BOTH");

		assertEquals(Arrays.asList(1.0, 2.0), new ArrayList<Double>(renderer.getXTextLabels().keySet()));
		assertEquals(DateUtils.getDateInShortFormat(day1) + " & " + DateUtils.getDateInShortFormat(day1),
				renderer.getXTextLabels().get(1.0));
	}

	@Test
	public void dailyChartDrawsEachLogUnderItsDate() {
		UsageLog log1 = new UsageLog(day1), log2 = new UsageLog(day2);
		log1.addUsage(3 * MB, 0);
		log2.addUsage(4 * MB, 0);

		List<String> drawn = draw(new PlanDetailHistoryChart() {
			@Override
			protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
				return renderer = super.buildBarRenderer(colors);
			}
		}.execute(context, Arrays.asList(log1, log2), "CELLULAR"));

		assertEquals(Arrays.asList(1.0, 2.0), new ArrayList<Double>(renderer.getXTextLabels().keySet()));
		assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList(DateUtils.getDateInShortFormat(day1),
				DateUtils.getDateInShortFormat(day2), "3", "4")));
	}

	@Test
	public void dailyChartOfBothNetworksDrawsTheCellularAndTheWiFiBars() {
		UsageLog log = new UsageLog(day1);
		log.addUsage(3 * MB, 40 * MB);

		List<String> drawn = draw(new PlanDetailHistoryChart().execute(context, Arrays.asList(log), "BOTH"));

		assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("Cellular", "3", "WiFi", "40")));
	}

	@Test
	public void dailyChartWithoutLogsDrawsItsEmptyAxes() {
		// No series, yMax 0.
		List<String> drawn = draw(new PlanDetailHistoryChart().execute(context, null, "WIFI"));

		assertTrue(drawn.toString(), drawn.contains(context.getString(com.valberia.R.string.DailyLogTitle)));
	}

	private static ArchivedUsageCounter archived(Date end, long cellular, long wifi) {
		return new ArchivedUsageCounter("", new Date(end.getTime() - DAY), end, cellular, wifi);
	}

	private static List<String> draw(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.add(shadow.getDrawnTextEvent(i).text);
		}
		return texts;
	}
}
