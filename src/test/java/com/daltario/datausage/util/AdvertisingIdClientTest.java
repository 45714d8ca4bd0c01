/*
 * Checks AdvertisingIdClient and how SettingsMgr keeps the id. requestId asks the client for the
 * id and waits for its listener, idling the main looper where the bind is answered. The test first
 * gets a failure with no service, then registers a service for the advertising id intent. It then
 * waits until SettingsMgr holds the id both in memory and in its stored setting.
 */
package com.daltario.datausage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.daltario.datausage.analytics.AnalyticsUtil;
import com.daltario.datausage.settings.SettingsMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdClientTest {

	@Test
	public void settingsKeepTheIdOfTheBoundServiceAndTheClientReportsItsAbsence() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With no service to bind to, the client reports an exception.
		assertTrue(requestId(app) instanceof Exception);

		AdvertisingIdServiceStandIn service = new AdvertisingIdServiceStandIn();
		// Binding an intent with this action and package now returns the given service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
		AnalyticsUtil.createOrGetInstance(app);	// as the monitoring service has it before its first update
		SettingsMgr settings = SettingsMgr.getInstance(app);
		settings.updateAdvertisingID();
		// the id is kept in memory first, then stored
		for (int i = 0; i < 500 && !service.getId().equals(settings.getStringSetting(SettingsMgr.K_ADVERTISING_ID, "")); i++) {
			shadowOf(Looper.getMainLooper()).idle();    // the bind is answered on the main thread
			// Sleeps 10 ms between checks, for up to 500 passes, about five seconds.
			Thread.sleep(10);
		}

		// The id read statically from memory and the stored setting both match the service's id.
		assertEquals(service.getId(), SettingsMgr.getAdvertisingID());
		assertEquals(service.getId(), settings.getStringSetting(SettingsMgr.K_ADVERTISING_ID, ""));
	}

	/** @return the id, or the exception of the failure */
	private static Object requestId(Context context) throws InterruptedException {
		// The queue receives whichever arrives first, the id or the exception.
		final BlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
		AdvertisingIdClient.getAdvertisingId(context, new AdvertisingIdClient.Listener() {
			@Override
			public void onAdvertisingIdClientFinish(AdvertisingIdClient.AdInfo adInfo) {
				// The id is taken from the AdInfo the client returns.
				result.add(adInfo.getId());
			}

			@Override
			public void onAdvertisingIdClientFail(Exception exception) {
				result.add(exception);
			}
		});
		Object id;
		// Polls in 10 ms steps with no overall limit, idling the main looper between polls.
		while ((id = result.poll(10, TimeUnit.MILLISECONDS)) == null)
			shadowOf(Looper.getMainLooper()).idle();    // the bind is answered on the main thread
		return id;
	}
}
