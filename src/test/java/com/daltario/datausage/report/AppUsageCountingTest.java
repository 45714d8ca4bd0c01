package com.daltario.datausage.report;

import static org.junit.Assert.assertEquals;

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
import com.daltario.datausage.usage.byapp.StdAppUsageUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetMonitorServiceTest.NoTethering.class)
public class AppUsageCountingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A network stats service where this app downloaded 5000 bytes over mobile today, and sent none. */
	private void addMobileDownloadOfThisApp() {
		final int uid = app.getApplicationInfo().uid;
		NetMonitorServiceTest.addNetworkStatsService(template -> {
			NetworkStats stats = new NetworkStats(0, 1);
			if (template.getMatchRule() == NetworkTemplate.MATCH_MOBILE)
				stats.insertEntry(null, uid, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, 5000, 5, 0, 0, 0);
			return stats;
		});
	}

	@Test
	public void downloadOnlyTrafficIsCountedForTheAppAsMobileWhenTheDeviceJustSwitchedToMobile() {
		addMobileDownloadOfThisApp();
		NetworkMonitor monitor = NetworkMonitor.createOrGetInstance(app, Calendar::getInstance, SettingsMgr.getInstance(app));

		monitor.updateTraffic(TrafficUpdateCause.CONNECTION, MobileConnectionState.CONNECTED_LOCAL, MobileConnectionState.NOT_CONNECTED);

		long[] today = StdAppUsageUpdater.getInstance().getAppUsageForPeriodAndType(
				app.getApplicationInfo().uid, PeriodType.DAY, UsageType.LOCAL);
		assertEquals(5000, today[0]);
	}
}
