package com.daltario.datausage.usage.byapp;

import android.util.SparseArray;

import com.daltario.datausage.net.UsageByAppStatsSource;

/**
 * Caches per-app AppXxLast info: the last known rx/tx traffic totals of each installed app,
 * as read from the usage-by-app stats source.
 * Entries are added and removed as apps get registered and unregistered.
 */
public class AppXxLastMgr implements InstalledAppsMgr.AppInstallListener {

	private static final String TAG = "3gw.AppXxLastMgr";
	
	private InstalledAppsMgr installedAppsMgr;
	private UsageByAppStatsSource ubaStatsSource;
	
	private SparseArray<AppXxLast> map;
	
	
	public AppXxLastMgr(InstalledAppsMgr installedAppsMgr, UsageByAppStatsSource ubaStatsSource) {
		this.installedAppsMgr = installedAppsMgr;
		this.ubaStatsSource = ubaStatsSource;
		// Ten spare slots leave room for apps registered later; SparseArray still grows past that
		// if needed.
		int initialCapacity = installedAppsMgr.getInstalledAppsList().size() + 10;
		map = new SparseArray<AppXxLast>(initialCapacity);
		// The map is filled before this object registers as a listener.
		initAppXxLastForAllApps();
		installedAppsMgr.registerListener(this, true);
	}
	
	
	/**
	 * resets last info for all installed apps
	 */
	public void initAppXxLastForAllApps() {
		for (InstalledAppsMgr.AppDesc app : installedAppsMgr.getInstalledAppsList()) {
			initAppXxLast(app.uid);
		}
	}
	
	
	/**
	 * resets last info for one app, from the stats source
	 * @param appUid the app uid
	 */
	public void initAppXxLast(int appUid) {
		AppXxLast xxLast = getXxLastFromUbaStatsSource(appUid);
		map.put(appUid, xxLast);
	}

	
	public AppXxLast getXxLastForApp(int appUid) {
		return map.get(appUid);
	}

	
	private AppXxLast getXxLastFromUbaStatsSource(int appUid) {
		// -1 marks unknown totals, used when the uid is not positive or the source returns null.
		long rx = -1, tx = -1;
		if (appUid > 0) {
			long[] xx = ubaStatsSource.getTrafficNumbersForApp(appUid);
			if (xx != null) {
				// The source returns rx at index 0 and tx at index 1.
				rx = xx[0];
				tx = xx[1];
			}
		}
		return new AppXxLast(rx, tx);
	}

	
	/**
	 * Returns false and creates no entry for a uid that has no cached entry.
	 */
	public boolean setXxLastForApp(int appUid, long rxLast, long txLast) {
		AppXxLast xx = getXxLastForApp(appUid);
		boolean updated;
		if (xx == null) {
			updated = false;
		} else {
			xx.rx = rxLast;
			xx.tx = txLast;
			updated = true;
		}
		return updated;
	}
	
	
	@Override
	public void onAppRegistered(InstalledAppsMgr.AppDesc app, boolean replacing, boolean movedFromSdCard) { initAppXxLast(app.uid); }
	
	@Override
	public void onAppUnregistered(int appUid) {	map.delete(appUid); }
	
	
	/**
	 * Mutable and handed out by reference from getXxLastForApp(), so changes made by callers
	 * change the cached values.
	 */
	public static class AppXxLast {
		public long rx, tx;
		AppXxLast(long rxLast, long txLast) { rx=rxLast; tx=txLast; }
	}
}
