package com.ralmelor.bc.widget.type1x2;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralmelor.bc.R;
import com.ralmelor.bc.widget.TypeWidget;
import com.ralmelor.bc.widget.WidgetConstantes;
import com.ralmelor.bc.widget.WidgetUtils;

/**
 * Redraws every placed 1x2 widget from its saved configuration (APPWIDGET_UPDATE, and SYNC_UPDATE after each sync).
 */
public class BCWidgetIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        for (int id : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BCWidgetIntentReceiver.class))) {
            RemoteViews views = new RemoteViews(context.getPackageName(), WidgetConstantes.WIDGET_LAYOUT_1X2);
            views.setOnClickPendingIntent(R.id.widgetAction1, WidgetUtils.buildButtonPendingIntent(context, WidgetConstantes.ACTION_BUTTON_1, id));
            views.setOnClickPendingIntent(R.id.widgetAction2, WidgetUtils.buildButtonPendingIntent(context, WidgetConstantes.ACTION_BUTTON_2, id));
            views.setOnClickPendingIntent(R.id.widgetAction3, WidgetUtils.buildButtonPendingIntent(context, WidgetConstantes.ACTION_BUTTON_3, id));
            views.setOnClickPendingIntent(R.id.widgetAction4, WidgetUtils.buildButtonPendingIntent(context, WidgetConstantes.ACTION_BUTTON_4, id));
            views.setOnClickPendingIntent(R.id.childPhoto, WidgetUtils.buildButtonPendingIntent(context, WidgetConstantes.ACTION_BUTTON_PHOTO, id));
            WidgetUtils.initWidget(context, views, id, TypeWidget.TYPE_1X2);
            pushWidgetUpdate(id, context, views);
        }
    }
    
    /** Seamlessly push updated widget to the appWidgetManager */
    public static void pushWidgetUpdate(final int appWidgetId, Context context, RemoteViews views) 
    {
    	// Replaces the whole view of that one widget instance with the given RemoteViews.
    	AppWidgetManager gm = AppWidgetManager.getInstance(context);
    	gm.updateAppWidget(appWidgetId, views);
    }
}
