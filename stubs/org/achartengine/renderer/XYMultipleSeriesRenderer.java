// Stub: stand-in for the AChartEngine charting library (no package registry serves it),
// written from this app's callers. How a chart is drawn: titles, axis ranges and colours,
// label counts, text labels on the x axis, and one SimpleSeriesRenderer per series.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

	/** Where the x axis runs: HORIZONTAL puts it along the bottom. */
	public enum Orientation {
		HORIZONTAL
	}

	private final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<SimpleSeriesRenderer>();
	private final SortedMap<Double, String> xTextLabels = new TreeMap<Double, String>();
	private Orientation orientation = Orientation.HORIZONTAL;
	private String chartTitle = "";
	private String xTitle = "";
	private String yTitle = "";
	private double xMin;
	private double xMax = 1;
	private double yMin;
	private double yMax = 1;
	private int axesColor = Color.LTGRAY;
	private int labelsColor = Color.LTGRAY;
	private int xLabels = 5;
	private int yLabels = 5;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	/** Writes text under the x axis at x, in place of the numeric labels. */
	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	/** The text labels by their x values, in ascending order. */
	public SortedMap<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public double getXAxisMin() {
		return xMin;
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public double getXAxisMax() {
		return xMax;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public double getYAxisMin() {
		return yMin;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public double getYAxisMax() {
		return yMax;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getXLabels() {
		return xLabels;
	}

	/** How many numeric steps label the x axis when no text labels were added. */
	public void setXLabels(int count) {
		xLabels = count;
	}

	public int getYLabels() {
		return yLabels;
	}

	/** How many numeric steps label the y axis. */
	public void setYLabels(int count) {
		yLabels = count;
	}
}
