// Stub: stand-in for the AChartEngine charting library (no package registry serves it),
// written from this app's callers. A View that draws a bar chart from its dataset and
// renderer: title, axes, numeric y labels, x text labels, axis titles, bars, bar values
// and the series titles.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

public class GraphicalView extends View {
	/** The share of one x unit the bars at an x value take together: the charts start x 0.1 before their first bars. */
	private static final float BAR_GROUP_WIDTH = 0.2f;

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float text = 12 * getResources().getDisplayMetrics().density;
		float left = text * 4, top = text * 3;
		float right = getWidth() - text, bottom = getHeight() - text * 6;
		double xMin = renderer.getXAxisMin(), yMin = renderer.getYAxisMin();
		double xRange = renderer.getXAxisMax() - xMin, yRange = renderer.getYAxisMax() - yMin;
		// An empty range (yMax 0 over no usage) is drawn as one unit.
		if (xRange <= 0)
			xRange = 1;
		if (yRange <= 0)
			yRange = 1;
		float xScale = (float) ((right - left) / xRange), yScale = (float) ((bottom - top) / yRange);

		paint.setTextSize(text * 1.3f);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, text * 1.5f, paint);
		paint.setTextSize(text);
		canvas.drawText(renderer.getXTitle(), (left + right) / 2, bottom + text * 3, paint);
		canvas.save();
		canvas.rotate(-90, text, (top + bottom) / 2);
		canvas.drawText(renderer.getYTitle(), text, (top + bottom) / 2, paint);
		canvas.restore();

		for (int i = 0; i <= renderer.getYLabels(); i++) {
			double y = yMin + yRange * i / Math.max(renderer.getYLabels(), 1);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(format(y), left - text / 3, bottom - (float) (y - yMin) * yScale + text / 3, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		if (renderer.getXTextLabels().isEmpty()) {
			for (int i = 0; i <= renderer.getXLabels(); i++) {
				double x = xMin + xRange * i / Math.max(renderer.getXLabels(), 1);
				canvas.drawText(format(x), left + (float) (x - xMin) * xScale, bottom + text * 1.5f, paint);
			}
		}
		for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
			double x = label.getKey();
			if (x >= xMin && x <= xMin + xRange)
				canvas.drawText(label.getValue(), left + (float) (x - xMin) * xScale, bottom + text * 1.5f, paint);
		}

		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);

		int count = dataset.getSeriesCount();
		float barWidth = BAR_GROUP_WIDTH * xScale / Math.max(count, 1);
		float legendX = left;
		for (int s = 0; s < count; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			// A series without a renderer of its own is drawn in the axes colour.
			SimpleSeriesRenderer seriesRenderer = s < renderer.getSeriesRendererCount() ? renderer
					.getSeriesRendererAt(s) : null;
			int color = seriesRenderer != null ? seriesRenderer.getColor() : renderer.getAxesColor();
			for (int i = 0; i < series.getItemCount(); i++) {
				if (series.getX(i) < xMin || series.getX(i) > xMin + xRange)
					continue;
				float x = left + (float) (series.getX(i) - xMin) * xScale - BAR_GROUP_WIDTH * xScale / 2 + s * barWidth;
				float y = bottom - (float) (Math.max(series.getY(i), yMin) - yMin) * yScale;
				paint.setColor(color);
				canvas.save();
				canvas.clipRect(left, 0, right, bottom);
				canvas.drawRect(x, y, x + barWidth, bottom, paint);
				canvas.restore();
				if (seriesRenderer != null && seriesRenderer.isDisplayChartValues()) {
					paint.setColor(renderer.getLabelsColor());
					paint.setTextSize(seriesRenderer.getChartValuesTextSize());
					canvas.drawText(format(series.getY(i)), x + barWidth / 2, y - text / 3, paint);
					paint.setTextSize(text);
				}
			}

			paint.setColor(color);
			canvas.drawRect(legendX, bottom + text * 4, legendX + text, bottom + text * 5, paint);
			paint.setColor(renderer.getLabelsColor());
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(series.getTitle(), legendX + text * 1.5f, bottom + text * 5, paint);
			legendX += text * 3 + paint.measureText(series.getTitle());
			paint.setTextAlign(Paint.Align.CENTER);
		}
	}

	private static String format(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
	}
}
