/*
 * Checks under Robolectric that a package-replaced broadcast, after an older version was recorded,
 * leads the monitoring service to run the upgrade steps and store the current version, the Android
 * version and the device model.
 */
package com.daltario.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.service.NetMonitorServiceTest;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.util.TechParamsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetMonitorServiceTest.NoTethering.class)
public class UpdateMgrTest {

	@Test
	public void packageUpdateRunsTheUpgradeStepsOnceAndRecordsVersionAndModel() {
		Application app = RuntimeEnvironment.getApplication();
		SettingsMgr settings = SettingsMgr.getInstance(app);
		settings.setLastInstalledVersion("0.41.0");	// as an older version left it

		// Robolectric registers manifest receivers by action only, so it is named as Android resolves it
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()))
				.setClass(app, UpdateMgr.PackageReplacedIntentReceiver.class));
		// Runs the queued main-thread work so the receiver handles the broadcast before anything
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric does not run started services by itself, so the service the receiver started
		// is created and given one start command here.
		Robolectric.buildService(NetMonitorService.class, started).create().startCommand(0, 1);

		// The 0.42.0 step ran, then the running version was recorded
		assertTrue(settings.getUbaIntroduce() && !settings.getMslUbaVisible() && settings.getShowChangelog());
		assertEquals("1.0.0", settings.getLastInstalledVersion());
		// A fresh UpdateMgr reading the stored state must give false from on3gwUpdated.
		assertFalse(new UpdateMgr(app).on3gwUpdated());
		// The service also stored the SDK level and model the test runs under.
		assertEquals(Build.VERSION.SDK_INT, TechParamsHelper.getLongParam(app, "androidVersionCode", -1));
		assertEquals(Build.MODEL, TechParamsHelper.loadStringParam(app, "deviceModel", null));
	}
}
