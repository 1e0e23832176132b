/*
 * The three widget sizes a WidgetBean records in its type field.
 */
package com.ralmelor.bc.widget;

/**
 * Size of a home screen widget.
 */
public enum TypeWidget {
	TYPE_1X2,
	TYPE_1X3,
	TYPE_1X4;
}
