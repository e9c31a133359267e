package com.obrorix;

import java.util.ArrayList;

public class AruGraphSeries {

    public static class AruGraphSeriesStyle {
        public int lineColor = 0xff0077CC;
        public int lineWidth = 3;
    }

    /**
     * this styles describes the appearance of
     * this series.
     */
    final AruGraphSeriesStyle style = new AruGraphSeriesStyle();

    /**
     * the values. Do not modify them manually
     */
    final ArrayList<AruGraphPoint> values;
    private int maxLength;

    /**
     * @return the style that describes
     * the appearance of this series
     */
    public AruGraphSeriesStyle getStyle() {
        return style;
    }

    public int getSize() {
        return values.size();
    }

    public AruGraphSeries(int maxLength) {
        super();
        // The capacity equals maxLength because appendData never grows the list past it.
        this.values = new ArrayList<AruGraphPoint>(maxLength);
        this.maxLength = maxLength;
    }

    /**
     * When the list is full the oldest tenth, at least one point, is removed and this point is not
     * added. For example, with maxLength 100, a call at size 100 drops points 0–9 and discards the
     * value, and the next call appends.
     */
    public void appendData(AruGraphPoint value) {

        // Appends and trims lock on the list itself, so readers of values must lock the same
        // object.
        synchronized (values) {
            int curDataCount = values.size();

            if (curDataCount < maxLength) {
                values.add(value);
            } else {
                values.subList(0, Math.max(1, maxLength/10)).clear();
            }
        }
    }

    public static class AruGraphPoint {

        public AruGraphPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public final double x;
        public final double y;
    }
}
