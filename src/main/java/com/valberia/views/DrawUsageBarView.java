/*
 * A custom view whose onDraw reloads the yellow and red bar preferences through PreferenceUtils on
 * every draw, defaulting to IDEAL and P95, then paints a black 40 by 200 pixel rectangle at the
 * canvas's top-left corner.
 */
package com.valberia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.valberia.entities.enums.PrefKeys;
import com.valberia.entities.enums.ProgressBarPrefs;
import com.valberia.util.PreferenceUtils;

public class DrawUsageBarView extends View {
	float _idealUsage;
	float _actualUsage;
	float _idealPercentage;
	float _actualPercentage;
	Paint _paint = new Paint();
	String _redPref;
	String _yellowPref;

	public DrawUsageBarView(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		_yellowPref = PreferenceUtils.GetPreference(PrefKeys.YELLOW_PREF, ProgressBarPrefs.IDEAL, this.getContext());
		_redPref = PreferenceUtils.GetPreference(PrefKeys.RED_PREF, ProgressBarPrefs.P95, this.getContext());

		// rect
		_paint.setColor(Color.BLACK);
		_paint.setStrokeWidth(3);
		canvas.drawRect(0, 0, 40, 200, _paint);

		// A stroke width of 0 selects a one-pixel hairline for later stroked drawing.
		_paint.setStrokeWidth(0);

		// yellow preference
		if (_yellowPref.equals(ProgressBarPrefs.IDEAL)) {
			if (_actualPercentage > _idealPercentage)
				_paint.setColor(Color.YELLOW);
		}
	}

}
