/*
 * Callback through which WheelView reports each change of its current item.
 */
package com.ralmelor.wheel;

public interface OnWheelChangedListener {

    /**
     * Called each time the wheel's current item changes, also while it is being scrolled.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);

}
