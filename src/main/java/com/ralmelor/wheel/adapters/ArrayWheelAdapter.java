/*
 * Wheel adapter over an array. CharSequence items are shown as they are, and other items through
 * String.valueOf, so a null item reads "null".
 */
package com.ralmelor.wheel.adapters;

import android.content.Context;
import android.graphics.Color;

/**
 * Items from an array. colors, when given, holds one "#rrggbb" per item; other values keep the
 * wheel's default colour.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private final T[] items;
    private final String[] colors;

    public ArrayWheelAdapter(Context context, T[] items) {
        this(context, items, null);
    }

    public ArrayWheelAdapter(Context context, T[] items, String[] colors) {
        this.items = items;
        this.colors = colors;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        T item = items[index];
        return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
    }

    @Override
    public int getItemTextColor(int index) {
        // A missing entry, an index past the end of colors, or a value not starting with "#"
        // returns 0 before any parsing. This lets colors be shorter than items.
        if (colors == null || index >= colors.length || colors[index] == null || !colors[index].startsWith("#")) {
            return 0;
        }
        try {
            // A malformed "#" value also falls back to 0 instead of throwing.
            return Color.parseColor(colors[index]);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

}
