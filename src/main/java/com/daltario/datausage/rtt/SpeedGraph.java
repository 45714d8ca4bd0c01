/*
 * A custom Android View that plots network speed from a SpeedMeter's samples as received, sent and
 * total curves, drawing into an off-screen bitmap that onDraw then copies to the screen. onMeasure
 * records the size and calls preAllocateObjects, which builds bgRect, graphRect (through
 * setShowRightArea), the bitmap and its canvas; drawGraph returns early until that has happened.
 * drawGraph paints the vertical title, the axes, the window duration, an optional overlay message
 * and tip, then the curves, a dashed maximum line and a dashed average line. One shared Paint is
 * reconfigured before every drawing step, so each step sets every attribute it relies on. A
 * Handler can clear the overlay message after a delay.
 */
package com.daltario.datausage.rtt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.util.AutoRefresher;
import com.daltario.datausage.util.Util;

import java.util.List;

/**
 * Displays a speed graphic from a SpeedMeter model
 */
public class SpeedGraph extends View {
    /**
     * Log tag; onDraw checks Log.isLoggable with it before building its debug messages.
     */
    private static final String TAG = "3gw.SpeedGraph";

    /**
     * Do not draw the average speed line if the sample count is too low.
     */
    private static final int AVERAGE_SPEED_MIN_SAMPLE_CNT = 2;

    /**
     * Title length from which the title text size starts being reduced
     */
    private static final int TITLE_TEXT_REF_SIZE = 6; // characters
    /**
     * Base title size; setTitle shrinks it for titles longer than TITLE_TEXT_REF_SIZE characters.
     */
    private static final float TITLE_TEXT_SIZE_DIPS = 20;
    /**
     * commonInits converts this to pixels to get labelTextSize, and drawGraph scales that by 0.75
     * for the duration label in portrait.
     */
    private static final float LABEL_TEXT_SIZE_PORTRAIT_DIPS = 12;
    private static final float LABEL_TEXT_SIZE_LANDSCAPE_DIPS = 12;
    private static final Typeface TYPEFACE = Typeface.DEFAULT;

    /**
     * Initial value of showRightArea, which sets the right margin width that graphRect is built
     * with.
     */
    private static final boolean DEFAULT_SHOW_RIGHT_AREA = true;
    /**
     * Used by the XML constructor when no title resource is given.
     */
    private static final String DEFAULT_TITLE = "Traffic";

    /**
     * Smooth the curves a little instead of angles with hypotenuses.
     */
    private static final boolean SMOOTH_CURVES = true;

    /**
     * The total curve uses a thicker stroke and is drawn after the sent and received curves, so it
     * lies on top of them.
     */
    private static final float CURVE_RECEIVED_SENT_STROKE_WIDTH = 2.0f;
    private static final float CURVE_TOTAL_STROKE_WIDTH = 3.0f;

    /**
     * When the white-text setting is on, this one color replaces the curve, total and label
     * colors, and the tip color too.
     */
    private static final int DEFAULT_COLOR_COLOR_BLIND_TEXT = 0xFFFFFFFF;
    private static final int DEFAULT_COLOR_BG = 0xff000000;
    private static final int DEFAULT_COLOR_RECEIVED = 0xffffff00;
    private static final int DEFAULT_COLOR_SENT = 0xff0000ff;
    private static final int DEFAULT_COLOR_TOTAL = 0xff000000;
    private static final int DEFAULT_COLOR_AXIS = 0xFFFFFFFF;
    private static final int DEFAULT_COLOR_LABELS = 0xFFFFFFFF;
    /**
     * Used for the title, the overlay message and, without the white-text setting, the tip.
     */
    private static final int DEFAULT_COLOR_WATERMARK = 0xFF888888;
    /**
     * Do not update the view (re-drawing) faster than that.
     */
    private static final long MIN_TIME_SINCE_LAST_DRAW_MS = 10;

    /**
     * Style shared by every text drawing step; curve and line steps switch the paint to STROKE and
     * text steps switch it back to this.
     */
    private Paint.Style paintTextStyle = Paint.Style.FILL_AND_STROKE;
    /**
     * Returned by getYAxisMaxSpeed for a null sample list; drawGraph only calls it with a
     * non-empty list.
     */
    private static final long Y_AXIS_MAX_SPEED_INVALID = -1;
    /**
     * 5 << 10 = 5120 B/s, the smallest Y scale, so small traffic is not stretched to full height
     * and an all-zero sample set still gets a non-zero scale.
     */
    private static final long Y_MAX_MIN_VALUE = 5 << 10; // in B/s
    /**
     * 10 << 10 = 10240 B/s; the Y scale is rounded up to a multiple of this.
     */
    private static final long Y_MAX_ROUND_FACTOR = 10 << 10; // in B/s
    private static final boolean DRAW_AVERAGE_SPEED_LINE = true;
    /**
     * The average line and its label are drawn only if the average lies at least this many pixels
     * below the maximum line.
     */
    private static final int AVERAGE_LINE_MIN_DISTANCE_FROM_MAX_SPEED_LINE = 3; // px
    private static final boolean RIGHT_ALIGN_SPEED_TEXT = true;
    /**
     * Created in commonInits on the constructing thread; used only to post and cancel
     * runnableClearOverlay.
     */
    private Handler handler;

    private SettingsMgr settingsMgr;

    private Context context;
    private Paint paint;
    /**
     * Must be double buffered.
     */
    private Canvas canvas;
    /**
     * Off-screen buffer the size of the view; preAllocateObjects recreates it with canvas on every
     * size change.
     */
    private Bitmap bitmap;
    /**
     * The graphic data source
     */
    private SpeedMeter speedMeter;
    private AutoRefresher autoRefresher;
    /**
     * False until the first onMeasure; until then bgRect, graphRect, bitmap and canvas are not set
     * up for drawing.
     */
    private boolean dimensionsKnown;
    private int width;
    private int height;
    /**
     * The whole view area in view pixels.
     */
    private RectF bgRect;
    /**
     * Plot area: the view less leftAreaWidth on the left, rightAreaWidth on the right and
     * bottomAreaHeight at the bottom.
     */
    private RectF graphRect;
    private TipManager tipManager;
    private String title;
    private String overlayText;
    private float titleTextSize;
    /**
     * Wall-clock time of the last full redraw, used to throttle drawGraph.
     */
    private long lastDrawTimeMs;
    /**
     * Posted by setOverlayText(text, duration) so the message disappears by itself after the
     * delay.
     */
    private Runnable runnableClearOverlay = new Runnable() {
        public void run() {
            setOverlayText(null);
        }
    };
    private int colorBg = DEFAULT_COLOR_BG;
    private int colorTotal = DEFAULT_COLOR_TOTAL;
    private int colorSent = DEFAULT_COLOR_SENT;
    private int colorReceived = DEFAULT_COLOR_RECEIVED;
    private int colorAxis = DEFAULT_COLOR_AXIS;
    private int colorLabels = DEFAULT_COLOR_LABELS;
    private int colorWatermark = DEFAULT_COLOR_WATERMARK;
    private int colorColorBlindText = DEFAULT_COLOR_COLOR_BLIND_TEXT;
    /**
     * Label text size in pixels, set once in commonInits from the portrait dip size.
     */
    private float labelTextSize;
    /**
     * The label text height
     */
    private float labelHeight;
    /**
     * Room for the Y labels, measured from a wide sample label at label size plus 5 px.
     */
    private float leftAreaWidth;
    /**
     * Fixed 5 px gap under the X axis.
     */
    private float bottomAreaHeight;
    /**
     * Right area size when enlarged
     */
    private float rightAreaWidthWhenVisible;
    /**
     * Right area total width when visible or not
     */
    private float rightAreaWidth;
    /**
     * Whether the right area is enlarged or diminished.
     */
    private boolean showRightArea;

    /**
     * Constructor for code-built views; the title is passed directly.
     */
    public SpeedGraph(Context context, String title) {
        super(context);
        commonInits(context, null, title);
    }

    public SpeedGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the "title" attribute with no namespace as a resource id; -1 means not found,
        // which keeps DEFAULT_TITLE.
        int idTitle = attrs.getAttributeResourceValue(null, "title", -1);
        String title = DEFAULT_TITLE;
        if(idTitle != -1) {
            title = context.getResources().getString(idTitle);
        }

        commonInits(context, attrs, title);
    }

    /**
     * Swaps the data source and redraws; setTitle ignores null, so a null title keeps the current
     * one.
     */
    public void refresh(SpeedMeter speedMeter, String title) {
        this.speedMeter = speedMeter;
        setTitle(title);
        invalidate();
    }

    /**
     *
     * @return the new visible state
     */
    public boolean toggleRightAreaVisibility() {
        // The setter also rebuilds graphRect, so the next draw uses the new plot width.
        setShowRightArea(!showRightArea);
        invalidate();
        return showRightArea;
    }

    public void setShowRightArea(boolean visible) {
        this.showRightArea = visible;
        // When hidden, a 30 dip strip is still kept on the right. graphRect uses the current width
        // and height, so preAllocateObjects calls this again after each size change.
        this.rightAreaWidth = showRightArea ? rightAreaWidthWhenVisible : Util.dipsToPixels(context, 30);
        this.graphRect = new RectF(leftAreaWidth, 0, width - rightAreaWidth, height - bottomAreaHeight);
    }

    public void setOverlayText(final String text) {
        // Cancels any pending clear first, so an earlier timed message cannot erase this newer
        // one.
        handler.removeCallbacks(runnableClearOverlay);
        overlayText = text;
        invalidate();
    }

    /**
     * duration is in milliseconds; a null text or a duration of zero or less posts no clear, and
     * the text stays until replaced.
     */
    public void setOverlayText(String text, long duration) {
        setOverlayText(text);
        if((text != null) && (duration > 0)) {
            handler.postDelayed(runnableClearOverlay, duration);
        }
    }

    private void commonInits(Context context, AttributeSet attrs, String title) {
        // Set first because setTitle and the dip conversions below need the context.
        this.context = context;
        settingsMgr = SettingsMgr.getInstance(context);
        setTitle(title);
        this.speedMeter = null;
        this.autoRefresher = AutoRefresher.createOrGetInstance(context);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setSubpixelText(true);
        this.canvas = null;
        this.handler = new Handler();
        this.overlayText = null;
        this.tipManager = TipManager.createOrGetInstance();
        this.lastDrawTimeMs = 0;

        Util.isScreenInLandscapeMode(context);
        this.labelTextSize = LABEL_TEXT_SIZE_PORTRAIT_DIPS;
        this.labelTextSize = Util.dipsToPixels(context, labelTextSize);
        this.paint.setTextSize(labelTextSize);
        // Line height of label text at label size; used to place the max speed label and to size
        // the right-area text block.
        this.labelHeight = paint.descent() - paint.ascent() + 1; // +1 -> little security margin
        this.bottomAreaHeight = 5;
        this.leftAreaWidth = paint.measureText("1023.5 MB/s") + 5;
        /* Use a biggish text to compute the best text block length */
        rightAreaWidthWhenVisible = paint.measureText("Received: 1023.5 KB/s") + 20;
        // Nothing can be drawn until onMeasure supplies the size and preAllocateObjects builds the
        // drawing objects.
        dimensionsKnown = false;
        showRightArea = DEFAULT_SHOW_RIGHT_AREA;
    }

    /**
     * Scales the title text inversely to its length past TITLE_TEXT_REF_SIZE. For example, a
     * 14-character title gives 6 / 14 ≈ 0.43, so about 8.6 dips instead of 20; titles of 6
     * characters or fewer keep 20 dips.
     */
    private void setTitle(String title) {
        if(title != null) {
            this.title = title;
            float reductionRatio = TITLE_TEXT_REF_SIZE / (float) title.length();
            float titleTextSizeDips = TITLE_TEXT_SIZE_DIPS;
            if(reductionRatio < 1) {
                titleTextSizeDips = reductionRatio * TITLE_TEXT_SIZE_DIPS;
            }
            this.titleTextSize = Util.dipsToPixels(context, titleTextSizeDips);
        }
    }

    /**
     * @return The next max Y value which must be displayed on the Y axis
     */
    private synchronized long getYAxisMaxSpeed(List<SpeedMeter.Sample> samples) {
        // The guard is kept even though drawGraph only calls this method with a non-empty list.
        if(samples == null) {
            return Y_AXIS_MAX_SPEED_INVALID;
        }
        /* Compute the max value */
        long maxSpeedInSamples = 0;
        // Takes the largest of rx, tx and rx + tx over all samples, so the total curve, the
        // highest of the three, fits under the scale.
        for(SpeedMeter.Sample sample : samples) {
            if(sample.rxSpeed > maxSpeedInSamples) {
                maxSpeedInSamples = sample.rxSpeed;
            }
            if(sample.txSpeed > maxSpeedInSamples) {
                maxSpeedInSamples = sample.txSpeed;
            }
            if(sample.rxSpeed + sample.txSpeed > maxSpeedInSamples) {
                maxSpeedInSamples = sample.rxSpeed + sample.txSpeed;
            }
        }
        /* Adjust to a final upper value bound (10 KiB/s steps) with 25% above that value */
        long nextYAxisMaxSpeed = (long) Math.ceil(maxSpeedInSamples * 1.25 / Y_MAX_ROUND_FACTOR)
                * Y_MAX_ROUND_FACTOR;
        // Example: a peak of 30000 B/s gives 37500 / 10240 ≈ 3.66, which rounds up to 4, so the
        // scale is 40960 B/s. Any peak under 5120 B/s, including 0, is replaced by 5120.
        if(maxSpeedInSamples < Y_MAX_MIN_VALUE) {
            nextYAxisMaxSpeed = Y_MAX_MIN_VALUE;
        }
        return nextYAxisMaxSpeed;
    }

    /**
     * Renders the full graph into the off-screen canvas, not onto the screen; onDraw copies the
     * bitmap afterwards.
     */
    protected void drawGraph() {
        // Before the first onMeasure, canvas and the rects are not ready, so there is nothing to
        // draw on.
        if(!dimensionsKnown) {
            return;
        }

        // Skip redraws that come too soon after the previous one.
        long nowTimeMs = System.currentTimeMillis();
        long msSinceLastDraw = nowTimeMs - lastDrawTimeMs;
        // Redraws within 10 ms of the last one are skipped; onDraw still copies the bitmap as it
        // was last drawn.
        if(msSinceLastDraw < MIN_TIME_SINCE_LAST_DRAW_MS) {
            return;
        }
        lastDrawTimeMs = nowTimeMs;

        boolean isQVGA = Util.isScreenInQvga(context);
        boolean inLandscape = Util.isScreenInLandscapeMode(context);
        // With this setting on, curves and labels all use the single white-text color.
        boolean useColorBlindColors = settingsMgr.getUseWhiteText();
        int colorTotal_, colorSent_, colorReceived_, colorLabels_;
        if(useColorBlindColors) {
            colorTotal_ = colorLabels_ = colorSent_ = colorReceived_ = colorColorBlindText;
        } else {
            colorLabels_ = colorLabels;
            colorReceived_ = colorReceived;
            colorSent_ = colorSent;
            colorTotal_ = colorTotal;
        }

        List<SpeedMeter.Sample> samples = null;
        if(speedMeter != null) {
            samples = speedMeter.getSamples();
        }
        // Curves, Y labels and the right-area values need at least one sample.
        boolean displayY = samples != null && !samples.isEmpty();

        // The bitmap is reused between frames, so it is cleared to the background first.
        canvas.drawColor(colorBg);

        /* Draw title vertically along the left side */
        if(title != null) {
            paint.setTypeface(TYPEFACE);
            paint.setTextSize(titleTextSize);
            paint.setStyle(paintTextStyle);
            paint.setStrokeWidth(0);
            paint.setColor(colorWatermark);

            paint.setTextAlign(Paint.Align.CENTER);

            // The path runs upward along x = -ascent, so the text reads from bottom to top just
            // inside the left edge; CENTER alignment centres it along the path, which spans the
            // view's full height.
            Path path = new Path();
            float xTitle = -paint.ascent();
            path.moveTo(xTitle, bgRect.bottom);
            path.lineTo(xTitle, bgRect.top);
            canvas.drawTextOnPath(title, path, 0, 0, paint);
        }

        /* MAIN X AXIS */
        paint.setColor(colorAxis);
        paint.setStyle(Paint.Style.STROKE);
        float axisWidth = (isQVGA ? 2.5f : 5f);
        paint.setStrokeWidth(axisWidth);
        // The X axis starts half a stroke width to the left so it covers the corner where it meets
        // the Y axis.
        canvas.drawLine(graphRect.left - axisWidth / 2, graphRect.bottom, graphRect.right, graphRect.bottom, paint);

        /* MAIN Y AXIS */
        canvas.drawLine(graphRect.left, graphRect.bottom, graphRect.left, graphRect.top, paint);

        /* Draw max duration on X axis, once a data source is set */
        final long maxSecondsKeptMs = speedMeter == null ? 0 : speedMeter.getMaxSecondsKept() * 1000;

        // Formats the sample window length; it is drawn only when a data source is set.
        String humanizedMaxSecondKept = Util.humanizeDurationMsShort(context, maxSecondsKeptMs);
        paint.setTypeface(TYPEFACE);
        // In portrait the duration label is shrunk to 75% so it fits the narrow space right of the
        // axis.
        paint.setTextSize(inLandscape ? labelTextSize : labelTextSize * .75f);
        paint.setStyle(paintTextStyle);
        paint.setStrokeWidth(0);
        paint.setColor(colorLabels_);

        paint.setTextAlign(Paint.Align.LEFT);
        if(speedMeter != null) {
            // Drawn just to the right of the X axis end, on its baseline.
            canvas.drawText(humanizedMaxSecondKept, graphRect.right + 3, graphRect.bottom, paint);
        }

        /* Show overlay message when defined */
        if(overlayText != null) {
            paint.setStyle(paintTextStyle);
            paint.setTypeface(TYPEFACE);
            paint.setTextSize(isQVGA ? 20 : 40);
            paint.setStyle(paintTextStyle);
            paint.setStrokeWidth(0);
            paint.setColor(colorWatermark);
            paint.setTextAlign(Paint.Align.CENTER);
            // Full text height; centring with (height + text height) / 2 as the baseline places
            // the text roughly in the vertical middle.
            float yOverlay = paint.descent() - paint.ascent();
            canvas.drawText(overlayText, bgRect.right / 2,
                    (bgRect.height() + yOverlay) / 2, paint);
        }

        /* Display next tip to display */
        TipManager.Tip tip = tipManager.getTipToDisplay();
        // White-text mode draws the tip in the label color, otherwise in the watermark color.
        if(tip != null) {
            drawTip(tip.text, useColorBlindColors ? colorLabels_ : colorWatermark);
        }

        if(displayY) {
            // Scale top in B/s; it maps to graphRect.top + 5 after the inset below.
            long yAxisMaxSpeed = getYAxisMaxSpeed(samples);
            /* Draw Curves of data points */
            float xStart = graphRect.left + 5;
            float yStart = graphRect.bottom - 5;
            float totalWidth = graphRect.right - xStart;
            float totalHeight = yStart - graphRect.top;
            Path pathReceived = new Path(), pathSent = new Path();
            Path pathTotal = new Path();
            // Pixels per B/s. For example, 200 px of height with a 40960 B/s scale gives about
            // 0.0049 px per B/s, about 5 px per KiB/s.
            float yPixelsPerMaxSpeedUnit = totalHeight / yAxisMaxSpeed;
            // Smallest y (highest point) of the total curve; it stays at Float.MAX_VALUE until a
            // sample falls inside the window.
            float yPathMaxSpeed = Float.MAX_VALUE;
            float previous_yPathMaxSpeed = Float.MAX_VALUE;

            // Each statistic keeps its value from before the latest sample, so a lone sample
            // followed by a gap can be taken back out.
            long totalSpeedMax = -1;
            long previous_totalSpeedMax = -1L;
            long totalSpeedSigma = 0;
            long previous_totalSpeedSigma = 0L;
            // Samples with timestamps older than this cut-off fall outside the window and are
            // ignored.
            long maxTimeStampMillisDisplayable = nowTimeMs - maxSecondsKeptMs;
            /* A gap longer than this between two samples breaks the curves */
            long elapsedTimeBetweenSamplesMsReference = autoRefresher.getRefreshIntervalMs() * 2L;
            // X positions are measured from this timestamp, so the first kept sample sits at
            // xStart.
            long firstTimeMillis = 0L;
            long previousSampleTimeMillis = 0;
            int nbSamplesToDraw = 0;
            boolean isAddingTheFirstRecord = true;
            boolean onlyGapsSoFar = true;
            // The loop builds the three paths and, in the same pass, the max, sum, count and
            // highest y for the labels and lines.
            for(SpeedMeter.Sample sample : samples) {
                if(sample.timestampMs >= maxTimeStampMillisDisplayable) {
                    float yRxCoord = yStart - (sample.rxSpeed * yPixelsPerMaxSpeedUnit);
                    float yTxCoord = yStart - (sample.txSpeed * yPixelsPerMaxSpeedUnit);
                    long totalSpeed = sample.rxSpeed + sample.txSpeed;
                    float yTotalSpeedCoord = yStart - (totalSpeed * yPixelsPerMaxSpeedUnit);
                    if(isAddingTheFirstRecord) {
                        firstTimeMillis = sample.timestampMs;
                        pathReceived.moveTo(xStart, yRxCoord);
                        pathSent.moveTo(xStart, yTxCoord);
                        pathTotal.moveTo(xStart, yTotalSpeedCoord);
                        isAddingTheFirstRecord = false;
                    } else {
                        // x is the fraction of the window elapsed since the first kept sample.
                        // Example: with a 60000 ms window and 300 px of width, a sample 15000 ms
                        // after the first lands 75 px right of xStart.
                        float xLoc = xStart + (float) (sample.timestampMs - firstTimeMillis) / maxSecondsKeptMs * totalWidth;
                        // A gap longer than two refresh intervals breaks the curves instead of
                        // joining across it.
                        if(sample.timestampMs - previousSampleTimeMillis > elapsedTimeBetweenSamplesMsReference) {
                            // Example: sample A, a long gap, then B. At B, max, sum and top y go
                            // back to their values before A, and the count drops to 0 and then
                            // back to 1 below, so only B counts and the curves restart at the left
                            // edge.
                            if(onlyGapsSoFar) {
                                /* Nothing connected drawn yet: restart the curves at the left side
                                 * and forget the previous sample */
                                firstTimeMillis = sample.timestampMs;
                                pathReceived.moveTo(xStart, yRxCoord);
                                pathSent.moveTo(xStart, yTxCoord);
                                pathTotal.moveTo(xStart, yTotalSpeedCoord);
                                totalSpeedMax = previous_totalSpeedMax;
                                totalSpeedSigma = previous_totalSpeedSigma;
                                yPathMaxSpeed = previous_yPathMaxSpeed;
                                nbSamplesToDraw--;
                            } else {
                                // A connected stretch already exists, so a new subpath starts at
                                // the sample's own x, leaving a visible break.
                                pathReceived.moveTo(xLoc, yRxCoord);
                                pathSent.moveTo(xLoc, yTxCoord);
                                pathTotal.moveTo(xLoc, yTotalSpeedCoord);
                            }
                        } else {
                            // Only a joined segment clears onlyGapsSoFar; after that, gaps no
                            // longer restart the curves.
                            pathReceived.lineTo(xLoc, yRxCoord);
                            pathSent.lineTo(xLoc, yTxCoord);
                            pathTotal.lineTo(xLoc, yTotalSpeedCoord);
                            onlyGapsSoFar = false;
                        }
                    }
                    // The previous value is saved before the update, for the gap rollback above.
                    previous_totalSpeedMax = totalSpeedMax;
                    if(totalSpeed > totalSpeedMax) {
                        totalSpeedMax = totalSpeed;
                    }
                    previous_totalSpeedSigma = totalSpeedSigma;
                    totalSpeedSigma += totalSpeed;
                    previous_yPathMaxSpeed = yPathMaxSpeed;
                    if(yTotalSpeedCoord < yPathMaxSpeed) {
                        yPathMaxSpeed = yTotalSpeedCoord;
                    }
                    previousSampleTimeMillis = sample.timestampMs;
                    ++nbSamplesToDraw;
                }
            }
            // With every sample older than the window no curve is drawn, and the average is 0.
            long averageSpeed = nbSamplesToDraw == 0 ? 0 : totalSpeedSigma / nbSamplesToDraw;

            // Rounds the curve corners with a 10 px radius instead of sharp angles.
            paint.setPathEffect(new CornerPathEffect(10));

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(CURVE_RECEIVED_SENT_STROKE_WIDTH);
            paint.setColor(colorSent_);
            // Sent, then received, then total, so the thicker total curve is drawn over the other
            // two.
            canvas.drawPath(pathSent, paint);
            paint.setColor(colorReceived_);
            canvas.drawPath(pathReceived, paint);
            paint.setStrokeWidth(CURVE_TOTAL_STROKE_WIDTH);
            paint.setColor(colorTotal_);
            canvas.drawPath(pathTotal, paint);

            // The label shows the highest rx + tx sum in the window, the value at the top of the
            // total curve.
            String labelMaxSpeed = String.format("%s/s", Util.humanizeBytesShort(totalSpeedMax));
            paint.setTypeface(TYPEFACE);
            paint.setTextSize(labelTextSize);
            paint.setStyle(paintTextStyle);
            paint.setStrokeWidth(0);
            // Measured at label size before the stroke settings change; the dashed line then
            // reaches left under the label.
            float widthlabelMaxSpeed = paint.measureText(labelMaxSpeed);
            float dashLength = isQVGA ? 3 : 5;
            paint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(colorAxis);
            // The dashed line marks the highest point of the total curve across the plot.
            canvas.drawLine(graphRect.left - widthlabelMaxSpeed - 2, yPathMaxSpeed,
                    graphRect.right, yPathMaxSpeed, paint); // MAX speed window
            // The path effect stays on the shared paint until cleared, so it is reset before any
            // text is drawn.
            paint.setPathEffect(null);

            paint.setColor(colorLabels_);
            paint.setStyle(paintTextStyle);
            paint.setStrokeWidth(0);
            paint.setTextAlign(Paint.Align.RIGHT);
            final float xMaxSpeed_Label = graphRect.left - 4;
            float yMaxSpeed_Label;
            /* Lowest y of the area taken by the max speed label */
            float yMaxSpeed_LabelBottom;
            // The label goes above the line when it fits below graphRect.top, otherwise below it.
            // Example: labelHeight 17, top 0 and line at y 15 give 15 - 17 - 4 < 0, so the label's
            // bottom is 32 and its baseline 28.
            if(yPathMaxSpeed - labelHeight - 4 > graphRect.top) {
                yMaxSpeed_Label = yPathMaxSpeed - 4;
                yMaxSpeed_LabelBottom = yPathMaxSpeed;
            } else {
                yMaxSpeed_LabelBottom = yPathMaxSpeed + labelHeight;
                yMaxSpeed_Label = yMaxSpeed_LabelBottom - 4;
            }
            canvas.drawText(labelMaxSpeed, xMaxSpeed_Label, yMaxSpeed_Label, paint);

            // Draw AVERAGE speed horizontal line
            if(DRAW_AVERAGE_SPEED_LINE &&
                    nbSamplesToDraw >= AVERAGE_SPEED_MIN_SAMPLE_CNT) {
                // Screen y grows downward, so a lower average gives a larger y than the max line.
                float yAverageSpeed = yStart - averageSpeed * yPixelsPerMaxSpeedUnit;
                // Skipped when the average lies within 3 px of the max line, where the two would
                // overlap.
                if(yAverageSpeed - yPathMaxSpeed >= AVERAGE_LINE_MIN_DISTANCE_FROM_MAX_SPEED_LINE) {
                    paint.setTypeface(TYPEFACE);
                    /* avg text is a little smaller than other labels */
                    float fontSizeScalingFactor = inLandscape ? 0.75f : 0.666f;
                    paint.setTextSize(labelTextSize * fontSizeScalingFactor);
                    paint.setStyle(paintTextStyle);
                    paint.setStrokeWidth(0);

                    String labelAverageSpeed = String.format("%s/s avg",
                            Util.humanizeBytesShort(averageSpeed));
                    float widthAverageSpeed = paint.measureText(labelAverageSpeed);
                    float heightAverageSpeedEstimate = paint.descent() - paint.ascent();
                    /* Draw AVERAGE text */
                    float yAverage_Label = -1;
                    // The average label goes above its line if it clears the max label's bottom,
                    // or else below it if it stays above yStart; -1 means neither fits and no
                    // label is drawn.
                    if(yAverageSpeed - yMaxSpeed_LabelBottom >= AVERAGE_LINE_MIN_DISTANCE_FROM_MAX_SPEED_LINE) {
                        if(yAverageSpeed - heightAverageSpeedEstimate - 2 > yMaxSpeed_LabelBottom) {
                            yAverage_Label = yAverageSpeed - paint.descent() - 2;
                        } else if(yAverageSpeed + heightAverageSpeedEstimate + 2 < yStart) {
                            yAverage_Label = yAverageSpeed - paint.ascent() + 2;
                        }
                        if(yAverage_Label != -1) {
                            paint.setColor(colorLabels_);
                            paint.setStyle(paintTextStyle);
                            paint.setStrokeWidth(0);
                            paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(labelAverageSpeed, xMaxSpeed_Label, yAverage_Label, paint);
                        }
                    }

                    // A finer 2 px dash tells it apart from the max line; stroke width 0 draws a
                    // one-pixel hairline.
                    paint.setPathEffect(new DashPathEffect(new float[]{2.0f, 2.0f}, 0));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0);
                    paint.setColor(colorAxis);
                    // The line starts left of the plot by the average label's width, reaching
                    // under the label.
                    canvas.drawLine(graphRect.left - widthAverageSpeed - 2, yAverageSpeed,
                            graphRect.right, yAverageSpeed, paint); // average speed
                    paint.setPathEffect(null);
                }
            }
        }

        /******* Texts labeled in the right area ********/
        if(showRightArea) {
            paint.setTextAlign(Paint.Align.RIGHT);
            float x = bgRect.right - 2;
            float y = graphRect.top;
            float interline = Util.dipsToPixels(context, 1);
            // Height of a three-line text block with one dip between lines.
            float labelBloc_Height = labelHeight * 3 + 2 * interline; // 3 lines : speed, sent, received
            // Margin above and below that block that would centre it in the plot height.
            float realMarginH = (graphRect.height() - labelBloc_Height) / 2;

            paint.setTextSize(labelTextSize);
            paint.setStyle(paintTextStyle);
            paint.setStrokeWidth(0);

            if(displayY) {
                // The last sample in the list is taken as the current one.
                SpeedMeter.Sample currentSample = samples.get(samples.size() - 1);
                String speed = Util.humanizeBytesShort(currentSample.rxSpeed);
                speed = Util.humanizeBytesShort(currentSample.txSpeed);
                speed = Util.humanizeBytesShort(currentSample.rxSpeed + currentSample.txSpeed);
            }

        } // end of texts added on the right
    }   // end drawGraph()

    /**
     * Display a tip centered at the top of the graph.
     */
    private void drawTip(String text, int color) {
        // The tip is shown in parentheses at label size.
        String tipLabel = String.format("(%s)", text);

        paint.setTypeface(TYPEFACE);
        paint.setTextSize(labelTextSize);
        paint.setStyle(paintTextStyle);
        paint.setStrokeWidth(0);
        // Baseline one ascent below graphRect.top, so the top of the text touches the top of the
        // plot area; x is the centre of the whole view.
        float yOverlay = graphRect.top - paint.ascent();
        float xRect = (bgRect.left + bgRect.right) / 2;
        paint.setTextAlign(Paint.Align.CENTER);

        paint.setColor(color);
        canvas.drawText(tipLabel, xRect, yOverlay, paint);
        // Skew is reset on the shared paint so later text is not slanted.
        paint.setTextSkewX(0.0f);
    }

    /**
     * Takes the spec sizes as they are, whatever the measure mode, and uses them as the view size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height and width are a request only
        int heightRequest = MeasureSpec.getSize(heightMeasureSpec);
        int widthRequest = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthRequest, heightRequest);

        // Only assign new dimension objects if the dimensions changed
        if(!dimensionsKnown || heightRequest != height || widthRequest != width) {
            height = heightRequest;
            width = widthRequest;

            dimensionsKnown = true;

            preAllocateObjects(height, width);
            // Forces a draw with the new buffer and rects.
            invalidate();
        }
    }

    /**
     * Must run before any drawGraph: it sets bgRect, graphRect, the bitmap and the canvas for the
     * given size.
     */
    private void preAllocateObjects(int height, int width) {
        bgRect = new RectF(0, 0, width, height);

        // After setting width and height, so that rightAreaWidth will be correct
        setShowRightArea(showRightArea);

        // ARGB_8888 uses 4 bytes per pixel; for example, 480 × 300 px takes 576000 bytes.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /**
     * Draws into the bitmap, then copies it to the screen at 0,0. Exceptions are caught and logged
     * only at debug level, so they do not propagate out of onDraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            drawGraph();
            // This is the system canvas passed in, not the field that draws into the bitmap.
            if(canvas != null) {
                canvas.drawBitmap(bitmap, 0, 0, paint);
            } else if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("onDraw: arg canvas null (this.canvas %s) => skip draw.",
                        this.canvas == null ? "null" : "not null"));
            }
        } catch(Exception e) {
            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("onDraw: error while calling drawGraph: %s => skip draw", e));
            }
        }
    }
}
