/*
 * Draws the points held in a ChartData either as a pie or as a line graph, with a labelled marker
 * when one is set. The line graph has axes, labels, an offset shadow and a smoothed curve. Nothing
 * is drawn until setDB has been called and the data has points and is not updating. Each pass
 * first resizes the view to the parent HorizontalScrollView's width times mScaleFactor, then gives
 * the ChartData its bounds and offset before reading point positions from it. Pinch gestures
 * change mScaleFactor and redraw, while a finished tap asks ChartData to mark the nearest item so
 * the next draw shows the marker.
 */
package com.zenrolia.automobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.ChartData;

public class ChartView extends View {

    private static final String TAG = "ChartView";

    /**
     * Created once and handed out by getChartData, so callers fill the same instance that onDraw
     * reads.
     */
    private final ChartData chartdata = new ChartData();

    private AutoMobilDB amdb;

    //For zoom
    public float mScaleFactor = 1.f;
    /**
     * Stays null when the SDK check in the constructor fails, and onTouchEvent then skips pinch
     * handling.
     */
    private ScaleGestureDetector22 scaleGestureDetector;

    public ChartView(Context context, AttributeSet atts) {
        super(context, atts);
        // The detector is only built on Froyo or later, and ScaleGestureDetector22 keeps the newer
        // gesture class out of this constructor's own code.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
            scaleGestureDetector = new ScaleGestureDetector22(context);
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (amdb == null)
            return;

        if (chartdata.getPointCount() == 0 || chartdata.isUpdating())
            return;

        // scaled width and height
        // handle layout
        HorizontalScrollView parent = (HorizontalScrollView) (getParent());
        // The view is kept exactly as tall as the parent and mScaleFactor times as wide, so
        // zooming widens the scrollable content. For example, a 400 px parent at scale 2 gives an
        // 800 px wide chart.
        if (getWidth() != (int) (parent.getWidth() * mScaleFactor) || getHeight() != parent.getHeight()) {
            layout(0, 0, (int) (parent.getWidth() * mScaleFactor), parent.getHeight());

            // fix scroll position
            if (parent.getScrollX() + parent.getWidth() > getWidth()) {
                // After the view shrinks, the scroll offset may point past its new right edge. It
                // is pulled back so the visible window ends at the chart's edge, and a negative
                // result is reset to 0 just below.
                parent.scrollTo(getWidth() - parent.getWidth(), 0);
            }
            if (parent.getScrollX() < 0)
                parent.scrollTo(0,0);
        }
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(android.R.color.darker_gray));
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        // Text size tracks view height, so a 400 px tall view gets 20 px text.
        paint.setTextSize(getHeight() / 20);

        if (chartdata.isPie())
            drawPieChart(canvas, paint);
        else
            drawGraphChart(canvas, paint);

        PointF markerPoint = chartdata.getMarkerPoint();
        if (markerPoint != null)
            drawMarker(canvas, paint, markerPoint);

    }

    private void drawPieChart(Canvas canvas, Paint paint) {

        // The pie uses the whole view with no offset, unlike the graph, which reserves a bottom
        // margin.
        chartdata.setBounds(getWidth(), getHeight());
        chartdata.setOffset(0, 0);

        Paint arcPaint = new Paint(paint);
        arcPaint.setStyle(Paint.Style.FILL);
        int[] colors = new int[]{Color.BLUE, Color.GREEN, Color.MAGENTA, Color.YELLOW, Color.CYAN};

        // The pie box is a centred square whose side is the smaller dimension, so a 600x400 view
        // gets a 400 px box starting at left 100, top 0.
        float pieSize = Math.min(getWidth(), getHeight());

        float left = ((float) getWidth() - pieSize) / 2.f;
        float top = ((float) getHeight() - pieSize) / 2.f;
        RectF arcBox = new RectF(left, top, (float) getWidth() - left, (float) getHeight() - top);

        float startAngle = 0;

        for (int i = 0; i < chartdata.getPointCount(); i++) {
            int ci = i % colors.length;
            // Colours cycle through the five entries, and each further round is 20 alpha lower:
            // points 0-4 get 255 and points 5-9 get 235. Once the value would drop below zero
            // (from point 65 on), it is set to 20.
            int alpha = 255 - (i / colors.length) * 20;
            if (alpha < 0)
                alpha = 20;
            arcPaint.setColor(Color.argb(alpha, Color.red(colors[ci]), Color.green(colors[ci]), Color.blue(colors[ci])));

            // Each slice ends at the angle given by getX(i) as a share of getSumX(), and the sweep
            // is that end minus the current start. With getX 30 and a sum of 120 the end is 90
            // degrees, so from a start of 0 the sweep is 90 and the next slice starts at 90.
            float sweep = (float) (chartdata.getX(i) / chartdata.getSumX() * 360) - startAngle;
            canvas.drawArc(arcBox, startAngle, sweep, true, arcPaint);
            startAngle += sweep;
        }
    }

    private void drawGraphChart(Canvas canvas, Paint paint) {
        int w = getWidth();
        int h = getHeight();
        // One twentieth of the height is kept below the X axis for its labels, and ChartData maps
        // points into the area above it.
        int margin_bottom = h / 20;
        chartdata.setBounds(w, h - margin_bottom);
        chartdata.setOffset(0, margin_bottom);

        // X axis
        canvas.drawLine(0, h - margin_bottom, w, h - margin_bottom, paint);
        Paint arrowPaint = new Paint(paint);
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Arrowheads are triangles one thirtieth of the height long, pointing right at the X axis
        // end and up at the Y axis top.
        float arrowSize = h / 30;
        Path arrowPath = new Path();
        arrowPath.moveTo(w, h - margin_bottom);
        arrowPath.lineTo(w - arrowSize, h - margin_bottom + arrowSize / 2);
        arrowPath.lineTo(w - arrowSize, h - margin_bottom - arrowSize / 2);
        arrowPath.close();
        canvas.drawPath(arrowPath, arrowPaint);

        // Y axis
        canvas.drawLine(0, 0, 0, h - margin_bottom, paint);
        Path upArrow = new Path();
        upArrow.moveTo(0, 0);
        upArrow.lineTo(arrowSize / 2, arrowSize);
        upArrow.lineTo(-arrowSize / 2, arrowSize);
        upArrow.close();
        canvas.drawPath(upArrow, arrowPaint);

        // X-axis labels
        int textmargin = margin_bottom;
        paint.setTextSize(textmargin);
        canvas.drawText(chartdata.getLabelX(chartdata.getMinX()), 0, h, paint);
        Paint rightText = new Paint(paint);
        rightText.setTextAlign(Paint.Align.RIGHT);
        // The right-hand label stops short of the arrowhead so the two do not overlap.
        canvas.drawText(chartdata.getLabelX(chartdata.getMaxX()), w - arrowSize - 2, h, rightText);

        // Y-axis labels
        if (chartdata.getMinY() != 0)
            canvas.drawText(chartdata.getLabelY(chartdata.getMinY()), arrowSize / 2, h - textmargin, paint);
        // The maximum Y label sits one text height below the top; the minimum label above it is
        // skipped when the minimum is 0.
        canvas.drawText(chartdata.getLabelY(chartdata.getMaxY()), arrowSize / 2, textmargin, paint);

        // Plot
        PointF last = null;

        //shadow version which plots the receipts data points in a slightly transparent grey scale with translation
        Paint shadowPaint = new Paint(paint);
        // The shadow is the same polyline drawn at half alpha, one pixel right and down. It is
        // drawn before the real line so the real line lies over it.
        shadowPaint.setAlpha(128);
        for (int i = 0; i < chartdata.getPointCount(); i++) {
            PointF current = chartdata.getPoint(i);
            if (last != null) {
                canvas.drawLine(last.x+1, last.y+1, current.x+1, current.y+1, shadowPaint);
            }
            last = current;
        }

        //data points
        last = null;
        // Consecutive points are joined in index order, so a single point draws no line.
        for (int i = 0; i < chartdata.getPointCount(); i++) {
            PointF current = chartdata.getPoint(i);
            if (last != null) {
                canvas.drawLine(last.x, last.y, current.x, current.y, paint);
            }
            last = current;
        }

        //moving average plot
        Paint smoothPaint = new Paint(paint);
        smoothPaint.setColor(Color.GREEN);
        smoothPaint.setAlpha(128);
        smoothPaint.setStrokeWidth(3);

        double py = 0; //previous averaged value

        last = null;
        for (int i = 0; i < chartdata.getPointCount(); i++) {
            PointF current = chartdata.getPoint(i);

            //calculate the average
            double y;
            if (i == 0) {
                y = current.y;
            } else {
                // Each smoothed value keeps nine tenths of the previous one and adds a tenth of
                // the current screen y. With a previous value of 100 and a current one of 200 the
                // result is 110; the first point seeds the average with its own y.
                y = (9 * py + current.y) / 10;
            }

            //draw the smoothened
            if (last != null) {
                // Segments run from the previous x and smoothed y to the current ones, so the
                // curve shares the data's x positions.
                canvas.drawLine(last.x, (float) py, current.x, (float) y, smoothPaint);
            }
            py = y;
            last = current;
        }
    }

    /**
     * Draws a small dot at the marker, with the Y and X labels stacked in a half-transparent box
     * placed up and to the right of the point by default.
     */
    private void drawMarker(Canvas canvas, Paint paint, PointF markerPoint) {
        Paint markerPaint = new Paint(paint);
        markerPaint.setColor(Color.RED);
        String tx = chartdata.getMarkerLabelX();
        String ty = chartdata.getMarkerLabelY();
        Rect tx_r = new Rect(), ty_r = new Rect();
        markerPaint.getTextBounds(tx, 0, tx.length(), tx_r);
        markerPaint.getTextBounds(ty, 0, ty.length(), ty_r);
        // The box is as wide as the wider label and as tall as both labels plus a 3 px gap.
        Rect text_rec = new Rect(0, 0, Math.max(tx_r.width(), ty_r.width()), tx_r.height() + ty_r.height() + 3);
        text_rec.offset((int) (markerPoint.x + 6), (int) (markerPoint.y + 6) - text_rec.height() - 6);
        // If the box would pass the right edge it moves to the left side of the point; if it would
        // pass the top it moves below the point.
        if (text_rec.right > getWidth()) {
            text_rec.offset(-text_rec.width() - 6, 0);
        }
        if (text_rec.top < 0) {
            text_rec.offset(0, text_rec.height() + 6);
        }

        Paint fillPaint = new Paint(markerPaint);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setAlpha(128);
        RectF boxRect = new RectF(text_rec);
        boxRect.inset(-2, -2);
        canvas.drawRoundRect(boxRect, 2, 2, fillPaint);
        canvas.drawCircle(markerPoint.x, markerPoint.y, 3, markerPaint);
        // The Y label is drawn on top and the X label under it after the 3 px gap, both baselines
        // measured from the box top.
        canvas.drawText(ty, text_rec.left, text_rec.top + ty_r.height(), markerPaint);
        canvas.drawText(tx, text_rec.left, text_rec.top + ty_r.height() + 3 + tx_r.height(), markerPaint);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        Log.v(TAG, "touch " + ev);
        if (scaleGestureDetector != null)
            scaleGestureDetector.onTouchEvent(ev);
        // Returning true for ACTION_DOWN keeps the view receiving the later events of the gesture,
        // including the ACTION_UP that places the marker.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            return true;
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            chartdata.markNearestChartItem(ev.getX(), ev.getY());
            invalidate();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor accumulates across gestures and is clamped to 0.1..5, and the next onDraw
            // applies it through layout.
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

            invalidate();
            return true;
        }
    }

    public void setDB(AutoMobilDB amdb) {
        this.amdb = amdb;
    }

    public ChartData getChartData() {
        return chartdata;
    }

    /**
     * Class using inner class to isolate code requiring relatively new API
     */
    private class ScaleGestureDetector22 {

        /**
         * Wraps the platform detector, whose ScaleListener writes mScaleFactor of the enclosing
         * view.
         */
        private final ScaleGestureDetector scaleGestureDetector;

        public ScaleGestureDetector22(Context context) {
            scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        public boolean onTouchEvent(MotionEvent event) {
            return scaleGestureDetector.onTouchEvent(event);
        }
    }

}
