/*
 * Collects chart points or pie slices, tracks the x and y extremes and the x total, and maps
 * values to canvas pixels inside the bounds given by setBounds and setOffset. A touch then marks
 * either the nearest point or, in pie mode, a spot inside the circle. The marker's labels come
 * from the optional Labeller, which pie mode needs. Bounds and offset should be set before
 * getPoint or markNearestChartItem, since both read them.
 */
package com.zenrolia.automobile.data;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Store all information about the chart and is responsible for converting values to canvas coordinates
 *
 */

public class ChartData {
    private final List<ChartItem> data = new ArrayList<>();
    /**
     * minx and miny start at Double.MAX_VALUE so the first added point sets them, while maxx and
     * maxy start at 0 and so never drop below 0 through addItem.
     */
    private double minx, maxx, miny, maxy, sumx; // min and max values of x and y, sum of x
    private ChartItem markeditem;
    private double chartLeftOffset, chartBottomOffset, chartWidth, chartHeight; // bounds of the diagram
    private Labeller labeller; // can convert values back to Strings
    /**
     * updating is only stored and returned here.
     */
    private boolean updating, pie;

    public ChartData() {
        reset();
    }

    public void setLabeller(Labeller labeller) {
        this.labeller = labeller;
    }

    public void reset() {
        data.clear();
        minx = Double.MAX_VALUE;
        maxx = 0;
        miny = Double.MAX_VALUE;
        maxy = 0;
        sumx = 0;
        // Clearing the marker matters because it may point at an item just removed from data.
        markeditem = null;
        pie = false;
    }

    public String getLabelX(double d) {
        // The item index passed to the labeller is 0 here; without a labeller the value is
        // formatted as a mileage.
        return labeller != null ? labeller.getLabelX(d, 0) : Formats.formatMileage(d);
    }

    public String getLabelY(double d) {
        return labeller != null ? labeller.getLabelY(d, 0) : Formats.formatMileage(d);
    }

    public void setBounds(double width, double height) {
        chartWidth = width;
        chartHeight = height;
    }

    public void setMinY(double miny) {
        this.miny = miny;
    }

    public void setMaxY(double maxy) {
        this.maxy = maxy;
    }

    public void addItem(double x, double y, int recid) {
        ChartItem item = new ChartItem();
        item.x = x;
        item.y = y;
        item.recid = recid;
        if (maxx < x)
            maxx = x;
        if (minx > x)
            minx = x;
        if (maxy < y)
            maxy = y;
        if (miny > y)
            miny = y;
        sumx += x;
        data.add(item);
    }

    /**
     * x holds the running total including this slice, so each slice spans (x - y, x]; slices 2, 3,
     * 5 get x = 2, 5, 10 and sumx = 10. Min and max are not touched.
     */
    public void addPieItem(double y) {
        ChartItem item = new ChartItem();
        sumx += y;
        item.x = sumx;
        item.y = y;
        data.add(item);
    }

    public void markNearestChartItem(float tx, float ty) {
        markeditem = null;
        // Pie mode pulls the touch toward the centre by factors of 0.9 until it lies within the
        // radius min(width, height) / 2, and stores canvas coordinates rather than data values.
        if (isPie()) {
            double xd = tx - (chartWidth / 2);
            double yd = ty - (chartHeight / 2);
            double radius = Math.min(chartWidth / 2, chartHeight / 2);
            while ((xd * xd + yd * yd) > (radius * radius)) {
                xd *= 0.9;
                yd *= 0.9;
            }
            markeditem = new ChartItem();
            markeditem.x = xd + (chartWidth / 2);
            markeditem.y = yd + (chartHeight / 2);
        } else {
            // Picks the item with the smallest squared canvas distance; with no items the marker
            // stays null.
            double mindiff = Double.MAX_VALUE;

            for (ChartItem item : data) {
                double x = convertXValueToCanvas(item.x);
                double y = convertYValueToCanvas(item.y);
                x -= tx;
                y -= ty;
                double diff = x * x + y * y;
                if (diff < mindiff) {
                    markeditem = item;
                    mindiff = diff;
                }
            }
        }
    }

    public int getPointCount() {
        return data.size();
    }

    public PointF getPoint(int i) {
        PointF point = new PointF();
        point.x = (float) convertXValueToCanvas(data.get(i).x);
        point.y = (float) convertYValueToCanvas(data.get(i).y);
        return point;
    }

    public double getX(int i) {
        return data.get(i).x;
    }

    /**
     * Convert a Y value to a screen location so it can be drawn on the canvas.
     * If all values are equal the value is drawn in the vertical middle.
     */
    private double convertYValueToCanvas(double f) {
        // The y axis is flipped so maxy lands at 0 (top); with miny 0, maxy 100 and height 200, f
        // = 25 maps to 150.
        return (miny != maxy ? ((maxy - f) / (maxy - miny)) * chartHeight : chartHeight / 2);
    }

    /**
     * Convert a X location to an screen location so it can be drawn on the canvas
     */
    private double convertXValueToCanvas(double f) {
        // With minx 10, maxx 30, width 200 and left offset 40, f = 20 maps to 140.
        return (minx != maxx ? ((f - minx) / (maxx - minx)) * chartWidth : chartWidth / 2) + chartLeftOffset;
    }

    public void setOffset(int l, int b) {
        chartLeftOffset = l;
        chartBottomOffset = b;
    }

    public double getMinX() {
        return minx;
    }

    public double getMaxX() {
        return maxx;
    }

    public double getMinY() {
        return miny;
    }

    public double getMaxY() {
        return maxy;
    }

    public double getSumX() {
        return sumx;
    }

    public PointF getMarkerPoint() {
        if (markeditem != null) {
            PointF point = new PointF();
            if (isPie()) {
                // Pie marker coordinates are already canvas values, so they are not converted
                // again.
                point.x = (float) markeditem.x;
                point.y = (float) markeditem.y;
            } else {
                point.x = (float) convertXValueToCanvas(markeditem.x);
                point.y = (float) convertYValueToCanvas(markeditem.y);
            }
            return point;
        } else {
            return null;
        }
    }

    /**
     * Find the marker on the circle and return the index of the pie segment it lies in.
     *
     * @return the index of the marked pie item
     */
    int getIndexForMarker() {
        // Requires a non-null marker. The y difference is flipped for screen coordinates and the
        // angle is negated, so the angle runs clockwise from the 3 o'clock position; it is wrapped
        // to [0, 2π) and scaled to a fraction of the circle.
        double a = Math.atan2(chartHeight / 2 - markeditem.y, markeditem.x - chartWidth / 2);
        a = -a;
        if (a < 0) {
            a += (Math.PI * 2);
        }
        a /= (Math.PI * 2);
        int i;
        for (i = 0; i < data.size(); i++) {
            ChartItem item = data.get(i);
            // z is the fraction where this slice starts; for slices 2, 3, 5 the starts are 0, 0.2,
            // 0.5, so a = 0.3 breaks at index 2 and returns 1.
            double z = (item.x - item.y) / sumx;
            if (z > a)
                break;
        }
        // Since the first start is 0, the loop never breaks at index 0, so 0 is returned only when
        // data is empty.
        return i > 0 ? i - 1 : i;
    }

    public String getMarkerLabelX() {
        if (markeditem != null) {
            // Pie labels are looked up by slice index and call the labeller directly, so one must
            // be set.
            if (isPie())
                return labeller.getLabelX(0, getIndexForMarker());
            else
                return getLabelX(markeditem.x);
        } else {
            return "";
        }
    }

    public String getMarkerLabelY() {
        if (markeditem != null) {
            if (isPie())
                return labeller.getLabelY(0, getIndexForMarker());
            else
                return getLabelY(markeditem.y);
        } else {
            return "";
        }
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean isPie() {
        return pie;
    }

    public void setPie(boolean pie) {
        this.pie = pie;
    }

    public interface Labeller {
        String getLabelX(double d, int i);

        String getLabelY(double d, int i);
    }

    /**
     * The pie marker also uses this class, holding canvas coordinates instead of data values.
     */
    private static class ChartItem {
        public double x;                // this item's x value
        public double y;                // this item's y value
        public int recid;                // record id of this item
    }
}
