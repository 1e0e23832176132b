/*
 * Names the two things a color picker can recolor: the background or the buttons.
 */
package com.ralmelor.bc.ui.enums;

public enum ColorPickerType { 
	BACKGROUND_COLOR,
	BUTTON_COLOR;
}
