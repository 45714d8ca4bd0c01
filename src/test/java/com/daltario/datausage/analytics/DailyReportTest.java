/*
 * Runs the daily analytics report end to end under Robolectric against a local HTTP server: a
 * finished day is kept while the configured events address is unreachable, sent once it is served,
 * and not sent again that day. Alarms scheduled by OnceTodayExecutor are fired by hand from the
 * shadow AlarmManager, and waitFor idles the main looper between polls because the network work
 * finishes on other threads. Two smaller tests check ServerProxy's POST result and that each
 * executor's alarm runs only its own operation.
 */
package com.daltario.datausage.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.net.HttpUtil;
import com.daltario.datausage.net.ServerProxy;
import com.daltario.datausage.usage.UsageCounters.UsageType;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;
import com.daltario.datausage.util.OnceTodayExecutor;
import com.daltario.datausage.util.OpExecConditionsMatchedListener;
import com.daltario.datausage.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class DailyReportTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void earlierDayIsSentOnceToTheServerAndKeptWhileItIsUnreachable() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File config = tmp.newFile(), received = tmp.newFolder();
		// Port 0 is passed and getPort gives the port actually listened on; the test writes the
		// configuration into config and finds posted reports in received.
		SdkServer server = new SdkServer(0, config, received);
		String base = "http://127.0.0.1:" + server.getPort();
		int deadPort;
		// A socket bound to a free port and closed at once leaves a port number nothing listens
		// on, used for the unreachable events address.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		serve(config, base, "http://127.0.0.1:" + deadPort + "/events");
		ParamsMgr paramsMgr = ParamsMgr.createOrGetInstance(app);
		// Tries 1 to 3 minutes apart, so that the next attempt still falls today (until 23:57)
		Field paramDict = ParamsMgr.class.getDeclaredField("paramDict");
		paramDict.setAccessible(true);
		@SuppressWarnings("unchecked") Map<String, String> params = (Map<String, String>) paramDict.get(paramsMgr);
		params.put("alix.ote.minutesBetweenTries", "2");
		params.put("alix.ote.variationInMinutes", "1");
		// The run points the SDK at the replacement server (on a free port)
		paramsMgr.onParamsloadedFromServer("{\"api\":{\"configurationApiBaseUrl\":\"" + base + "/config\"}}");

		InstalledAppsMgr.createOrGetInstance(app);	// as the monitoring service does first
		AnalyticsCollector collector = AnalyticsCollector.createOrGetInstance(app, paramsMgr);
		Calendar yesterday = collectFinishedDay(collector, -1, 123456789);
		// Today's report, set up as AnalyticsMgr does
		AnalyticsMgr.Logger logger = (pattern, args) -> {};
		// Creating the executor schedules its first alarm, which the next lines fire.
		new OnceTodayExecutor(app, paramsMgr, new ReportDataOperation(app, paramsMgr, new ServerProxy(app), collector, logger), logger);

		// The analytics server the configuration names is unreachable: the day's file stays
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The first attempt fails to post, and waitFor holds until a retry alarm is scheduled.
		alarms.getNextScheduledAlarm().operation.send();
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		assertEquals(1, collector.getPreviousDaysFiles().size());

		// The next attempt gets the configuration now served and sends the day there
		serve(config, base, base + "/events");
		alarms.getNextScheduledAlarm().operation.send();
		waitFor(() -> received.list().length > 0);
		// The second attempt reloaded the configuration, so the events address now points at the
		// live server.
		assertEquals(base + "/events", paramsMgr.getDaltarioAnalyticsEventApiUrl());
		String csv = new String(Files.readAllBytes(received.listFiles()[0].toPath()), "UTF-8");
		// The body must name yesterday in ISO 8601 form and carry its byte count; the CSV is the
		// failure message.
		assertTrue(csv, csv.contains(Util.formatIso8601DateString(yesterday)) && csv.contains("123456789"));
		// Once sent, the day's file is removed.
		waitFor(() -> collector.getPreviousDaysFiles().isEmpty());

		// Not sent twice the same day, even by a report set up anew (as after a restart)
		collectFinishedDay(collector, -2, 1);
		OnceTodayExecutor again = new OnceTodayExecutor(app, paramsMgr,
				new ReportDataOperation(app, paramsMgr, new ServerProxy(app), collector, logger), logger);
		// The new executor already sees today's run as successful and schedules no alarm.
		assertEquals(OnceTodayExecutor.ExecStatus.SUCCESS, again.getExecStatus());
		assertEquals(null, alarms.peekNextScheduledAlarm());
		server.stop();
	}

	@Test
	public void postGivesTheServersAnswer() throws Exception {
		SdkServer server = new SdkServer(0, tmp.newFile(), tmp.newFolder());
		// One-element array so the lambda can store the result in a local.
		HttpUtil.HttpResult[] answer = {null};
		new ServerProxy(RuntimeEnvironment.getApplication()).postDayDataAsCsv(
				"http://127.0.0.1:" + server.getPort() + "/events", "day,1", result -> answer[0] = result);
		waitFor(() -> answer[0] != null);
		assertEquals("OK\n", answer[0].content);
		assertEquals("text/plain", answer[0].contentType);
		server.stop();
	}

	@Test
	public void eachExecutorRunsItsOwnOpOnItsOwnAlarm() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		int[] runs = new int[2];
		AnalyticsMgr.Logger logger = (pattern, args) -> {};
		new OnceTodayExecutor(app, null, new CountedOp("first", runs, 0), logger);
		// Taken before the second executor schedules its alarm, so firstAlarm is surely the first
		// executor's.
		PendingIntent firstAlarm = alarms.getNextScheduledAlarm().operation;
		new OnceTodayExecutor(app, null, new CountedOp("second", runs, 1), logger);

		firstAlarm.send();
		shadowOf(Looper.getMainLooper()).idle();

		// Only the first operation ran; the second executor's alarm was never fired.
		assertArrayEquals(new int[] { 1, 0 }, runs);
	}

	/** An op that counts its runs in runs[index] and succeeds. */
	private static class CountedOp implements OnceTodayExecutor.Operation {
		private final String id;
		private final int[] runs;
		private final int index;

		CountedOp(String id, int[] runs, int index) {
			this.id = id;
			this.runs = runs;
			this.index = index;
		}

		@Override public String getId() { return id; }
		@Override public String getName() { return id; }
		@Override public int getMaxExecTime() { return 0; }
		/**
		 * Reports itself synchronous; execute counts the run and succeeds, and canExecute always
		 * allows it.
		 */
		@Override public boolean isAsynchronous() { return false; }
		@Override public OnceTodayExecutor.ExecAttemptStatus execute() { runs[index]++; return OnceTodayExecutor.ExecAttemptStatus.SUCCESS; }
		@Override public boolean executeAsync(int execId, OnceTodayExecutor.ExecStatusListener listener) { return false; }
		@Override public boolean canExecute(OpExecConditionsMatchedListener listener) { return true; }
	}

	/** The clock goes back some days, traffic comes, and that day ends. */
	private static Calendar collectFinishedDay(AnalyticsCollector collector, int daysBack, long wifiRxBytes) {
		// Both start as today at 00:00; day is then moved daysBack days, e.g. -1 for yesterday.
		Calendar today = Util.getTodayAt00h00(), day = Util.getTodayAt00h00();
		day.add(Calendar.DAY_OF_YEAR, daysBack);
		// Switching from today to the earlier day makes the following traffic count for that day,
		// and switching back closes it into a previous-day file.
		collector.onDayChanged(today, day);
		collector.onUsageUpdated(UsageType.WIFI, wifiRxBytes, 0);
		collector.onDayChanged(day, today);
		return day;
	}

	private static void serve(File config, String base, String eventsUrl) throws Exception {
		// The configuration keeps naming base/config, so later configuration requests still reach
		// this server, and eventsUrl sets where reports go.
		Files.write(config.toPath(), String.format("{\"api\":{\"configurationApiBaseUrl\":\"%s/config\",\"analyticsEventsApiBaseUrl\":\"%s\"}}",
				base, eventsUrl).getBytes("UTF-8"));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times 50 ms, about 10 s, idling the main looper on each pass so
		// callbacks posted there run; the final assert fails the test on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
}
