/*
 * Runs NetMonitorService under Robolectric. Boot starts it, DataUsageManager binds to it, and
 * traffic from shadowed TrafficStats and from a fake network stats service reaches the day
 * counters. Other tests check the status broadcast's colour, that the connectivity watchdog and
 * the monitor-thread health checker restart after a stop, and the local-day and monthly-start date
 * rules. NoTethering and addNetworkStatsService are shared with other test classes that need them.
 */
package com.daltario.datausage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkInfo;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.net.TetheringManager;
import android.os.Looper;

import com.daltario.datausage.DataUsageManager;
import com.daltario.datausage.DataUsageSettingsMgr;
import com.daltario.datausage.analytics.AnalyticsMgr;
import com.daltario.datausage.net.ConnectivityWatchdog;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.UsageCounters;
import com.daltario.datausage.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetMonitorServiceTest.NoTethering.class)
public class NetMonitorServiceTest {

	/** Robolectric has no tethering service (its calls wait a minute for it): nothing is tethered. */
	@Implements(value = TetheringManager.class, isInAndroidSdk = false)
	public static class NoTethering {
		/**
		 * Every tethering query gets an empty array, so nothing counts as tethered.
		 */
		@Implementation
		protected String[] getTetheredIfaces() {
			return new String[0];
		}
	}

	@Test
	public void bootStartsServiceWhoseCountersGetShadowTraffic() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Mobile totals come from the shadowed TrafficStats counters.
		ShadowTrafficStats.setMobileRxBytes(1000);
		ShadowTrafficStats.setMobileTxBytes(500);
		// An array lets the stats lambda see the values the test changes later.
		final long[] wifiToday = {2000, 400};	// today's Wi-Fi bytes (rx, tx), no mobile bytes
		addNetworkStatsService(template -> {
			NetworkStats stats = new NetworkStats(0, 1);
			// Only Wi-Fi queries return traffic; other templates get empty stats.
			if (template.getMatchRule() == NetworkTemplate.MATCH_WIFI)
				stats.insertEntry(null, wifiToday[0], 0, wifiToday[1], 0);
			return stats;
		});

		// The boot broadcast should make the app start NetMonitorService, which the shadow records
		// instead of running.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NetMonitorService.class.getName(), started.getComponent().getClassName());
		// The recorded intent is used to build, create and start the service by hand.
		NetMonitorService service = Robolectric.buildService(NetMonitorService.class, started).create().startCommand(0, 1).get();
		DataUsageManager mgr = DataUsageManager.getInstance(app);
		// Handing the service's binder to the manager connects it as a bound client would be.
		mgr.onServiceConnected(new ComponentName(app, NetMonitorService.class), service.onBind(started));
		assertTrue(mgr.setPollInterval(5, TimeUnit.SECONDS));	// the host app's poll interval reaches the service
		// Five seconds become 5000 ms in the service.
		assertEquals(5000, service.getPollInterval());

		ShadowTrafficStats.setMobileRxBytes(3000);
		ShadowTrafficStats.setMobileTxBytes(700);
		// New totals for the next update.
		wifiToday[0] = 5000;
		wifiToday[1] = 900;
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		// The active network is set to Wi-Fi before the connectivity change is broadcast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifiInfo);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiInfo));
		// Idling delivers the broadcast, which triggers a traffic update.
		shadowOf(Looper.getMainLooper()).idle();

		UsageCounters mobile = mgr.getMobileDataUsageOverview();
		// The day's mobile counters read 3000 and 700, the shadowed totals at that update.
		assertEquals(3000, mobile.rxDay);
		assertEquals(700, mobile.txDay);
		UsageCounters wifi = mgr.getWifiDataUsageOverview();
		// The Wi-Fi day counters come from the stats service's 5000 and 900.
		assertEquals(5000, wifi.rxDay);
		assertEquals(900, wifi.txDay);
		// The same 3000 mobile received bytes reach analytics as non-4G bytes.
		assertEquals(3000, AnalyticsMgr.getInstance().getTodayData().mobileNon4gRxBytes);
	}

	@Test
	public void statusBroadcastCarriesTheColourOfTheUsageStatus() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DataUsageSettingsMgr settings = new DataUsageSettingsMgr(SettingsMgr.getInstance(app));
		DataUsageSettingsMgr.DataPlan plan = settings.getDataPlan();
		// A 1000-byte quota on the stored plan.
		plan.quota = 1000;
		settings.setDataPlan(plan);
		Robolectric.buildService(NetMonitorService.class).create();

		// Setting 1000 received bytes puts usage at the full quota, so the status becomes
		// CRITICAL.
		app.sendBroadcast(new Intent("com.daltario.datausage.ACTION_SET_MOBILE_PLAN_CTRS").putExtra("rxValue", 1000L));
		Intent critical = null;
		// Polls up to 200 times, 50 ms apart, about ten seconds in all; idling in each pass
		// delivers what the thread posted.
		for (int i = 0; i < 200 && critical == null; i++) {	// the monitor thread broadcasts the status
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent sent : shadowOf(app).getBroadcastIntents())
				if ("com.daltario.datausage.ACTION_NET_DATA_CHANGED".equals(sent.getAction())
						&& sent.getIntExtra(NetMonitorService._3GDOG_STATUS, -1) == NetMonitorService.UsageStatus.CRITICAL.ordinal())
					critical = sent;
			Thread.sleep(50);
		}
		// If no critical status arrived, critical is still null and the test fails here.
		assertEquals(Color.RED, critical.getIntExtra(NetMonitorService._3GDOG_STATUS_COLOR, 0));
	}

	@Test
	public void watchdogsStartAgainAfterAStop() throws Exception {	// as on a pause and resume
		// The callback does nothing, so only the thread's start and stop are under test.
		ConnectivityWatchdog connectivityWatchdog = new ConnectivityWatchdog((openConnectionIfNeeded, forceCheck) -> {}, 60);
		// The private thread field is read by reflection to see which thread is running.
		Field dogThread = ConnectivityWatchdog.class.getDeclaredField("thread");
		dogThread.setAccessible(true);
		connectivityWatchdog.start();
		connectivityWatchdog.stop();
		((Thread) dogThread.get(connectivityWatchdog)).join();
		connectivityWatchdog.start();
		// The field now holds a new, live thread.
		assertTrue(((Thread) dogThread.get(connectivityWatchdog)).isAlive());
		connectivityWatchdog.stop();

		final CountDownLatch checked = new CountDownLatch(1);
		// A service whose getMonitorThread counts down the latch, so the test sees that a check
		// ran, and which reports a fresh iteration time.
		MonitorThreadHealthChecker checker = new MonitorThreadHealthChecker(new NetMonitorService() {
			@Override
			public Thread getMonitorThread() {
				checked.countDown();
				// Returns the checker's own thread, which is alive while it checks.
				return Thread.currentThread();
			}

			@Override
			public long getThreadLastIterationMs() {
				return System.currentTimeMillis();
			}
		});
		// The checker's thread is read by reflection so the test can interrupt it.
		Field checkerThread = MonitorThreadHealthChecker.class.getDeclaredField("monitorThreadHealthCheckerThread");
		checkerThread.setAccessible(true);
		checker.startCheckingMonitorThreadHealth();
		checker.stopCheckingMonitorThreadHealth();
		// A start after a stop must create a new checking thread.
		checker.startCheckingMonitorThreadHealth();
		((Thread) checkerThread.get(checker)).interrupt();	// cuts short its first wait
		// A check must run within five seconds.
		assertTrue(checked.await(5, TimeUnit.SECONDS));
		checker.stopCheckingMonitorThreadHealth();
	}

	@Test
	public void daysAreLocalAndAMonthlyStartDayPastTheMonthsEndFallsOnItsLastDay() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));	// UTC+1 in winter
		try {
			// In UTC the 00:30 time falls on the day before, so only a local day comparison puts
			// both on the same day.
			long earlyMorning = new GregorianCalendar(2023, 0, 10, 0, 30).getTimeInMillis(), noon = new GregorianCalendar(2023, 0, 10, 12, 0).getTimeInMillis();
			assertTrue(Util.sameDay(earlyMorning, noon));

			// Months count from 0: a start day of 30 for 1 March 2023 falls on 28 February, the
			// last day of that month.
			assertEquals(new GregorianCalendar(2023, 1, 28).getTime(), Util.getStartOfMonthlyPlanDate(new GregorianCalendar(2023, 2, 1), 30).getTime());
		} finally {
			// Restoring the default keeps the other tests in their own time zone.
			TimeZone.setDefault(saved);
		}
	}

	/**
	 * Robolectric has no network stats service: this one answers each query with the stats that
	 * statsFor gives for its template.
	 */
	public static void addNetworkStatsService(final Function<NetworkTemplate, NetworkStats> statsFor) {
		// The session proxy answers every method that returns NetworkStats with statsFor applied
		// to its first argument, taken as the template, and returns null from all others.
		final INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(
				INetworkStatsSession.class.getClassLoader(), new Class<?>[] { INetworkStatsSession.class },
				(proxy, method, args) -> method.getReturnType() == NetworkStats.class ? statsFor.apply((NetworkTemplate) args[0]) : null);
		// The service proxy returns that session for any method whose name starts with
		// openSession, and null otherwise; it is registered as the network stats binder service.
		ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
				(INetworkStatsService) Proxy.newProxyInstance(INetworkStatsService.class.getClassLoader(),
						new Class<?>[] { INetworkStatsService.class },
						(proxy, method, args) -> method.getName().startsWith("openSession") ? session : null));
	}
}
