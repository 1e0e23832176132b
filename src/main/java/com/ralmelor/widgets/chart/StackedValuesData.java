/*
 * Holds a stacked chart's keys and its x positions in two lists. The getters return the live
 * lists, and callers fill them in place.
 */
package com.ralmelor.widgets.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * All x positions of a stacked chart and the keys found in them.
 */
public class StackedValuesData {

    private final List<String> listKey = new ArrayList<String>();
    private final List<ListStackedValue> listValues = new ArrayList<ListStackedValue>();

    public List<String> getListKey() {
        return listKey;
    }

    public List<ListStackedValue> getListValues() {
        return listValues;
    }

}
