/*
 * Stand-in replacement for the MPAndroidChart chart library, which no registry here serves:
 * only the members this app calls, written from its callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Locale;

/**
 * A line chart view: scales its data's entries to its own area and draws each set as a line
 * (filled below when the set asks for it), the y axes' grid lines and labels, the x axis with its
 * value labels at the bottom, the legend's labels centred below and the description in the lower
 * right corner; with no entries it draws the no-data text.
 */
public class LineChart extends View {

    private static final int GRID_LINES = 5;
    private static final int X_LABELS = 5;

    private LineData mData;
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private String mNoDataText = "No chart data available.";
    private boolean mTouchEnabled = true;
    private boolean mDrawGridBackground = true;

    private final float mDensity;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridBackgroundPaint = new Paint();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(mDensity);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    public void setData(LineData data) {
        mData = data;
    }

    public LineData getData() {
        return mData;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike MPAndroidChart, where touch drives panning, zooming and highlighting, an enabled
        // touch here only reaches the plain View handling.
        return mTouchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = 8 * mDensity;
        float textSize = mTextPaint.getTextSize();
        // Unlike MPAndroidChart, which leaves extra room above and below the data and picks
        // rounded label steps, this stub maps the exact range of all entries onto the area and
        // labels five equal steps.
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        StringBuilder legend = new StringBuilder();
        if (mData != null) {
            for (ILineDataSet set : mData.getDataSets()) {
                legend.append(legend.length() > 0 ? "   " : "").append(set.getLabel());
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        if (xMin > xMax) {
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        if (xMax == xMin) {
            xMax = xMin + 1;
        }
        if (yMax == yMin) {
            yMin -= 1;
            yMax += 1;
        }

        // The content area leaves room for the axes' labels and, below them, the legend.
        RectF c = new RectF(pad + mTextPaint.measureText(label(xMin)) / 2, pad,
                getWidth() - pad - mTextPaint.measureText(label(xMax)) / 2, getHeight() - 2 * (textSize + pad));
        if (showsLabels(mAxisLeft)) {
            c.left += mTextPaint.measureText(label(yMin)) + pad;
        }
        if (showsLabels(mAxisRight)) {
            c.right -= mTextPaint.measureText(label(yMin)) + pad;
        }
        if (mDrawGridBackground) {
            canvas.drawRect(c, mGridBackgroundPaint);
        }
        drawYAxis(canvas, mAxisLeft, c, yMin, yMax, c.left - pad / 2, Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, c, yMin, yMax, c.right + pad / 2, Paint.Align.LEFT);

        mGridPaint.setPathEffect(null);
        canvas.drawLine(c.left, c.bottom, c.right, c.bottom, mGridPaint);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i <= X_LABELS; i++) {
            canvas.drawText(label(xMin + (xMax - xMin) * i / X_LABELS),
                    c.left + c.width() * i / X_LABELS, c.bottom + pad + textSize, mTextPaint);
        }

        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path line = new Path();
            float firstX = 0, lastX = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                lastX = c.left + (e.getX() - xMin) / (xMax - xMin) * c.width();
                float y = c.bottom - (e.getY() - yMin) / (yMax - yMin) * c.height();
                if (i == 0) {
                    firstX = lastX;
                    line.moveTo(lastX, y);
                } else {
                    line.lineTo(lastX, y);
                }
            }
            Drawable fill = set.getFillDrawable();
            if (set.isDrawFilledEnabled() && fill != null) {
                Path area = new Path(line);
                area.lineTo(lastX, c.bottom);
                area.lineTo(firstX, c.bottom);
                area.close();
                canvas.save();
                canvas.clipPath(area);
                fill.setBounds((int) c.left, (int) c.top, (int) c.right, (int) c.bottom);
                fill.draw(canvas);
                canvas.restore();
            }
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(set.getLineWidth() * mDensity);
            canvas.drawPath(line, mLinePaint);
        }

        canvas.drawText(legend.toString(), getWidth() / 2f, getHeight() - pad, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription.getText(), c.right - pad, c.bottom - pad, mTextPaint);
    }

    private static boolean showsLabels(YAxis axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    /** A y axis's grid lines across the content area, and its labels at labelX. */
    private void drawYAxis(Canvas canvas, YAxis axis, RectF c, float min, float max, float labelX,
                           Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        mGridPaint.setPathEffect(axis.getGridDashPathEffect());
        mTextPaint.setTextAlign(align);
        for (int i = 0; i <= GRID_LINES; i++) {
            float y = c.bottom - c.height() * i / GRID_LINES;
            Path grid = new Path();
            grid.moveTo(c.left, y);
            grid.lineTo(c.right, y);
            canvas.drawPath(grid, mGridPaint);
            if (axis.isDrawLabelsEnabled()) {
                canvas.drawText(label(min + (max - min) * i / GRID_LINES), labelX, y, mTextPaint);
            }
        }
    }

    /**
     * The library formats axis labels through the axis's value formatter; this stub ignores any
     * formatter. Values of 100 or more are rounded, so 150.75 gives 151, and smaller ones get one
     * decimal in US form, so 23.46 gives 23.5.
     */
    private static String label(float value) {
        return Math.abs(value) >= 100 ? String.valueOf(Math.round(value))
                : String.format(Locale.US, "%.1f", value);
    }
}
