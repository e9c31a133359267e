/*
 * Draws one AruGraphSeries as a polyline over a grid. x values (seconds) are mapped across the
 * width and y values across the height between minY and maxY. moveViewport, a pinch and a
 * one-finger drag each call updateYRange before invalidate, so the next onDraw uses a y range and
 * labels for the points now in view; setViewPort alone does neither. updateYRange and onDraw both
 * walk series.values while holding that list's lock. Touch events reach the pinch detector and the
 * drag logic only when the matching flags are set.
 */
package com.obrorix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.obrorix.compatible.ScaleGestureDetector;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * A line graph of one AruGraphSeries over a viewport of x values (Unix seconds). The y range
 * follows the points in view. Its value labels are drawn, or broadcast as "arugraph.vlabel" when
 * they are external; each moveViewport broadcasts the viewport as "arugraph.viewport".
 */
public class AruGraph extends View {

    /**
     * Fields are read directly by AruGraph. numVerticalLabels sets both the number of horizontal
     * grid lines and the number of value labels. Both are spaced by n - 1 steps, so the first sits
     * at the top and the last at the bottom.
     */
    public static class GraphViewStyle {
        private int gridColor = Color.LTGRAY;
        private int verticalLabelsColor = Color.BLACK;
        private int numVerticalLabels = 5;

        public void setGridColor(int gridColor) {
            this.gridColor = gridColor;
        }

        public void setVerticalLabelsColor(int verticalLabelsColor) {
            this.verticalLabelsColor = verticalLabelsColor;
        }

        public void setNumVerticalLabels(int numVerticalLabels) {
            this.numVerticalLabels = numVerticalLabels;
        }
    }

    /**
     * Final but mutable: callers change colours and label count through getGraphViewStyle, and the
     * graph reads them on the next draw or range update.
     */
    private final GraphViewStyle graphViewStyle = new GraphViewStyle();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private AruGraphSeries series;
    private boolean scrollable;
    private boolean scalable;
    private boolean disableTouch;
    private boolean showHorizontalLabels = true;
    private boolean showVerticalLines = true;
    private boolean externalVerticalLabels;
    private String bid;
    /**
     * Viewport in the same units as point x values; moveViewport treats them as Unix seconds.
     */
    private double viewportStart;
    private double viewportSize = 1.0;
    private double minYRange;
    /**
     * Kept as they are when no point falls in the viewport, so an empty view keeps the last range
     * instead of collapsing.
     */
    private double minY = 0.0;
    private double maxY = 1.0;
    /**
     * Last labels produced; updateYRange compares against it so an unchanged set is neither stored
     * again nor rebroadcast.
     */
    private String[] verticalLabels;
    /**
     * x of the previous single-pointer event, the reference for the next drag step.
     */
    private float lastTouchX;

    public AruGraph(Context context) {
        super(context);
        // Also the lowest baseline allowed for the top value label in onDraw.
        paint.setTextSize(24);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Dividing by the factor makes spreading fingers (factor above 1) shrink the
                // viewport, zooming in. For example, size 60 with factor 1.5 becomes 40.
                // viewportStart is unchanged, so the zoom keeps the left edge fixed.
                viewportSize /= detector.getScaleFactor();
                updateYRange();
                invalidate();
                return true;
            }
        });
    }

    public void setSeries(AruGraphSeries series) {
        this.series = series;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void setDisableTouch(boolean disableTouch) {
        this.disableTouch = disableTouch;
    }

    /**
     * Only stores the values; the y range and labels are not recomputed and nothing is redrawn
     * until moveViewport or a gesture runs.
     */
    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
    }

    public void setShowHorizontalLabels(boolean showHorizontalLabels) {
        this.showHorizontalLabels = showHorizontalLabels;
    }

    public void setShowVerticalLines(boolean showVerticalLines) {
        this.showVerticalLines = showVerticalLines;
    }

    /**
     * The default of 0 adds no padding, so the range is exactly the spread of the points in view.
     */
    public void setMinYRange(double minYRange) {
        this.minYRange = minYRange;
    }

    /**
     * With external labels the graph draws no value labels and broadcasts them tagged with bid.
     */
    public void setExternalVerticalLabels(boolean externalVerticalLabels, String bid) {
        // bid travels with every label broadcast so a receiver can tell which graph the labels
        // belong to.
        this.externalVerticalLabels = externalVerticalLabels;
        this.bid = bid;
    }

    public GraphViewStyle getGraphViewStyle() {
        return graphViewStyle;
    }

    /**
     * Moves the viewport so that it ends now, and redraws.
     */
    public void moveViewport() {
        // Puts the right edge at the current time in seconds. For example, size 60 at time 1000
        // gives start 940. The y range is updated before invalidate so the redraw uses it, and the
        // broadcast below reports the new start and size.
        viewportStart = System.currentTimeMillis() / 1000.0 - viewportSize;
        updateYRange();
        invalidate();

        Bundle b = new Bundle();
        b.putDouble("viewport.start", viewportStart);
        b.putDouble("viewport.size", viewportSize);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("arugraph.viewport").putExtra("data", b));
    }

    /**
     * The y range spans the points in view and is at least minYRange tall, centred on them.
     */
    private void updateYRange() {
        // Opposite infinities let the first point in view set both bounds; if none is in view, low
        // stays above high and the old range is kept.
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        if (series != null) {
            synchronized (series.values) {
                for (AruGraphSeries.AruGraphPoint p : series.values) {
                    // Both bounds are inclusive, matching the skip test in onDraw, so the range
                    // covers exactly the points that get drawn.
                    if (p.x >= viewportStart && p.x <= viewportStart + viewportSize) {
                        low = Math.min(low, p.y);
                        high = Math.max(high, p.y);
                    }
                }
            }
        }
        if (low <= high) {
            // Pads a range that is too flat, keeping its centre. For example, minYRange 10 with
            // points from 4 to 6 gives middle 5 and a range of 0 to 10.
            if (high - low < minYRange) {
                double middle = (low + high) / 2;
                low = middle - minYRange / 2;
                high = middle + minYRange / 2;
            }
            minY = low;
            maxY = high;
        }

        int n = graphViewStyle.numVerticalLabels;
        double range = maxY - minY;
        // Fewer decimals as the range widens: a range of 0.5 gives two, 5 gives one, and 50 gives
        // none.
        String format = range < 1 ? "%.2f" : range < 10 ? "%.1f" : "%.0f";
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            // Labels run from maxY down to minY. For example, minY 0, maxY 2 and n 5 give "2.0",
            // "1.5", "1.0", "0.5", "0.0". The regex removes a leading minus only when the rest is
            // all zeros and dots, so "-0.00" becomes "0.00".
            labels[i] = String.format(Locale.US, format, maxY - range * i / (n - 1)).replaceFirst("^-(?=[0.]+$)", "");
        }
        // The first call always differs, because verticalLabels starts as null.
        if (!Arrays.equals(labels, verticalLabels)) {
            verticalLabels = labels;
            if (externalVerticalLabels) {
                Bundle b = new Bundle();
                b.putString("bid", bid);
                b.putStringArray("vlabels", labels);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("arugraph.vlabel").putExtra("data", b));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        int n = graphViewStyle.numVerticalLabels;

        paint.setStrokeWidth(1);
        paint.setColor(graphViewStyle.gridColor);
        for (int i = 0; i < n; i++) {
            // Scaling by height - 1 puts the last line on the last pixel row instead of one row
            // below the view.
            float y = (height - 1) * i / (n - 1);
            canvas.drawLine(0, y, width, y, paint);
        }
        if (showVerticalLines) {
            for (int i = 0; i < n; i++) {
                float x = (width - 1) * i / (n - 1);
                canvas.drawLine(x, 0, x, height, paint);
            }
        }
        if (!externalVerticalLabels && verticalLabels != null) {
            paint.setColor(graphViewStyle.verticalLabelsColor);
            for (int i = 0; i < verticalLabels.length; i++) {
                // The max keeps the top label's baseline at least one text height down, so its
                // text is not drawn above the view.
                canvas.drawText(verticalLabels[i], 0, Math.max(paint.getTextSize(), (height - 1) * i / (n - 1)), paint);
            }
        }
        if (showHorizontalLabels) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
            paint.setColor(graphViewStyle.verticalLabelsColor);
            // Only the viewport's start time is shown, at the bottom left. SimpleDateFormat uses
            // the device's default time zone.
            canvas.drawText(format.format(new Date((long) (viewportStart * 1000))), 0, height, paint);
        }

        if (series == null) {
            return;
        }
        AruGraphSeries.AruGraphSeriesStyle style = series.getStyle();
        paint.setColor(style.lineColor);
        paint.setStrokeWidth(style.lineWidth);
        double range = maxY - minY;
        float lastX = 0;
        float lastY = 0;
        boolean first = true;
        synchronized (series.values) {
            for (AruGraphSeries.AruGraphPoint p : series.values) {
                if (p.x < viewportStart || p.x > viewportStart + viewportSize) {
                    continue;
                }
                // Example: start 940, size 60, width 600 and x 970 give 300. For y, minY 0, a
                // range of 10, height 200 and y 2.5 give 150, since the screen's y axis points
                // down.
                float x = (float) ((p.x - viewportStart) / viewportSize * width);
                float y = (float) (height - (p.y - minY) / range * height);
                // The first point in view only sets the line's start; skipped points break
                // nothing, because consecutive in-view points are joined.
                if (!first) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                lastX = x;
                lastY = y;
                first = false;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disableTouch) {
            // Returning false leaves the event unconsumed, so it goes to other handlers.
            return false;
        }
        if (scalable) {
            // Fed every event, not only the ones with two pointers, so the detector sees the whole
            // gesture.
            scaleDetector.onTouchEvent(event);
        }
        // Limited to one pointer so a pinch does not also scroll.
        if (scrollable && event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // A drag to the right moves the view to earlier x. For example, width 600, a drag
                // of 150 px and size 60 move the start back by 15. Unlike moveViewport, no
                // viewport broadcast is sent.
                viewportStart -= (event.getX() - lastTouchX) / getWidth() * viewportSize;
                updateYRange();
                invalidate();
            }
            // Updated on every single-pointer event, including the initial touch, so the first
            // move is measured from where the finger went down.
            lastTouchX = event.getX();
        }
        return true;
    }
}
