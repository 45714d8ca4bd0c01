/*
 * Checks how a saved data plan reaches the running monitor. savePlan writes the plan through
 * DataUsageSettingsMgr and idles the main looper so its follow-up work runs. setPlanUsage sets the
 * plan's mobile counter by broadcast, and lastJuiceDefenderAction reads back the newest
 * JuiceDefender intent sent. NoTethering keeps the service from waiting on a tethering service.
 */
package com.daltario.datausage.net.disabling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.daltario.datausage.DataUsageSettingsMgr;
import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.service.NetMonitorServiceTest;
import com.daltario.datausage.settings.SettingsMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetMonitorServiceTest.NoTethering.class)
public class AutoDisablingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reuses the stored plan, sets the quota, a daily cycle of 7 and the given start, then returns
	 * the plan read back after saving, so callers see the values as stored.
	 */
	private DataUsageSettingsMgr.DataPlan savePlan(long quota, Calendar start) {
		DataUsageSettingsMgr mgr = new DataUsageSettingsMgr(SettingsMgr.getInstance(app));
		DataUsageSettingsMgr.DataPlan plan = mgr.getDataPlan();
		plan.quota = quota;
		plan.billingCycle = DataUsageSettingsMgr.BillingCycle.Daily;
		plan.planPeriodValue = 7;
		plan.currentStartDate = start;
		mgr.setDataPlan(plan);
		// Idling runs the work the save posts to the main looper before the plan is read back.
		shadowOf(Looper.getMainLooper()).idle();
		return mgr.getDataPlan();
	}

	/**
	 * Scans the sent broadcasts from newest to oldest and returns the first JuiceDefender action,
	 * or null when none was sent.
	 */
	private String lastJuiceDefenderAction() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().startsWith("com.latedroid.juicedefender")) return sent.get(i).getAction();
		}
		return null;
	}

	private void setPlanUsage(long rx) {
		// Only the received count is set; no tx extra is sent.
		app.sendBroadcast(new Intent("com.daltario.datausage.ACTION_SET_MOBILE_PLAN_CTRS").putExtra("rxValue", rx));
		// Idling delivers the broadcast to the service's receiver before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mobileNetworkIsDisabledAtTheQuotaThresholdAndReenabledInANewPeriod() {
		// Installing a package of that name lets the JuiceDefender disabler be used.
		PackageInfo juiceDefender = new PackageInfo();
		juiceDefender.packageName = "com.latedroid.juicedefender";
		shadowOf(app.getPackageManager()).installPackage(juiceDefender);
		SettingsMgr settings = SettingsMgr.getInstance(app);
		settings.setAutoDisableMobileNetwork(true);
		settings.setAutoDisableTechnology(SettingsMgr.ADT_JUICE_DEFENDER);
		savePlan(1000, Calendar.getInstance());
		// reloadSettings makes the disabling manager pick up the settings just written.
		MobileNetworkDisablingMgr.createOrGetInstance(app, settings).reloadSettings();
		Robolectric.buildService(NetMonitorService.class).create();

		setPlanUsage(995); // default threshold: 99 %
		// 995 of 1000 is past 99 %, which is 990 bytes, so the APN is disabled.
		assertEquals(JuiceDefenderNetworkDisabler.ACTION_DISABLE_APN, lastJuiceDefenderAction());
		setPlanUsage(0);
		// Usage back at zero, as at a new period's start, allows the APN again.
		assertEquals(JuiceDefenderNetworkDisabler.ACTION_ALLOW_APN, lastJuiceDefenderAction());
	}

	@Test
	public void dataPlanWithNoAddonIsSavedWithTheBaseQuotaOnly() {
		DataUsageSettingsMgr mgr = new DataUsageSettingsMgr(SettingsMgr.getInstance(app));
		DataUsageSettingsMgr.DataPlan plan = new DataUsageSettingsMgr.DataPlan();
		plan.quota = 1000;
		plan.billingCycle = DataUsageSettingsMgr.BillingCycle.Monthly;
		plan.planPeriodValue = 1;
		plan.currentStartDate = Calendar.getInstance();
		plan.addonQuota = 500;

		mgr.setDataPlan(plan);

		// The 500 addon is not counted, so the total quota by now is the base 1000.
		assertEquals(1000, mgr.getDataPlan().getTotalQuotaByNow());
	}

	@Test
	public void savedDataPlanIsTakenUpByTheRunningService() {
		// The service is created before the plan is saved, so it must take up the change while
		// running.
		NetMonitorService service = Robolectric.buildService(NetMonitorService.class).create().get();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_YEAR, -3);

		DataUsageSettingsMgr.DataPlan saved = savePlan(1000, start);

		// The start of the plan read back is compared, not the calendar passed in.
		assertEquals(saved.currentStartDate.getTimeInMillis(), service.getPlanStartDate().getTimeInMillis());
	}
}
