/*
 * Tests the status bar notices, the auto-refresh thread and the speed graph drawing in
 * Robolectric. The notice tests post through Util and then read the result back from the shadow
 * NotificationManager. The auto-refresh test holds the first refresh thread inside the listener
 * while a stop and a restart happen. The graph tests give SpeedGraph a fixed size, draw it, and
 * inspect the shadow canvas of its offscreen frame. They check the background colour, the line
 * colours, the joined path points and the tip text.
 */
package com.daltario.datausage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import com.daltario.datausage.rtt.SpeedGraph;
import com.daltario.datausage.rtt.SpeedMeter;
import com.daltario.datausage.rtt.TipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NoticesAndViewsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void longProblemNoticeOpensTheDialogScreenWithItsText() throws Exception {
		Util.notifyLongProblemInStatusBar(app, "Counting stopped", "The long explanation");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Sending the content intent stands in for the user's tap. Robolectric only records the
		// activity it would start, so the intent is fetched and built by hand.
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		// The activity is built with the recorded intent so it can read the text passed with it;
		// setup drives it through create, start and resume.
		Robolectric.buildActivity(UtilDialogActivity.class, opened).setup();

		assertEquals("The long explanation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void noticeWithoutIconOrTextIsPostedWithASmallIcon() {
		// Icon id 0 and null text are edge cases, yet the posted notice must still get a small
		// icon.
		Util.notifyUserInStatusBar(app, 2004, 0, "Ticker", "Title", null);

		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2004);
		assertNotNull(notice.getSmallIcon());
	}

	@Test
	public void autoRefreshStoppedAndStartedAgainAtOnceEndsTheOldThread() throws Exception {
		AutoRefresher refresher = AutoRefresher.createOrGetInstance(app);
		CountDownLatch restarted = new CountDownLatch(1);
		// A one-element array lets the anonymous listener record the thread, because a captured
		// local must be effectively final.
		Thread[] first = new Thread[1];
		refresher.setAutoRefreshListener(new AutoRefresher.AutoRefreshListener() {
			@Override
			public void onAutoRefreshStarted() {
				// Only the first start is held; the listener returns at once for the restart, so
				// that thread is not blocked.
				if (first[0] != null) return;
				first[0] = Thread.currentThread();	// held until the restart, past the stop's interrupt
				// Each InterruptedException is swallowed and the wait retried, so only countDown
				// ends it.
				while (restarted.getCount() > 0) try { restarted.await(); } catch (InterruptedException e) { }
			}

			@Override
			public void onAutoRefreshStopped() {
			}
		});
		refresher.startAutoRefresh();
		while (first[0] == null) Thread.sleep(10);

		refresher.stopAutoRefresh();
		// The restart comes right after the stop, while the old thread is still blocked in the
		// listener.
		refresher.startAutoRefresh();
		restarted.countDown();

		// Once released, the old thread must end within 3 s; if it were still alive, two refresh
		// threads would be running.
		first[0].join(3000);
		assertFalse(first[0].isAlive());
		refresher.stopAutoRefresh();
	}

	@Test
	public void speedGraphDrawsTheMeterWithinTheAutoRefreshIntervalInDefaultColoursWithTheTip() {
		SpeedMeter meter = new SpeedMeter(app, "mobile");
		long now = System.currentTimeMillis(), interval = AutoRefresher.createOrGetInstance(app).getRefreshIntervalMs();
		// The two samples are placed exactly 2 × interval apart, the widest gap that is still
		// drawn as a joined line.
		meter.addMeasurement(3000, 800, now - 2 * interval);
		meter.addMeasurement(1000, 200, now);
		// Registers the tip that the graph is expected to draw in parentheses as its second text.
		TipManager.createOrGetInstance().addTip("pause", "Tap to pause", true);
		SpeedGraph graph = new SpeedGraph(app, "Traffic");
		graph.refresh(meter, "Mobile");
		// Without a measure and layout at 200 × 100 the view has no size and nothing reaches the
		// canvas.
		graph.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		graph.layout(0, 0, 200, 100);

		graph.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

		ShadowCanvas frame = shadowOf((Canvas) ReflectionHelpers.getField(graph, "canvas")); // the graph's offscreen frame
		// Black is the default background; concatenating the int gives its signed decimal form,
		// which is how the description prints it.
		assertTrue(frame.getDescription().contains("draw color " + 0xff000000));
		int[] defaultColours = { 0xff0000ff, 0xffffff00, 0xff000000 };  // sent, received, total
		for (int i = 0; i < defaultColours.length; i++) {
			// Path i is drawn with the i-th default colour, in the order sent, received, total.
			assertEquals(defaultColours[i], frame.getDrawnPathPaint(i).getColor());
			// the two samples are joined: they are no further apart than twice the refresh interval
			assertEquals(ShadowPath.Point.Type.LINE_TO, shadowOf(frame.getDrawnPath(i)).getPoints().get(1).getType());
		}
		assertEquals("(Tap to pause)", frame.getDrawnTextEvent(1).text);
	}

	@Test
	public void speedGraphShowsItsFrameBeforeItsMeterIsSetAndWhenAllSamplesAreOld() throws Exception {
		// The graph is never refreshed here, so it has no meter when it is first drawn.
		SpeedGraph graph = new SpeedGraph(app, "Traffic");
		graph.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		graph.layout(0, 0, 200, 100);
		assertTrue(copiedFrame(graph).contains("draw color"));	// no meter yet

		SpeedMeter meter = new SpeedMeter(app, "old", 1);	// keeps one second of samples
		meter.addMeasurement(3000, 800);
		graph.refresh(meter, "Mobile");
		Thread.sleep(1100);	// its only sample leaves the window
		assertTrue(copiedFrame(graph).contains("draw color"));
	}

	// what the graph copies of its offscreen frame onto a fresh screen
	private static String copiedFrame(SpeedGraph graph) {
		// The screen is 200 × 100 so it matches the graph's laid-out size.
		Canvas screen = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		graph.draw(screen);
		return shadowOf(screen).getDescription();
	}
}
