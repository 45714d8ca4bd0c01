/*
 * Checks that an error report is sent to the log server once per place within the upload interval,
 * and that a different place is still reported. The test points the live log server parameter at a
 * local stub server and sends three errors through LogUtils. It then waits until the stub has
 * written two uploads into a temporary folder. Finally it reads both uploads and checks which
 * errors they carry.
 */
package com.daltario.datausage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.daltario.datausage.ParamsMgr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void errorIsUploadedOncePerPlaceWithinTheInterval() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File received = tmp.newFolder();
		// Port 0 lets the stub pick its own port, which is read back with getPort; each upload it
		// receives becomes a file in the received folder.
		SdkServer server = new SdkServer(0, tmp.newFile(), received);
		// The run points the log server parameter at the replacement server (on a free port)
		Field paramDict = ParamsMgr.class.getDeclaredField("paramDict");
		paramDict.setAccessible(true);
		// The map is read from the ParamsMgr singleton itself, so the put below changes the URL
		// that LogUtils reads rather than a copy.
		@SuppressWarnings("unchecked") Map<String, String> params = (Map<String, String>) paramDict.get(ParamsMgr.createOrGetInstance(app));
		params.put(ParamsMgr.PARAM_LOG_SERVER_URL, "http://127.0.0.1:" + server.getPort() + "/Logs/app");

		LogUtils.error(app, "NetworkMonitor.updateTraffic", new IllegalStateException("no counters"));
		// This is the same place as the previous call inside the interval, so it must not produce
		// a second upload; the assertion on "muted" checks this.
		LogUtils.error(app, "NetworkMonitor.updateTraffic", new IllegalStateException("muted"));
		LogUtils.error(app, "NetMonitorService.onLowMemory");
		// Polls for at most 200 × 50 ms, about 10 s. Idling the main looper runs any work LogUtils
		// posted there. The loop stops as soon as two uploads have arrived.
		for (int i = 0; i < 200 && received.list().length < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		String[] names = received.list();
		// Sorting the names makes the order of the two files fixed, and the assertions below
		// expect the updateTraffic upload first.
		Arrays.sort(names);
		assertEquals(2, names.length);
		String first = new String(Files.readAllBytes(new File(received, names[0]).toPath()), "UTF-8");
		assertTrue(first, first.contains("HOST: " + app.getPackageName()) && first.contains("Place: NetworkMonitor.updateTraffic\n")
				&& first.contains("java.lang.IllegalStateException: no counters"));
		String second = new String(Files.readAllBytes(new File(received, names[1]).toPath()), "UTF-8");
		assertTrue(second, second.contains("Place: NetMonitorService.onLowMemory\n") && !second.contains("muted"));
		server.stop();
	}
}
