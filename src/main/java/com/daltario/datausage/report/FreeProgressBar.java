package com.daltario.datausage.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.util.Util;

/**
 * A progress bar to represent the % of data used or predicted per plan. Similar to 
 * android.widget.ProgressBar but much more customized and with an optional usage text.
 */
public class FreeProgressBar extends View {
	private static final String TAG = "3gw.UsageGraph";
	
	// Colors and sizes. 
	private static final int BACKGROUND_START_COLOR = 0xFFBEC4BE;  // light gray   
	private static final int GRADIENT_END_COLOR = 0xFF2C332C;      // dark gray
	private static final int PROGRESS_TEXT_SIZE = 11;
	private static final int PROGRESS_TEXT_LEFT_MARGIN = 4;
	private static final int PROGRESS_TEXT_RIGHT_MARGIN = 6;
	private static final int PROGRESS_TEXT_COLOR = 0xFFFFFFFF;
	private static final int COLOR_ERASE = 0xFF000000;
	private static final int COLOR_NONE = 0x00000000;
	private static final int PREDICTED_ALPHA = 100;         // 0: transparent, 255: opaque

	private Context context;

	private Bitmap bitmap;
	private Canvas canvas;
	private int width;
	private int height;
	private boolean  dimensionsKnown;

	private int progressTextSize;
	private int progressTextLeftMargin;
	private int progressTextRightMargin;
	private NetMonitorService.UsageStatus usedStatus;
	private NetMonitorService.UsageStatus predictedStatus;
	private int usedColor;
	private int predictedColor;

	// The % of data (out of plan limit)
	private double percentUsed;

	// The predicted % of data (out of plan limit) for the end of plan
	private double percentPredicted;

	private Paint.Style paintGraphStyle;
	private Paint.Style paintTextStyle = Paint.Style.FILL_AND_STROKE;

	private Paint paint;

	// The paint bg gradients
	private RectF bgRect;
	private LinearGradient bgShader;
	// The paint gradient according to status, cached to be reused
	private SparseArray<LinearGradient> usedShaderMap;

	private long used;
	private long left;
	private boolean showProgressText;
	private boolean showLeftUsage;

	// Predefined colors expected to be used: the green, yellow and red of the app's usage bars
	private int statusColorOk = 0xFF2E7D32;
	private int statusColorWarning = 0xFFF9A825;
	private int statusColorCritical = 0xFFC62828;
	

	/*==============================================================================================
	 *                                       LIFECYCLE 
	 *==============================================================================================
	 */

	public FreeProgressBar(Context context) {
		super(context);
		commonInits(context);
	}


	public FreeProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInits(context);
	}


	private void commonInits(Context context) {
		this.context = context;

		context.getResources();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		dimensionsKnown = false;
		canvas = null;

		// Cache of shaders per color
		usedShaderMap = new SparseArray<LinearGradient>();

		// FILL_AND_STROKE only with API >= 8
		if (Build.VERSION.SDK_INT >= 8) {
			paintGraphStyle = Paint.Style.FILL_AND_STROKE;
		} else {
			paintGraphStyle = Paint.Style.FILL;
		}

		// New: px = dp * (dpi / 160)
		//       ||
		//       \/
		// px = dp * density
		float density = Util.getDisplayDensity(context);

		// Casts truncate: at density 1.5 the 11 dp text is 16 px (16.5), and the margins of 4 and
		// 6 dp become 6 and 9 px.
		progressTextSize = (int) (PROGRESS_TEXT_SIZE*density);
		progressTextLeftMargin = (int) (PROGRESS_TEXT_LEFT_MARGIN*density);
		progressTextRightMargin = (int) (PROGRESS_TEXT_RIGHT_MARGIN*density);
	}


	/*==============================================================================================
	 *                                         PUBLIC API
	 *==============================================================================================
	 */

	/**
	 * Sets the % of data used. 
	 */
	public void setProgress(double percentUsed, NetMonitorService.UsageStatus used_color_status) {
		this.used = 0;
		this.left = 0;
		this.percentUsed = percentUsed;
		this.usedStatus = used_color_status;
		// -1 fails the percentPredicted > 0 test in drawGraph, so no predicted bar is drawn.
		percentPredicted = -1;
		predictedStatus = NetMonitorService.UsageStatus.UNDETERMINED;
		predictedColor = COLOR_NONE;
		usedColor = COLOR_NONE;
		showLeftUsage = false;
		showProgressText = false;

		invalidate(); 
	}

	/**
	 * Sets the % of data used. 
	 */
	public void setProgress(long used, long left, double percentUsed, NetMonitorService.UsageStatus used_color_status, double predictedPercentUsed, NetMonitorService.UsageStatus predicted_color_status, boolean showProgressText, boolean showLeftUsage) {
		this.used = used;
		this.left = left;
		this.percentUsed = percentUsed;

		this.usedStatus = used_color_status;
		this.percentPredicted = predictedPercentUsed;
		this.predictedStatus = predicted_color_status;
		this.predictedColor = COLOR_NONE;
		this.usedColor = COLOR_NONE;
		this.showProgressText = showProgressText;
		this.showLeftUsage = showLeftUsage;

		invalidate(); 
	}
	

	/**
	 * Sets the % of data used, using a highlight color to draw the bar.
	 */
	public void setProgress(double percentUsed, int usedColor) {
		this.percentUsed = percentUsed;
		this.usedColor = usedColor;

		// UNDETERMINED makes getColorForStatus fall back to usedColor, and -1 hides the predicted
		// bar.
		usedStatus = predictedStatus = NetMonitorService.UsageStatus.UNDETERMINED;
		percentPredicted = -1;
		predictedColor = COLOR_NONE;

		invalidate(); 
	}

	/**
	 * Sets a two-part progress: that % of data used, and a predicted % of data usage by the end of plan.
	 */
	public void setProgress(double percentUsed, int usedColor, double predictedPercentUsed, int predictedColor) {
		this.percentUsed = percentUsed;
		this.usedColor = usedColor;

		this.percentPredicted = predictedPercentUsed;
		this.predictedColor = predictedColor;

		// With predictedStatus UNDETERMINED, drawGraph paints the predicted bar with
		// predictedColor instead of the fixed gray.
		usedStatus = predictedStatus = NetMonitorService.UsageStatus.UNDETERMINED;

		invalidate(); 
	}

	

	/*==============================================================================================
	 *                                          DRAWING
	 *==============================================================================================
	 */

	/**
	 * Draw the graph in this order:
	 * - background with a nice Gradient to highlight the objects in the foreground
	 * - a bar representing the used data
	 * - a bar representing the predicted used data (if exists)
	 * - the usage text (if enabled)
	 */

	protected void drawGraph() {

		// Until onMeasure sees a width of at least 50, bgRect, bitmap and canvas are unset, so
		// nothing is drawn.
		if (dimensionsKnown) {

			// Clear previous graph
			canvas.drawColor(COLOR_ERASE);

			//
			// Background (with nice gradient)
			//
			float outerRadiusX;
			float outerRadiusY;
			// Low-density screens get a small fixed corner radius. Otherwise the vertical radius
			// is the bar height, which is passed through dipsToPixels like the other radius.
			if (Util.getDisplayDensity(context) < 1.0) {
				// Small corner radius on low-density screens
				outerRadiusX = 2f;
				outerRadiusY = 1.34f;
			} else {
				outerRadiusX = 6.67f;
				outerRadiusY = bgRect.height();   
			}

			Path path = new Path();
			path.addRoundRect(bgRect, Util.dipsToPixels(context, outerRadiusX), 
					Util.dipsToPixels(context, outerRadiusY), Path.Direction.CW);
			// Later drawing is limited to the rounded shape, so its corners keep the opaque erase
			// color.
			canvas.clipPath(path);

			paint.setStyle(paintGraphStyle);
			paint.setShader(bgShader);
			canvas.drawRect(bgRect, paint);

			float xWidth = bgRect.width();
			// Example: a 200 px bar at 37.5% gives 75 px. Anything above 100% is clamped to the
			// full 200 px.
			float usedWidth = (float) (xWidth * (Math.min(percentUsed, 100) / 100.0));
			float xRightUsed = usedWidth + bgRect.left;

			RectF usedRect = new RectF(bgRect.left, bgRect.top, xRightUsed, bgRect.bottom);
			int colorUsed = getColorForStatus(usedStatus, usedColor);
			LinearGradient shader = getShaderForColor(colorUsed);
			paint.setShader(shader);
			canvas.drawRect(usedRect, paint);

			// Draw bar for predicted usage if we have data for it, and the predicted value is greater than usage.
			if (percentPredicted > 0 && percentPredicted > percentUsed) {
				float predictedWidth = (float) (xWidth * (Math.min(percentPredicted, 100) / 100.0));
				float xRightPredicted = predictedWidth + bgRect.left;

				RectF predictedRect = new RectF(xRightUsed, bgRect.top, xRightPredicted, bgRect.bottom);
				int predictedAlphaColor;
				if (predictedStatus != NetMonitorService.UsageStatus.UNDETERMINED) {
					// semi-transparent gray
					predictedAlphaColor = (PREDICTED_ALPHA << 24) + 0x444444;
				} else {
					assert predictedColor != 0;
					predictedAlphaColor = predictedColor;
				}

				shader = getShaderForColor(predictedAlphaColor);
				paint.setShader(shader);
				canvas.drawRect(predictedRect, paint);
			}

			// Cleared so the text uses the plain PROGRESS_TEXT_COLOR instead of the last gradient.
			paint.setShader(null);

			if (showProgressText) {
				String progressText = Util.humanizeBytesShort(left);
                
				if(!showLeftUsage || left < 0)
					progressText = Util.humanizeBytesShort(used);

				paint.setTypeface(Typeface.DEFAULT);
				paint.setTextSize(progressTextSize);

				Rect textBounds = new Rect();
				paint.getTextBounds(progressText, 0, progressText.length(), textBounds);

				float textBaseX = progressTextLeftMargin;
				// Centers the text bounds vertically. Example: a 30 px bar with 10 px text puts
				// the baseline at 20 px, and the next line raises it by 2 dp.
				float textBaseY = bgRect.bottom - (bgRect.height() - textBounds.height()) / 2f;
				textBaseY += Util.dipsToPixels(context, -2);  // TODO: parametrize, or find a formula

				paint.setColor(PROGRESS_TEXT_COLOR);
				paint.setStyle(paintTextStyle);
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(progressText, textBaseX, textBaseY, paint);
			}

		}

	}

	public int getColorForStatus(NetMonitorService.UsageStatus status, int defaultColor) {
		int color;
		// A null status throws NullPointerException here. Before any setProgress call usedStatus
		// is null, so the error surfaces in onDraw's catch and the draw is skipped.
		switch(status) {
		case OK:
			color = statusColorOk;
			break;
		case WARNING:
			color = statusColorWarning;
			break;
		case CRITICAL:
			color = statusColorCritical;
			break;
		case UNDETERMINED:
		default:
			color = defaultColor;
			break;
		}
		
		return color;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int newHeight = MeasureSpec.getSize(heightMeasureSpec);
		int newWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Both sizes are taken from the specs as given, whatever their mode.
		setMeasuredDimension(newWidth, newHeight);

		// Discard widths that seem too small.
		if (newWidth >= 50 && (!dimensionsKnown || newHeight != height || newWidth != width)) {
			
			// Objects are reallocated only when the size changes, so repeated measure passes at
			// the same size keep the existing bitmap. Widths under 50 keep the previous
			// dimensions.
			height = newHeight;
			width = newWidth;

			dimensionsKnown = true;

			// Must run before invalidate, because drawGraph draws into the bitmap and the canvas
			// created here.
			preAllocateObjects(newHeight, newWidth);

			invalidate();
		}
	}


	/*
	 * Pre-allocates objects to use later.
	 */
	private void preAllocateObjects(int height, int width) {
		// Background area
		bgRect = new RectF(0, 0, width, height);
		// Background gradient calculated at the global (canvas) level, not local (area where gradient is applied).
		bgShader = new LinearGradient(bgRect.left, bgRect.top, bgRect.left, bgRect.bottom, 
				BACKGROUND_START_COLOR, GRADIENT_END_COLOR, Shader.TileMode.CLAMP);
		// The cached bar gradients span the old height.
		usedShaderMap.clear();

		// Bitmap
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Any drawing error is logged and the draw is skipped.
		try {
			drawGraph();

			// Only draw the bitmap if arg canvas is not null, otherwise report it.
			if (canvas != null) {
				// drawGraph rendered into the off-screen bitmap; this copies the result onto the
				// view's canvas.
				canvas.drawBitmap(bitmap, 0, 0, paint);
			} else {
				Log.w(TAG, String.format("onDraw: arg canvas null (this.canvas %s) => skip draw.", this.canvas == null ? "null" : "not null"));
			}
		} catch (Exception e) {
			// Without DEBUG logging enabled for TAG, a failed draw is skipped with no log at all.
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("onDraw: error while calling drawGraph: %s => skip draw", e));
			}
		}
	}


	/*==============================================================================================
	 *                                         UTILS
	 *==============================================================================================
	 */

	/*
	 * Utility function to get and cache a LinearGradient shader given a main color.
	 */
	private LinearGradient getShaderForColor(int color) {
		// Each ARGB color gets one gradient, spanning bgRect's top to bottom; a new size clears the
		// cache.
		LinearGradient shader = usedShaderMap.get(color);

		if (shader == null) {
			assert dimensionsKnown;

			shader = new LinearGradient(bgRect.left, bgRect.top, bgRect.left, bgRect.bottom,
					color, GRADIENT_END_COLOR, Shader.TileMode.CLAMP);

			usedShaderMap.put(color, shader);
		} 

		return shader;
	}

}
