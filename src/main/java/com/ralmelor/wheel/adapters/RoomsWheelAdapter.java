/*
 * Wheel adapter over a list. A JSONObject item shows its "name" value, which optString turns into
 * an empty string when the key is absent, and any other item shows its String.valueOf text.
 * getItem returns the raw element, so a caller can map the picked index back to its room.
 */
package com.ralmelor.wheel.adapters;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

/**
 * Rooms from a list; a JSONObject item shows its "name".
 */
public class RoomsWheelAdapter<T> implements WheelViewAdapter {

    private final List<T> items;

    public RoomsWheelAdapter(Context context, List<T> items) {
        this.items = items;
    }

    public T getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public CharSequence getItemText(int index) {
        T item = items.get(index);
        return item instanceof JSONObject ? ((JSONObject) item).optString("name") : String.valueOf(item);
    }

    @Override
    public int getItemTextColor(int index) {
        return 0;
    }

}
