/*
 * Starts the app in Robolectric and then shows what the launcher screen looks like. Robolectric
 * only records the services the app asks for, so runStartedServices drains those requests and
 * creates each service. It does this once after the boot broadcast and again after the activity is
 * set up. The decor view is then drawn into a bitmap, saved as a PNG and walked by print to list
 * its visible text.
 */
package com.valberia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltario.datausage.service.NetMonitorServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start, not a test: runs the app in Robolectric, its host here, as Android does.
 * The manifest's application class is created, the boot broadcast is delivered, the launcher
 * activity of the MAIN/LAUNCHER entry is started, every service the app starts is run, and the
 * launcher screen is written to target/launcher.png and printed. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NetMonitorServiceTest.NoTethering.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());

		// The boot broadcast comes first so that anything the app starts on boot already exists
		// when the launcher activity comes up.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runStartedServices(app);

		// getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity; if there is
		// none the result is null and the next line fails.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("Launcher: " + launch.getComponent().getClassName());
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The activity's create, start and resume may ask for more services, so the recorded
		// requests are drained again.
		runStartedServices(app);

		View screen = activity.getWindow().getDecorView();
		// The width and height come from the layout done in setup; createBitmap throws if either
		// is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/launcher.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		System.out.println("Screen shows:");
		print(screen);
	}

	// Android runs the app's services that startService asked for; Robolectric only records them
	private static void runStartedServices(Application app) throws ClassNotFoundException {
		// Idling first runs posted work, such as broadcast delivery, whose startService calls
		// would otherwise not be recorded yet.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Each call removes one recorded request, so services started by a service started here
		// are also picked up before the loop ends.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
			// another app's service (e.g. Google Play services') is not installed here
			if (service == null)
				continue;
			System.out.println("Service: " + service.serviceInfo.name);
			// Creates the service and then delivers onStartCommand with flags 0 and start id 1, as
			// one start request would.
			Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), intent).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void print(View view) {
		// An invisible view is skipped together with its whole subtree, because the return comes
		// before the recursion into children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A TextView is printed only when it has text. Leaf views from the chart library are
		// listed by class name because they draw their content rather than hold text.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		else if (!(view instanceof ViewGroup) && view.getClass().getName().startsWith("org.achartengine"))
			System.out.println("  [" + view.getClass().getSimpleName() + "]");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
