/*
 * Tests what UsageUpdateService does on each refresh for a 100 MB WiFi plan. setWiFiUsage stores
 * the plan's quota and logs the used amount for today. startService creates the service and waits
 * for its first USAGE_UPDATED broadcast, which marks a finished refresh. After that, the tests
 * inspect the home screen widget, the alert notifications and the WiFi state. Some then call
 * refreshDataUsage again to check what changes on a repeat refresh.
 */
package com.valberia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valberia.R;
import com.valberia.domainservices.UsageCounterService;
import com.valberia.entities.UsageCounter;
import com.valberia.entities.UsageLog;
import com.valberia.orm.sqlite.DatabaseHelper;
import com.valberia.util.DateUtils;
import com.valberia.widget.DataUsageWiFiUsageProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageUpdateServiceTest {

	private static final long MB = 1024 * 1024;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final DatabaseHelper helper = new DatabaseHelper(app);
	private final UsageCounterService counters = new UsageCounterService(helper);

	// a 100 MB WiFi plan with usedMB logged today
	private UsageCounter setWiFiUsage(long usedMB) {
		UsageCounter wifi = counters.getDefaultWiFiBillingCounter();
		// The quota number and the quota in bytes are both set to 100 MB.
		wifi.setQuota(100);
		wifi.setQuotaInBytes(100 * MB);
		counters.updateCounter(wifi);
		UsageLog log = new UsageLog(DateUtils.getToday());
		log.addUsage(0, usedMB * MB);
		helper.getUsageLogDao().create(log);
		return wifi;
	}

	/**
	 * Every test must call startService, because the After method destroys the controller stored
	 * here.
	 */
	private ServiceController<UsageUpdateService> controller;

	@After
	public void stopService() {
		controller.destroy();
	}

	// creates the service and waits for the first refresh, which its timer runs at once
	private UsageUpdateService startService() throws InterruptedException {
		// Only create runs; the service's timer starts the first refresh on its own thread.
		controller = Robolectric.buildService(UsageUpdateService.class).create();
		UsageUpdateService service = controller.get();
		// Waits at most 100 × 50 ms, about 5 s, for the refresh broadcast before failing.
		for (int i = 0; i < 100 && !refreshed(); i++)
			Thread.sleep(50);
		assertTrue(refreshed());
		return service;
	}

	private boolean refreshed() {
		// Robolectric records every broadcast sent, so an earlier refresh is found even after it
		// has finished.
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		for (int i = 0; i < broadcasts.size(); i++) {
			if (UsageUpdateService.USAGE_UPDATED.equals(broadcasts.get(i).getAction()))
				return true;
		}
		return false;
	}

	@Test
	public void widgetGetsTheLayoutOfItsColourAndTheCounterTexts() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Forces a fresh inflation on each update, so getViewFor shows the service's latest layout
		// and texts.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// The widget is bound to the WiFi provider with the usage bar layout.
		int widgetId = widgets.createWidget(DataUsageWiFiUsageProvider.class, R.layout.widget_usagebar);
		setWiFiUsage(96);

		startService();

		View view = widgets.getViewFor(widgetId);
		LayerDrawable bar = (LayerDrawable) ((ProgressBar) view.findViewById(R.id.widgetPbUsage)).getProgressDrawable();
		Drawable progress = ((ClipDrawable) bar.findDrawableByLayerId(android.R.id.progress)).getDrawable();
		// This is the colour of the bar's progress layer expected at 96% used.
		assertEquals(0xFFC62828, ((GradientDrawable) progress).getColor().getDefaultColor());
		assertEquals(96, ((ProgressBar) view.findViewById(R.id.widgetPbUsage)).getProgress());
		assertEquals("WiFi Data", ((TextView) view.findViewById(R.id.tvPlan)).getText().toString());
		assertEquals("96.00 MB", ((TextView) view.findViewById(R.id.tvPlanUsage)).getText().toString());
		assertEquals("of 100.00 MB used", ((TextView) view.findViewById(R.id.tvPlanQuota)).getText().toString());
		// The spacing in the percent text is part of the expected format.
		assertEquals(" 96%  used", ((TextView) view.findViewById(R.id.tvPlanPercent)).getText().toString());
	}

	@Test
	public void eachAlertThresholdReachedNotifiesOnce() throws Exception {
		prefs.edit().putBoolean("enable_alerts_pref", true).commit();
		setWiFiUsage(80);

		UsageUpdateService service = startService();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 50 and 75 are reached, 90 is not
		assertEquals(2, shadowOf(nm).size());
		// Clears the notices shown so far; a second refresh must not post the same thresholds
		// again.
		nm.cancelAll();
		service.refreshDataUsage();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void wifiIsSwitchedOffAboveItsLimitAndOnAgainBelowIt() throws Exception {
		// Turns on both switching off and switching back on, with a limit of 90% of the quota.
		prefs.edit().putBoolean("turnoff_wifi_pref", true).putBoolean("turnon_wifi_pref", true).putString("wifi_disable_limit", "90").commit();
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		UsageCounter wifi = setWiFiUsage(95);

		UsageUpdateService service = startService();
		// 95 of 100 MB is 95%, above the 90% limit, so WiFi is turned off.
		assertFalse(wifiManager.isWifiEnabled());

		wifi.setQuotaInBytes(200 * MB);
		counters.updateCounter(wifi);
		service.refreshDataUsage();
		// With a 200 MB quota, 95 MB is 47.5%, below 90%, so WiFi is turned on again.
		assertTrue(wifiManager.isWifiEnabled());
	}
}
