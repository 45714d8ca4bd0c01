/*
 * Asks UsageUpdateService to redraw the WiFi widget whenever the system requests a widget update.
 */
package com.valberia.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.valberia.services.UsageUpdateService;

/**
 * Home-screen widget with the default WiFi counter's usage; UsageUpdateService draws it.
 */
public class DataUsageWiFiUsageProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Same intent as the cellular widget, without the widget ids.
		context.startService(new Intent(context, UsageUpdateService.class));
	}
}
