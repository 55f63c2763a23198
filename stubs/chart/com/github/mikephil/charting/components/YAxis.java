/*
 * Stand-in replacement for the MPAndroidChart chart library, which no registry here serves:
 * only the members this app calls, written from its callers.
 */
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

/**
 * A y axis: its grid lines (dashed once enableGridDashedLine is called) and, unless turned off,
 * its value labels. The zero line and limit lines are kept but not drawn.
 */
public class YAxis {

    private boolean enabled = true;
    private boolean drawLabels = true;
    private DashPathEffect gridDashPathEffect;
    private boolean drawZeroLine;
    private boolean drawLimitLinesBehindData;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public void setDrawZeroLine(boolean drawZeroLine) {
        this.drawZeroLine = drawZeroLine;
    }

    public void setDrawLimitLinesBehindData(boolean drawLimitLinesBehindData) {
        this.drawLimitLinesBehindData = drawLimitLinesBehindData;
    }
}
