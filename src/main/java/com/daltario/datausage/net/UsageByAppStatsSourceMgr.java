/*
 * Keeps the per-app usage sources in a process-wide singleton and ranks them once, at
 * construction. Sources are registered by id and then walked in a preference order that depends on
 * API level and device. Each id whose registered source reports isAvailable joins the available
 * list in that order, and the first becomes the preferred source. createOrGetInstance must run
 * before getInstance, which throws otherwise.
 */
package com.daltario.datausage.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageByAppStatsSourceMgr {
	private static final String TAG = "3gw.UbaStatsSourceMgr";

	private Map<String, UsageByAppStatsSource> sourceMap;
	private List<UsageByAppStatsSource> availableSourceList;
	private UsageByAppStatsSource preferredSource;

	private static UsageByAppStatsSourceMgr singleton = null;

	/**
	 * The context is used only when the instance is first created; later calls return the existing
	 * instance and ignore it.
	 */
	public static UsageByAppStatsSourceMgr createOrGetInstance(Context context) {
		if (singleton == null)
			singleton = new UsageByAppStatsSourceMgr(context);
		return singleton;
	}

	public static synchronized UsageByAppStatsSourceMgr getInstance() {
		if (singleton == null)
			throw new G3WatchdogException(TAG, "Can't get UsageByAppStatsSourceMgr singleton: not created yet.");
		return singleton;
	}

	private UsageByAppStatsSourceMgr(Context context) {
		sourceMap = new HashMap<String, UsageByAppStatsSource>();

		registerSource(new TrafficStatsApi(context));
		registerSource(new ProcUidStats());

		// Default order; an id with no registered source is skipped by the loop below.
		String[] sourceIdsByPrefOrder =
		{ TrafficStatsApi.ID, ProcUidStats.ID, XtQtaguidStats.ID };
		final int apiLevel = Build.VERSION.SDK_INT;
		final String deviceModel = Build.MODEL;
		// on some platforms/devices the /proc uid stats are preferred
		if (apiLevel == Build.VERSION_CODES.JELLY_BEAN_MR2
				|| (apiLevel == Build.VERSION_CODES.KITKAT && context.getPackageManager().hasSystemFeature("com.cyanogenmod.android"))
				|| (apiLevel == Build.VERSION_CODES.M && (deviceModel.startsWith("Nexus 6") || deviceModel.startsWith("Nexus 5"))))
			sourceIdsByPrefOrder = new String[]{ ProcUidStats.ID, TrafficStatsApi.ID, XtQtaguidStats.ID };
		availableSourceList = new ArrayList<UsageByAppStatsSource>();
		preferredSource = null;
		for (String id : sourceIdsByPrefOrder) {
			UsageByAppStatsSource source = getSourceById(id);
			if (source != null && source.isAvailable()) {
				availableSourceList.add(source);
				if (preferredSource == null)
					preferredSource = source;
			}
		}
		// A null preferred source means no source was available, so the list is empty too and
		// hasAvailableSource returns false.
		if (preferredSource == null && Log.isLoggable(TAG, Log.WARN))
			Log.w(TAG, "No (non NetworkStats) source of data usage by app available!");
	}

	public boolean hasAvailableSource() {
		return !availableSourceList.isEmpty();
	}

	/**
	 * Returns the internal list itself, in preference order.
	 */
	public List<UsageByAppStatsSource> getAvailableSources() {
		return availableSourceList;
	}

	public UsageByAppStatsSource getPreferredSource() {
		return preferredSource;
	}

	private UsageByAppStatsSource getSourceById(String sourceId) {
		return sourceMap.get(sourceId);
	}

	/**
	 * Keyed by getId, so a later source with the same id replaces the earlier one in the map.
	 */
	private UsageByAppStatsSource registerSource(UsageByAppStatsSource source) {
		sourceMap.put(source.getId(), source);
		return source;
	}
}
