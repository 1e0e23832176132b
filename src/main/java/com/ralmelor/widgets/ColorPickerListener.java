/*
 * Callback receiving the chosen color index and the picker type that produced it.
 */
package com.ralmelor.widgets;

import com.ralmelor.bc.ui.enums.ColorPickerType;

public interface ColorPickerListener {

    public void onReturnColor(int color,ColorPickerType type);

}
