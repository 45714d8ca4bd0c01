// Stub: stand-in for the AChartEngine charting library (no package registry serves it),
// written from this app's callers. Only the bar chart type they name.
package org.achartengine.chart;

public class BarChart {

	/** How the series' bars share an x value: DEFAULT puts them side by side. */
	public enum Type {
		DEFAULT
	}
}
