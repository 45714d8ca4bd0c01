package com.daltario.datausage.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import com.daltario.datausage.service.NetMonitorService.UsageStatus;
import com.daltario.datausage.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FreeProgressBarTest {

	@Test
	public void drawsTheUsedOrLeftBytesItIsGiven() {
		FreeProgressBar bar = new FreeProgressBar(RuntimeEnvironment.getApplication());
		bar.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY));
		bar.layout(0, 0, 200, 20);
		Canvas screen = new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888));
		long[][] usedLeft = {{1234567, 300000, 0}, {1234567, 300000, 1}, {1234567, -5000, 1}};	// used, left, show left
		for (long[] c : usedLeft) {
			bar.setProgress(c[0], c[1], 25, UsageStatus.WARNING, 60, UsageStatus.OK, true, c[2] == 1);
			bar.draw(screen);
		}

		ShadowCanvas frame = shadowOf((Canvas) ReflectionHelpers.getField(bar, "canvas")); // the bar's offscreen frame
		assertEquals(3, frame.getTextHistoryCount());
		assertEquals(Util.humanizeBytesShort(1234567), frame.getDrawnTextEvent(0).text);
		assertEquals(Util.humanizeBytesShort(300000), frame.getDrawnTextEvent(1).text);
		assertEquals("over the quota, the used bytes", Util.humanizeBytesShort(1234567), frame.getDrawnTextEvent(2).text);
	}
}
