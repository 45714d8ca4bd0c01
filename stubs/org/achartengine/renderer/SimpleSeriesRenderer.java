// Stub: stand-in for the AChartEngine charting library (no package registry serves it),
// written from this app's callers. How one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
	private int color = Color.BLUE;
	private boolean displayChartValues;
	private float chartValuesTextSize = 10;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	/** Whether each bar's value is written above it. */
	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}

	public float getChartValuesTextSize() {
		return chartValuesTextSize;
	}

	/** The size, in pixels, of the values written above the bars. */
	public void setChartValuesTextSize(float size) {
		chartValuesTextSize = size;
	}
}
