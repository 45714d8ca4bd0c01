/*
 * Tests that AppsUsageActivity shows each app's traffic and share for the chosen network.
 * deviceWithWiFiTraffic replaces the network stats system service with a fake that reports two
 * apps on WiFi and nothing elsewhere. It also installs the packages for their uids so the activity
 * can name them. AsyncTasks run inline, so each segment click followed by idling the main looper
 * leaves the list filled in. The test then reads the rows through the adapter.
 */
package com.valberia.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valberia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppsUsageActivityTest {
	private static final long MB = 1024 * 1024;
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The device's network stats service, with traffic on WiFi only: Browser 6 MB in and 2 MB
	 * out, Mail 1 MB each way.
	 */
	private void deviceWithWiFiTraffic() {
		// The Default stub answers every method it does not override with default values; only the
		// all-uid summary returns data.
		final INetworkStatsSession session = new INetworkStatsSession.Default() {
			@Override
			public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end, boolean includeTags) {
				// Elapsed time 0 and an initial capacity of 2, one slot for each inserted entry.
				NetworkStats stats = new NetworkStats(0, 2);
				// Only the WiFi template gets entries, so any other network reads as no traffic.
				if (template.getMatchRule() == NetworkTemplate.MATCH_WIFI)
					stats = stats.insertEntry("wlan0", 10001, 0, 0, 6 * MB, 1, 2 * MB, 1, 0).insertEntry("wlan0", 10002, 0, 0, MB, 1, MB, 1, 0);
				return stats;
			}
		};
		// Every NetworkStatsManager the activity gets from the context now uses the fake service
		// and its session.
		shadowOf(app).setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(app, new INetworkStatsService.Default() {
			@Override
			public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
				return session;
			}
		}));
		install(10001, "Browser");
		install(10002, "Mail");
	}

	private void install(int uid, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = "app." + label;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.uid = uid;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		// Maps the uid back to the package so the uid in the stats can be turned into an app
		// label.
		shadowOf(app.getPackageManager()).setPackagesForUid(uid, info.packageName);
	}

	private static String[] row(ListView list, int position) {
		// The row is built fresh from the adapter with no recycled view, so it reflects the
		// current data.
		View row = list.getAdapter().getView(position, null, list);
		return new String[] {((TextView) row.findViewById(R.id.tvAppName)).getText().toString(),
				((TextView) row.findViewById(R.id.tvAppTotalUsage)).getText().toString(),
				((TextView) row.findViewById(R.id.tvAppPercentUsage)).getText().toString()};
	}

	@Test
	public void eachSegmentShowsItsOwnAppsUsageAndShareOrTheEmptyText() {
		deviceWithWiFiTraffic();
		// Runs AsyncTask work on the calling thread, so a load ends before the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<AppsUsageActivity> controller = Robolectric.buildActivity(AppsUsageActivity.class).setup();
		AppsUsageActivity activity = controller.get();
		ListView list = activity.getListView();
		View noItems = activity.findViewById(R.id.tvNoItems);
		shadowOf(Looper.getMainLooper()).idle();
		// The segment selected before any click has no traffic, so the empty text shows.
		assertEquals(View.VISIBLE, noItems.getVisibility());

		activity.findViewById(R.id.rbWiFi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, noItems.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// Browser totals 6 + 2 = 8 MB out of 10 MB for all apps, so its share is 80.00; Mail has 1
		// + 1 = 2 MB, which is 20.00.
		assertArrayEquals(new String[] {"Browser", "8.00 MB", "80.00"}, row(list, 0));
		assertArrayEquals(new String[] {"Mail", "2.00 MB", "20.00"}, row(list, 1));

		activity.findViewById(R.id.rbCellular).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, noItems.getVisibility());
		// With no entries the activity clears the adapter instead of keeping an empty one, besides
		// showing the empty text.
		assertNull(list.getAdapter());
		controller.destroy();
	}
}
