/*
 * Turns a list of daily UsageLog entries into an AChartEngine bar chart of megabytes per day. The
 * network type string sets the bar colours and whether one series (cellular or wifi) or two
 * (cellular then wifi) is charted. Each log adds one bar per series and a short-date x label at
 * positions 1, 2, 3 and so on. The largest plotted value becomes the y-axis maximum before the
 * ChartBase helpers build the renderer, dataset and view.
 */
package com.valberia.views;

import android.content.Context;
import android.graphics.Color;

import com.valberia.R;
import com.valberia.entities.UsageLog;
import com.valberia.entities.enums.NetworkDataType;
import com.valberia.util.DataunitUtils;
import com.valberia.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class PlanDetailHistoryChart extends ChartBase {
	public String getName(Context context) {
		return context.getString(R.string.DailyLogTitle);
	}

	public String getDesc(Context context) {
		return context.getString(R.string.DailyLogTitle);
	}

	public GraphicalView execute(Context context, List<UsageLog> logList,
			String networkTypeData) {
		String[] titles = null;
		List<int[]> values = new ArrayList<int[]>();
		int[] colors = null;
		// Tracks the largest plotted MB value, which becomes yMax, and stays 0 when logList is
		// null or empty.
		float maxDataPoint = 0;

		if (networkTypeData.equals(NetworkDataType.BOTH)) {
			colors = new int[] { Color.CYAN, Color.BLUE };
		} else if (networkTypeData.equals(NetworkDataType.CELLULAR)) {
			colors = new int[] { Color.CYAN };
		} else if (networkTypeData.equals(NetworkDataType.WIFI)) {
			colors = new int[] { Color.BLUE };
		}

		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		renderer.setXLabels(1);
		renderer.setYLabels(10);

		titles = new String[] { context.getString(R.string.DailyLogTitle) };
		// "BOTH" charts a cellular and a wifi series, in the CYAN, BLUE colour order.
		boolean isBoth = networkTypeData.equals(NetworkDataType.BOTH);
		if (isBoth)
			titles = new String[] { context.getString(R.string.Cellular), context.getString(R.string.WiFi) };

		if (logList != null) {
			int pointTotal = logList.size();

			int[] dataPoints = new int[pointTotal];
			// Wifi values are filled in for every log but are added as a second series only when
			// isBoth is true.
			int[] wifiDataPoints = new int[pointTotal];
			ArrayList<String> xLabels = new ArrayList<String>();

			int count = 0;
			// "CELLULAR" and "BOTH" chart cellular bytes first; "WIFI" charts wifi bytes.
			boolean isCellular = networkTypeData.equals(NetworkDataType.CELLULAR) || isBoth;

			for (UsageLog log : logList) {
				// The int cast stores each value as a whole number of megabytes.
				dataPoints[count] = (isCellular) ? (int) DataunitUtils
						.getMBFromBytes(log.getCellularBytesTotal())
						: (int) DataunitUtils.getMBFromBytes(log.getWifiBytesTotal());

				if (dataPoints[count] > maxDataPoint)
					maxDataPoint = dataPoints[count];
				wifiDataPoints[count] = (int) DataunitUtils.getMBFromBytes(log.getWifiBytesTotal());
				if (isBoth && wifiDataPoints[count] > maxDataPoint)
					maxDataPoint = wifiDataPoints[count];

				xLabels.add(DateUtils.getDateInShortFormat(log.getLogDate()));

				count++;
			}

			for (int i = 0; i < xLabels.size(); i++) {
				renderer.addXTextLabel(i + 1, xLabels.get(i));
			}
			values.add(dataPoints);
			if (isBoth)
				values.add(wifiDataPoints);
		}

		// With labels at 1, 2, 3 and so on, an x range of 0.9 to 5 starts just left of the first
		// bar and spans about four bars.
		double xMin = 0.9;
		double xMax = 5;
		double yMin = 0;
		double yMax = maxDataPoint;

		setChartSettings(renderer, getName(context),
				context.getString(R.string.billingperiods),
				context.getString(R.string.MB), xMin, xMax, yMin, yMax,
				Color.GRAY, Color.LTGRAY);

		// Every series renderer shows its bar values as text at size 18.
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer r = renderer.getSeriesRendererAt(i);
			r.setDisplayChartValues(true);
			r.setChartValuesTextSize(18);
		}

		return ChartFactory.getBarChartView(context, buildBarDataset(titles,
				values), renderer, BarChart.Type.DEFAULT);
	}
}
