package com.daltario.datausage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import com.daltario.datausage.rtt.SpeedGraph;
import com.daltario.datausage.rtt.SpeedMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NoticesAndViewsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void longProblemNoticeOpensTheDialogScreenWithItsText() throws Exception {
		Util.notifyLongProblemInStatusBar(app, "Counting stopped", "The long explanation");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(UtilDialogActivity.class, opened).setup();

		assertEquals("The long explanation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void speedGraphPaintsItsDefaultBackground() {
		SpeedMeter meter = new SpeedMeter(app, "mobile");
		meter.addMeasurement(3000, 800);
		SpeedGraph graph = new SpeedGraph(app, "Traffic");
		graph.refresh(meter, "Mobile");
		graph.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		graph.layout(0, 0, 200, 100);

		graph.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

		Bitmap frame = ReflectionHelpers.getField(graph, "bitmap"); // the graph's offscreen frame
		assertTrue(shadowOf(frame).getDescription().contains("draw color " + 0xff000000));
	}
}
