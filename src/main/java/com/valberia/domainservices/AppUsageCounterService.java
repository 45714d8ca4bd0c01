/*
 * Builds the per-app usage list shown for either network. A public method picks the network's
 * default billing counter and the matching ConnectivityManager type, and getPlanTotalUsageForApp
 * asks AndroidNetworkStatsAdapter for usage by uid from the period start until now. It then turns
 * each uid with traffic into an AppUsageCounter labelled through the PackageManager, and sorts the
 * list by bytes. Without usage access it returns an empty list.
 */
package com.valberia.domainservices;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.daltario.datausage.net.AndroidNetworkStatsAdapter;
import com.valberia.entities.AppUsageCounter;
import com.valberia.entities.UsageCounter;
import com.valberia.orm.sqlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Per-app usage in the current period of the default billing counters, from the system's network
 * stats (needs usage access).
 */
public class AppUsageCounterService {

	private final String LOG_TAG = getClass().getSimpleName();
	private final UsageCounterService _usageCounterService;

	/**
	 * Uses its own UsageCounterService over the same helper, only to look up the default counters.
	 */
	public AppUsageCounterService(DatabaseHelper helper) {
		_usageCounterService = new UsageCounterService(helper);
	}

	public List<AppUsageCounter> getPlanTotalCellularUsageForApp(Context context) {
		return getPlanTotalUsageForApp(context, _usageCounterService.getDefaultCellularBillingCounter(), ConnectivityManager.TYPE_MOBILE);
	}

	public List<AppUsageCounter> getPlanTotalWiFiUsageForApp(Context context) {
		return getPlanTotalUsageForApp(context, _usageCounterService.getDefaultWiFiBillingCounter(), ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * One AppUsageCounter per app with traffic since the counter's start date (the start of the
	 * month when it has none), largest first, with its percentage of all listed traffic.
	 */
	private List<AppUsageCounter> getPlanTotalUsageForApp(Context context, UsageCounter counter, int networkType) {
		List<AppUsageCounter> counters = new ArrayList<AppUsageCounter>();
		// Checked first, so devices without usage access get an empty list instead of a failing
		// stats query.
		if (!AndroidNetworkStatsAdapter.canCurrentlyBeUsedOnThisDevice(context)) {
			Log.i(LOG_TAG, "No usage access, no per-app usage");
			return counters;
		}

		// A counter without dates falls back to the first day of the current month, as
		// UsageCounterService's threshold code does.
		Date start = counter.getStartDateTime() != null ? counter.getStartDateTime() : UsageCounterService.getStartOfMonth();
		Map<Integer, long[]> usageByUid = new AndroidNetworkStatsAdapter(context).getUsageByApp(networkType, start.getTime(), System.currentTimeMillis());
		// No map from the adapter also gives an empty list.
		if (usageByUid == null)
			return counters;

		long total = 0;
		// The two entries of each uid's array are added; the total is the sum over all uids and is
		// the base for every percentage.
		for (long[] usage : usageByUid.values())
			total += usage[0] + usage[1];

		PackageManager pm = context.getPackageManager();
		for (Map.Entry<Integer, long[]> entry : usageByUid.entrySet()) {
			long bytes = entry.getValue()[0] + entry.getValue()[1];
			// Zero-byte uids are dropped. Any uid that is kept makes total positive, so the
			// division is never by zero: an app with 300 of a 1200-byte total gets 25.0.
			if (bytes > 0)
				counters.add(new AppUsageCounter(entry.getKey(), getLabel(pm, entry.getKey()), bytes * 100f / total, bytes));
		}
		Collections.sort(counters, new Comparator<AppUsageCounter>() {
			@Override
			public int compare(AppUsageCounter a, AppUsageCounter b) {
				// b before a sorts by usage, largest first.
				return Long.compare(b.getUsage(), a.getUsage());
			}
		});
		return counters;
	}

	// the label of the uid's first package, else its name (e.g. removed apps, tethering)
	private String getLabel(PackageManager pm, int uid) {
		// A shared uid can have several packages; only the first one's label is used.
		String[] packages = pm.getPackagesForUid(uid);
		if (packages != null && packages.length > 0) {
			try {
				ApplicationInfo info = pm.getApplicationInfo(packages[0], 0);
				return info.loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// A package that can no longer be looked up is shown by its package name.
				return packages[0];
			}
		}
		String name = pm.getNameForUid(uid);
		// With neither packages nor a name, the uid number itself is the label.
		return name != null ? name : String.valueOf(uid);
	}
}
