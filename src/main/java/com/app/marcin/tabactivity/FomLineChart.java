/*
 * Line chart from MPAndroidChart set up for display only: no grid background, a legend centred
 * below the chart with no colour key, a blank description, touch turned off, left-axis labels
 * hidden behind dashed grid lines, the right axis disabled and the x axis at the bottom. The
 * constructor installs a flat placeholder line through setData(), so a baseline is drawn before
 * any readings arrive. setData1 swaps in caller-supplied entries with the same red, filled,
 * circle-free styling. Both data methods build their data set the same way, so any style change
 * has to be made in both.
 */
package com.app.marcin.tabactivity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;

public class FomLineChart extends LineChart {

    public FomLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDrawGridBackground(false);

        // Data is installed before legend and axis setup; the invalidate at the end of the
        // constructor redraws with every setting applied.
        setData();

        Legend legend = getLegend();
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        // The EMPTY form draws the legend label text without any colour swatch.
        legend.setForm(Legend.LegendForm.EMPTY);

        Description description = new Description();
        description.setText(" ");
        setDescription(description);
        setNoDataText("No data to display.");
        // With touch disabled the chart ignores all gestures, so it cannot be zoomed, dragged or
        // highlighted.
        setTouchEnabled(false);

        // Y - axis
        YAxis leftAxis = getAxisLeft();
        leftAxis.setDrawLabels(false);
        // Dashes are 10 px long with 10 px gaps and no phase offset.
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(true);

        // Values at the right side
        YAxis rightAxis = getAxisRight();
        rightAxis.setEnabled(false);


        // x - lines at the bottom
        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        invalidate();

    }

    /**
     * Creating and setting Y values on axis
     *
     * @return ArrayList<Entry> with values
     */
    private ArrayList<Entry> setYAxisValues(){

        ArrayList<Entry> yVals = new ArrayList<>();

        // Every entry gets this y value, so the placeholder line lies flat along zero.
        float ES = 0;

        float i = 0;

        // Trace: i starts at 0 and adds (0, 0); i becomes 10.2f, which as a float is slightly
        // below the double 10.2, so the test passes and (10.2, 0) is added; the next value is
        // about 20.4 and the loop ends with two entries.
        while (i <= 10.2) {

            yVals.add(new Entry(i, ES));

            i = (float) (i+10.2);
        }

        return yVals;
    }

    public void setData() {

        ArrayList<Entry> yVals = setYAxisValues();

        /* Create a dataset and give it a type */
        LineDataSet set1 = new LineDataSet(yVals, getContext().getString(R.string.chart_x_description));

        // The gradient fill drawable is used only above KitKat; older levels get an unfilled line.
        if (Utils.getSDKInt() > Build.VERSION_CODES.KITKAT) {
            set1.setDrawFilled(true);
            set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.under_plot_gradient));
        } else {
            set1.setDrawFilled(false);
        }

        // Straight red segments, no point markers and no value labels, so only the line and its
        // fill appear.
        set1.setColor(Color.RED);
        set1.setDrawCircles(false);
        set1.setLineWidth(1f);
        set1.setDrawValues(false);
        set1.setMode(LineDataSet.Mode.LINEAR);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        dataSets.add(set1);

        /* At last, pass configured data information to the LineData.*/
        LineData data = new LineData(dataSets);
        // This calls the chart's own setData(LineData) overload, not the no-argument method above,
        // so there is no recursion.
        setData(data);

        invalidate();
    }

    /**
     * Replaces whatever data the chart currently shows with yVals, styled exactly like the
     * placeholder line.
     */
    public void setData1(ArrayList<Entry> yVals) {

        /* Create a dataset and give it a type */
        LineDataSet set1 = new LineDataSet(yVals, getContext().getString(R.string.chart_x_description));

        if (Utils.getSDKInt() > Build.VERSION_CODES.KITKAT) {
            set1.setDrawFilled(true);
            set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.under_plot_gradient));
        } else {
            set1.setDrawFilled(false);
        }

        set1.setColor(Color.RED);
        set1.setDrawCircles(false);
        set1.setLineWidth(1f);
        set1.setDrawValues(false);
        set1.setMode(LineDataSet.Mode.LINEAR);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        dataSets.add(set1);

        /* At last, pass configured data information to the LineData.*/
        LineData data = new LineData(dataSets);
        setData(data);

        invalidate();
    }

}
