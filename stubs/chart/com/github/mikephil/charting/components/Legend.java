/*
 * Stand-in replacement for the MPAndroidChart chart library, which no registry here serves:
 * only the members this app calls, written from its callers.
 */
package com.github.mikephil.charting.components;

/**
 * The legend: the data sets' labels, centred below the chart; with the EMPTY form no marker is
 * drawn beside them.
 */
public class Legend {

    public enum LegendPosition {
        BELOW_CHART_CENTER
    }

    public enum LegendForm {
        EMPTY
    }

    private LegendPosition position = LegendPosition.BELOW_CHART_CENTER;
    /**
     * EMPTY by default here; MPAndroidChart's default form is SQUARE.
     */
    private LegendForm form = LegendForm.EMPTY;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }
}
