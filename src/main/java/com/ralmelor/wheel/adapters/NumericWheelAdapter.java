/*
 * Wheel adapter for the integers from minValue to maxValue inclusive. Item index i stands for
 * minValue + i, so the wheel's current item must be offset by minValue to get the value. Every
 * item uses the default colour.
 */
package com.ralmelor.wheel.adapters;

import android.content.Context;

/**
 * Integer items from minValue to maxValue, optionally shown through a printf format.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(Context context, int maxValue) {
        this(context, 0, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int maxValue, String format) {
        this(context, 0, maxValue, format);
    }

    private NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        // Inclusive count: for example, 1 to 12 gives 12 items, and maxValue equal to minValue - 1
        // gives an empty wheel.
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        int value = minValue + index;
        // The format receives the value, not the index; for example, "%02d" shows 5 as "05".
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public int getItemTextColor(int index) {
        return 0;
    }

}
