/*
 * Plain holder for one point on a stacked chart's x axis, read and written only through its
 * accessors.
 */
package com.ralmelor.widgets.chart;

import java.util.Map;

/**
 * One x position of a stacked chart: index, x label and the value of each key.
 */
public class ListStackedValue {

    private int index;
    private String title;
    /**
     * Values are keyed by series key and typed Object, so callers decide how to read each one.
     */
    private Map<String, Object> values;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

}
