/*
 * What WheelView reads from its items: the count, the text at each index from 0 to count - 1, and
 * the text colour.
 */
package com.ralmelor.wheel.adapters;

/**
 * Items shown by a WheelView.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    CharSequence getItemText(int index);

    /**
     * ARGB colour of the item's text, or 0 for the wheel's default colour.
     */
    int getItemTextColor(int index);

}
