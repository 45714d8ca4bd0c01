/*
 * Builds an AChartEngine bar chart of megabytes per archived billing period from separate cellular
 * and wifi ArchivedUsageCounter lists. The network type string picks the colours, the series
 * titles and which lists are read: BOTH charts cellular then wifi as two series, while CELLULAR
 * and WIFI chart one each. Each counter gives one bar, and a counter with an end date also gives
 * an x label at its 1-based position. The largest value becomes the y-axis maximum, and each list
 * is read only by the branches that chart it.
 */
package com.valberia.views;

import android.content.Context;
import android.graphics.Color;

import com.valberia.R;
import com.valberia.entities.ArchivedUsageCounter;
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

public class PlanHistoryChart extends ChartBase {

	/**
	 * Returns the chart name.
	 * 
	 * @return the chart name
	 */
	public String getName(Context context) {
		return context.getString(R.string.billingplanchart);
	}

	/**
	 * Returns the chart description.
	 * 
	 * @return the chart description
	 */
	public String getDesc(Context context) {
		return context.getString(R.string.billingplandatausage);
	}

	/**
	 * Builds the billing plan usage bar chart.
	 * 
	 * @param context
	 *            the context
	 * @return the chart view
	 */
	public GraphicalView execute(Context context,
			List<ArchivedUsageCounter> cellularCounterList,
			List<ArchivedUsageCounter> wifiCounterList, String networkTypeData) {
		// This stays null, as colors does, when networkTypeData matches none of the three types.
		String[] titles = null;
		List<int[]> values = new ArrayList<int[]>();
		int[] colors = null;
		// Holds the largest plotted MB value across all charted series, and stays 0 if the lists
		// read are empty.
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

		if (networkTypeData.equals(NetworkDataType.BOTH)) {
			titles = new String[] { context.getString(R.string.Cellular),
					context.getString(R.string.WiFi) };
							
			// Cellular
			int pointTotal = cellularCounterList.size();
			int pointTotalWifi = wifiCounterList.size();

			int[] dataPoints = new int[pointTotal];
			// Holds the shared labels for BOTH: one per cellular counter with an end date, later
			// merged by index with the wifi dates.
			ArrayList<String> xLabels = new ArrayList<String>();

			int count = 0;
			
			for (ArchivedUsageCounter counter : cellularCounterList) {
				dataPoints[count] = (int) DataunitUtils.getMBFromBytes(counter
						.getCellularBytesTotal());
								
				if (dataPoints[count] > maxDataPoint)
					maxDataPoint = dataPoints[count];
				
				if(counter.getEndDateTime()!=null)
					xLabels.add(DateUtils.getDateInShortFormat(counter
							.getEndDateTime()));
				
				count++;
			}

			values.add(dataPoints);

			// WIFI
			dataPoints = new int[pointTotalWifi];

			count = 0;
			for (ArchivedUsageCounter counter : wifiCounterList) {
				dataPoints[count] = (int) DataunitUtils.getMBFromBytes(counter
						.getWifiBytesTotal());
				
				if (dataPoints[count] > maxDataPoint)
					maxDataPoint = dataPoints[count];
				
				// Labels are paired by index, so cellular labels A and B with wifi counters dated
				// X, Y and Z give "A & X", "B & Y", and then Z appended as a new label.
				if (count < xLabels.size()) {
					String tmp = xLabels.get(count);
					
					if(counter.getEndDateTime()!=null)
					{
						tmp += " & "
								+ DateUtils.getDateInShortFormat(counter
										.getEndDateTime());
					}
					
					xLabels.set(count, tmp);
				} else {
					if(counter.getEndDateTime()!=null)
						xLabels.add(DateUtils.getDateInShortFormat(counter
																.getEndDateTime()));
				}
				count++;
			}

			for (int i = 0; i < xLabels.size(); i++) {
				renderer.addXTextLabel(i + 1, xLabels.get(i));
			}

			values.add(dataPoints);
		} else if (networkTypeData.equals(NetworkDataType.CELLULAR)) {
			titles = new String[] { context.getString(R.string.Cellular) };

			// The array is sized to the cellular list alone, since this branch never reads the
			// wifi list.
			int[] dataPoints = new int[cellularCounterList.size()];

			int count = 0;
			for (ArchivedUsageCounter counter : cellularCounterList) {
				dataPoints[count] = (int) DataunitUtils.getMBFromBytes(counter
						.getCellularBytesTotal());
				if (dataPoints[count] > maxDataPoint)
					maxDataPoint = dataPoints[count];
								
                // A counter without an end date keeps its bar but gets no x label at that
                // position.
                if(counter.getEndDateTime()!=null)               	
				    renderer.addXTextLabel(count+1, DateUtils
				    		.getDateInShortFormat(counter
				    				.getEndDateTime()));
		
				count++;
			}

			
			values.add(dataPoints);
		} else if (networkTypeData.equals(NetworkDataType.WIFI)) {
			titles = new String[] { context.getString(R.string.WiFi) };

			int[] dataPoints = new int[wifiCounterList.size()];
			
			int count = 0;			
			for (ArchivedUsageCounter counter : wifiCounterList) {
				dataPoints[count] = (int) DataunitUtils.getMBFromBytes(counter
						.getWifiBytesTotal());
				
				if (dataPoints[count] > maxDataPoint)
					maxDataPoint = dataPoints[count];
				
				// count is incremented before the label is added, so the label lands at the same
				// 1-based position the CELLULAR branch uses.
				count++;
				
				if(counter.getEndDateTime()!=null)
					renderer.addXTextLabel(count, DateUtils
							.getDateInShortFormat(counter
									.getEndDateTime()));

			}

			values.add(dataPoints);
		}

		// An x range of 0.9 to 5 starts just left of bar 1 and spans about four bars, and y runs
		// from 0 to the largest MB value.
		double xMin = 0.9;
		double xMax = 5;
		double yMin = 0;
		double yMax = maxDataPoint;

		setChartSettings(renderer, getName(context),
				context.getString(R.string.billingperiods),
				context.getString(R.string.MB), xMin, xMax, yMin, yMax,
				Color.GRAY, Color.LTGRAY);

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
