/*
 * Follows per-app usage through the app-usage updaters and their stores. A fake network stats
 * service feeds NetworkMonitor, and StdAppUsageUpdater keeps per-uid totals by period and usage
 * type. AppUsageDaoSharedPrefsImpl stores and imports those usages, RttAppUsageUpdater keeps
 * recent samples per usage type, and AppXxLastNsDayDao stores per-day maps by network type. Each
 * test builds its state through these singletons and checks what reads back.
 */
package com.daltario.datausage.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.NetworkStats;
import android.net.NetworkTemplate;

import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.service.NetMonitorService.MobileConnectionState;
import com.daltario.datausage.service.NetMonitorService.TrafficUpdateCause;
import com.daltario.datausage.service.NetMonitorServiceTest;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.UsageCounters.PeriodType;
import com.daltario.datausage.usage.UsageCounters.UsageType;
import com.daltario.datausage.net.NetworkMonitor.UpdateTrafficInfo;
import com.daltario.datausage.usage.byapp.AppUsage;
import com.daltario.datausage.usage.byapp.AppUsageDaoSharedPrefsImpl;
import com.daltario.datausage.usage.byapp.AppUsageLog;
import com.daltario.datausage.usage.byapp.AppXxLastNsDayDao;
import com.daltario.datausage.usage.byapp.AppXxLastNsDayMgr.AppXxLastNsDay;
import com.daltario.datausage.usage.byapp.RttAppUsageUpdater;
import com.daltario.datausage.usage.byapp.StdAppUsageUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetMonitorServiceTest.NoTethering.class)
public class AppUsageCountingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A network stats service where this app downloaded 5000 bytes over mobile today, and sent none. */
	private void addMobileDownloadOfThisApp() {
		// The stats are keyed by this app's uid so they are booked to this app.
		final int uid = app.getApplicationInfo().uid;
		NetMonitorServiceTest.addNetworkStatsService(template -> {
			NetworkStats stats = new NetworkStats(0, 1);
			// Only mobile queries get an entry, with 5000 received bytes in 5 packets and nothing
			// sent; other templates get empty stats.
			if (template.getMatchRule() == NetworkTemplate.MATCH_MOBILE)
				stats.insertEntry(null, uid, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, 5000, 5, 0, 0, 0);
			return stats;
		});
	}

	@Test
	public void downloadOnlyTrafficIsCountedForTheAppAsMobileWhenTheDeviceJustSwitchedToMobile() {
		addMobileDownloadOfThisApp();
		NetworkMonitor monitor = NetworkMonitor.createOrGetInstance(app, Calendar::getInstance, SettingsMgr.getInstance(app));

		// A connection update as the mobile state changes between NOT_CONNECTED and
		// CONNECTED_LOCAL, the device having just switched to mobile.
		monitor.updateTraffic(TrafficUpdateCause.CONNECTION, MobileConnectionState.CONNECTED_LOCAL, MobileConnectionState.NOT_CONNECTED);

		long[] today = StdAppUsageUpdater.getInstance().getAppUsageForPeriodAndType(
				app.getApplicationInfo().uid, PeriodType.DAY, UsageType.LOCAL);
		// The first element is the received count, which holds all 5000 bytes although nothing was
		// sent.
		assertEquals(5000, today[0]);
	}

	@Test
	public void anImportWithABadLineKeepsTheStoredUsageAndLaterStoresAreWritten() {
		AppUsageDaoSharedPrefsImpl dao = AppUsageDaoSharedPrefsImpl.createOrGetInstance(app);
		dao.storeAppUsage(new AppUsage(10001, "org.kept", "Kept"));
		try {
			// The first line is a valid usage in CSV form; the second cannot be parsed, so the
			// import must throw.
			dao.importData(Arrays.asList(new AppUsage(10002, "org.imported", "Imported").toCsv(), "not,a,usage,line"), Calendar.getInstance());
			fail("a bad line is reported");
		} catch (RuntimeException expected) {
		}
		// A store made after the failed import must still be written.
		dao.storeAppUsage(new AppUsage(10003, "org.later", "Later"));

		// The usage stored before the import is still there.
		assertNotNull(dao.loadAppUsage(10001));
		assertNotNull(dao.loadAppUsage(10003));
	}

	@Test
	public void aReinstalledAppStartsAnewWhileItsOldUsageIsKeptAsUninstalled() {
		int uid = app.getApplicationInfo().uid;
		AppUsage old = new AppUsage(uid, app.getPackageName(), "Old");
		// The stored usage is marked uninstalled under the uid the running app has now, with 700
		// Wi-Fi bytes received.
		old.uninstalled = true;
		old.updateUsageForType(UsageType.WIFI, 700, 0);
		AppUsageDaoSharedPrefsImpl.createOrGetInstance(app).storeAppUsage(old);

		// Creating the updater loads the stored usages and finds the uninstalled one under the
		// live uid.
		StdAppUsageUpdater updater = StdAppUsageUpdater.createOrGetInstance(app);

		// The live uid starts at zero for the plan period.
		assertEquals(0, updater.getAppUsage(uid).getTotalUsageForPeriodAndType(PeriodType.PLAN, UsageType.WIFI));
		// The old usage is kept under the negated uid, still marked uninstalled and with its 700
		// bytes.
		AppUsage kept = updater.getAppUsage(-uid);
		assertTrue(kept.uninstalled);
		assertEquals(700, kept.getTotalUsageForPeriodAndType(PeriodType.PLAN, UsageType.WIFI));
	}

	@Test
	public void anAppRemovedFromTheSpeedLogLeavesEverySample() {
		int uid = app.getApplicationInfo().uid;
		RttAppUsageUpdater rtt = RttAppUsageUpdater.createOrGetInstance(app);
		// Each pass opens a Wi-Fi update and records one sample for the app, so two samples exist.
		for (int i = 0; i < 2; i++) {
			rtt.onPreAppUsagesUpdated(UsageType.WIFI, new UpdateTrafficInfo());
			rtt.onAppUsageUpdated(uid, UsageType.WIFI, 100, 0, 100, 0);
		}

		// Removal has to drop every sample of the uid, not only the latest.
		rtt.removeAppUsage(UsageType.WIFI, uid);

		for (AppUsageLog.AppUsage usage : rtt.getUsages(UsageType.WIFI))
			assertFalse(usage.uid == uid);
	}

	@Test
	public void aStoredDayWithANetworkTypeWithoutAppsReadsBack() {
		AppXxLastNsDayDao dao = AppXxLastNsDayDao.createOrGetInstance(app);
		Map<Integer, Map<Integer, AppXxLastNsDay>> day = new HashMap<>();
		// Network type 0 maps to an empty map of apps.
		day.put(0, new HashMap<>());
		long today = System.currentTimeMillis();
		dao.store(today, day);

		Map<Integer, Map<Integer, AppXxLastNsDay>> loaded = dao.load(today);

		assertNotNull(loaded);
		// If the type key were dropped, get would return null and isEmpty would throw, so this
		// checks that the key survives as well as that it is empty.
		assertTrue(loaded.get(0).isEmpty());
	}
}
