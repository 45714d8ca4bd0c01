/*
 * Helpers for achartengine bar charts that subclasses use together: buildBarRenderer makes one
 * series renderer per colour, setChartSettings fixes titles, ranges and colours, and
 * buildBarDataset makes the series those renderers draw. achartengine pairs the i-th series
 * renderer with the i-th series, so colours and values must be given in the same order.
 */
package com.valberia.views;

import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Base of the bar charts: builds their renderer, axis settings and dataset.
 */
public abstract class ChartBase {

	/**
	 * Builds a bar chart renderer with one series renderer per colour.
	 * 
	 * @param colors
	 *            the series colours, or null for none
	 * @return the renderer
	 */
	protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		if (colors != null) {
			for (int color : colors) {
				SimpleSeriesRenderer r = new SimpleSeriesRenderer();
				r.setColor(color);
				renderer.addSeriesRenderer(r);
			}
		}
		return renderer;
	}

	/**
	 * Sets the titles, axis ranges and colours of a chart.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String title, String xTitle, String yTitle, double xMin,
			double xMax, double yMin, double yMax, int axesColor,
			int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	/**
	 * Builds a bar dataset, one series per values array, the k-th value at x = k + 1.
	 * 
	 * @param titles
	 *            the series titles, in the order of values
	 * @param values
	 *            the values of each series; may hold fewer series than titles
	 * @return the dataset
	 */
	protected XYMultipleSeriesDataset buildBarDataset(String[] titles,
			List<int[]> values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < values.size(); i++) {
			// titles must have an entry for every values array, or titles[i] throws
			// ArrayIndexOutOfBoundsException.
			XYSeries series = new XYSeries(titles[i]);
			int[] v = values.get(i);
			for (int k = 0; k < v.length; k++) {
				// x starts at 1: values {5, 7} give the points (1, 5) and (2, 7), so the x range
				// given to setChartSettings has to cover 1 up to the array length to show every
				// bar.
				series.add(k + 1, v[k]);
			}
			dataset.addSeries(series);
		}
		return dataset;
	}
}
