/*
 * Draws the bar as ProgressBar does and then paints the caption from setText over it, centred,
 * with its own paint.
 */
package com.valberia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with a text drawn centred over the bar.
 */
public class DataUsageProgressBar extends ProgressBar {
	private String _text = "";
	private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DataUsageProgressBar(Context context, AttributeSet attrs) {
		// The horizontal style is passed as the default style attribute, so the bar is horizontal
		// even without a style in the layout.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public synchronized void setText(String text) {
		_text = text;
		invalidate();
	}

	public void setTextColor(int color) {
		_textPaint.setColor(color);
		invalidate();
	}

	public void setTextSize(float size) {
		_textPaint.setTextSize(size);
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect bounds = new Rect();
		_textPaint.getTextBounds(_text, 0, _text.length(), bounds);
		// Centred from the text's bounds: a 200 px wide, 40 px high bar with text 80 px wide and
		// 20 px high draws at x 60, baseline 30.
		canvas.drawText(_text, (getWidth() - bounds.width()) / 2f, (getHeight() + bounds.height()) / 2f, _textPaint);
	}
}
