/*
 * Plain holder for one legend entry. Its series counts as shown until changeSelect flips selected,
 * which starts as true.
 */
package com.ralmelor.widgets.chart;

/**
 * Legend entry of a stacked chart: key, colour, whether the key is in the current data and whether
 * its series is shown.
 */
public class ColorForLegend {

    private String key;
    private int color;
    private boolean used;
    private boolean selected = true;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Has no setter, so each call alternates between shown and hidden.
     */
    public void changeSelect() {
        selected = !selected;
    }

}
