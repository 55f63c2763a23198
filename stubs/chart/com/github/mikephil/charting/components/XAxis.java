/*
 * Stand-in replacement for the MPAndroidChart chart library, which no registry here serves:
 * only the members this app calls, written from its callers.
 */
package com.github.mikephil.charting.components;

/** The x axis; its line and value labels are drawn at the bottom of the chart. */
public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    /**
     * BOTTOM by default here; MPAndroidChart defaults to TOP.
     */
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
