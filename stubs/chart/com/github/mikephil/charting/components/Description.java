/*
 * Stand-in replacement for the MPAndroidChart chart library, which no registry here serves:
 * only the members this app calls, written from its callers.
 */
package com.github.mikephil.charting.components;

/** The text drawn in the chart's lower right corner. */
public class Description {

    /**
     * Empty by default here; MPAndroidChart starts with "Description Label".
     */
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
