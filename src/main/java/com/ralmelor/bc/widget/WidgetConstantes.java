/*
 * Shared identifiers for the widgets: the action names of the four category buttons and the photo,
 * the broadcast actions for clock and synchronisation updates, and the layout resources for the
 * 1x4, 1x3 and 1x2 sizes.
 */
package com.ralmelor.bc.widget;

import com.ralmelor.bc.R;

public class WidgetConstantes {
	
	public static String ACTION_BUTTON_1 = "widget_action1";
	
	public static String ACTION_BUTTON_2 = "widget_action2";
	
	public static String ACTION_BUTTON_3 = "widget_action3";
	
	public static String ACTION_BUTTON_4 = "widget_action4";
	
	public static String ACTION_BUTTON_PHOTO= "widget_action_photo";
	
	public static String CLOCK_WIDGET_UPDATE="com.ralmelor.bc.action.TIMER_UPDATE";
	
	public static String SYNCH_WIDGET_UPDATE="com.ralmelor.bc.action.SYNC_UPDATE";
	
	public static int WIDGET_LAYOUT_1X4 = R.layout.bc_widget_layout_1x4;
	
	public static int WIDGET_LAYOUT_1X3 = R.layout.bc_widget_layout_1x3;
	
	public static int  WIDGET_LAYOUT_1X2 = R.layout.bc_widget_layout_1x2;
	
}
