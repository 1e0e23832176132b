package com.ralmelor.bc.widget.type1x3;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Empty receiver; widget pushes go through the static helper below instead.
 */
public class BCWidgetIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
    
    /** Seamlessly push updated widget to the appWidgetManager */
    public static void pushWidgetUpdate(final int appWidgetId, Context context, RemoteViews views) 
    {
    	// Replaces the whole view of that one widget instance with the given RemoteViews.
    	AppWidgetManager gm = AppWidgetManager.getInstance(context);
    	gm.updateAppWidget(appWidgetId, views);
    }
}
