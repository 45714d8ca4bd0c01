/*
 * Draws FreeProgressBar onto a 200 by 20 bitmap and inspects its private state: the text drawn on
 * its offscreen canvas and the gradients it caches per status colour. The bar is measured and laid
 * out before each test so it has a size to draw.
 */
package com.daltario.datausage.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.View.MeasureSpec;

import com.daltario.datausage.service.NetMonitorService.UsageStatus;
import com.daltario.datausage.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FreeProgressBarTest {

	private final FreeProgressBar bar = new FreeProgressBar(RuntimeEnvironment.getApplication());
	private final Canvas screen = new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888));

	@Before
	public void layOut() {
		// Exact specs give the bar its full 200 by 20 size, which layout then places at the
		// origin.
		bar.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY));
		bar.layout(0, 0, 200, 20);
	}

	@Test
	public void drawsTheUsedOrLeftBytesItIsGiven() {
		// The last row is 5000 bytes over the quota.
		long[][] usedLeft = {{1234567, 300000, 0}, {1234567, 300000, 1}, {1234567, -5000, 1}};	// used, left, show left
		for (long[] c : usedLeft) {
			// The last flag picks which count is drawn as text.
			bar.setProgress(c[0], c[1], 25, UsageStatus.WARNING, 60, UsageStatus.OK, true, c[2] == 1);
			bar.draw(screen);
		}

		ShadowCanvas frame = shadowOf((Canvas) ReflectionHelpers.getField(bar, "canvas")); // the bar's offscreen frame
		// One text per draw, three in all.
		assertEquals(3, frame.getTextHistoryCount());
		assertEquals(Util.humanizeBytesShort(1234567), frame.getDrawnTextEvent(0).text);
		assertEquals(Util.humanizeBytesShort(300000), frame.getDrawnTextEvent(1).text);
		// With negative left bytes the bar draws the used count, even though showing the left
		// bytes was asked for.
		assertEquals("over the quota, the used bytes", Util.humanizeBytesShort(1234567), frame.getDrawnTextEvent(2).text);
	}

	@Test
	public void shadesTheUsedBarFromTheColourOfItsStatus() {
		UsageStatus[] statuses = {UsageStatus.OK, UsageStatus.WARNING, UsageStatus.CRITICAL};
		for (UsageStatus status : statuses) {
			// Each status gives the bar a different colour to shade the used part from.
			bar.setProgress(50, status);
			bar.draw(screen);
		}

		SparseArray<?> gradients = ReflectionHelpers.getField(bar, "usedShaderMap"); // one per colour a bar was shaded from
		int[] colours = {0xFF2E7D32, 0xFFF9A825, 0xFFC62828};	// the app's green, yellow and red bars
		// Three statuses give three cached gradients, each keyed by its colour, so none is missing
		// or shared.
		assertEquals(colours.length, gradients.size());
		for (int colour : colours)
			assertNotNull(gradients.get(colour));
	}
}
