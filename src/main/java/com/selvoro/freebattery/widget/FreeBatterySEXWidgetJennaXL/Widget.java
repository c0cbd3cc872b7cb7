/*
 * Whenever the home screen asks this provider to update its widgets, it only starts the Battery
 * service; the manager and widget ids it receives are not used here.
 */
package com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class Widget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, Battery.class));
	}
}
