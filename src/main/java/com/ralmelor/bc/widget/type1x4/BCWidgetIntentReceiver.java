/*
 * On any broadcast, whatever its action, looks up every widget id bound to this receiver's
 * component. For each id it builds views through WidgetUtils with the 1x4 layout and type, then
 * pushes them with pushWidgetUpdate.
 */
package com.ralmelor.bc.widget.type1x4;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralmelor.bc.widget.TypeWidget;
import com.ralmelor.bc.widget.WidgetConstantes;
import com.ralmelor.bc.widget.WidgetUtils;

/**
 * Redraws every placed 1x4 widget from its saved configuration (APPWIDGET_UPDATE, and SYNC_UPDATE after each sync).
 */
public class BCWidgetIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The ids are keyed by this receiver class, so only 1x4 instances are redrawn; with none
        // placed the loop does nothing.
        for (int id : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BCWidgetIntentReceiver.class)))
            pushWidgetUpdate(id, context, WidgetUtils.buildWidgetViews(context, id, WidgetConstantes.WIDGET_LAYOUT_1X4, TypeWidget.TYPE_1X4));
    }
    
    /** Seamlessly push updated widget to the appWidgetManager */
    public static void pushWidgetUpdate(final int appWidgetId, Context context, RemoteViews views) 
    {
    	AppWidgetManager gm = AppWidgetManager.getInstance(context);
    	// updateAppWidget replaces the widget's whole view set with these views rather than
    	// merging them.
    	gm.updateAppWidget(appWidgetId, views);
    }
}
