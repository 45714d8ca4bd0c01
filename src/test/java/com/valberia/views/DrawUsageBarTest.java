package com.valberia.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.valberia.activities.DrawUsageBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class DrawUsageBarTest {

	@Test
	public void usageBarScreenDrawsTheBarReadingBothColourRules() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getPackageManager().getActivityInfo(new ComponentName(app, DrawUsageBarActivity.class), 0);	// declared
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("yellow_pref", "95P").putString("red_pref", "IDEAL").commit();
		Activity activity = Robolectric.buildActivity(DrawUsageBarActivity.class).setup().get();
		DrawUsageBarView bar = (DrawUsageBarView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888));
		bar.draw(canvas);

		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(new RectF(0, 0, 40, 200), drawn.getLastDrawnRect().rect);
		assertEquals(Color.BLACK, drawn.getLastDrawnRect().paint.getColor());
		assertEquals("95P", bar._yellowPref);
		assertEquals("IDEAL", bar._redPref);
	}
}
