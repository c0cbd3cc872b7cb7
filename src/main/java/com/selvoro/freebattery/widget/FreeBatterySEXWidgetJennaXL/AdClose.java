/*
 * Hides the widget's ad strip when the close button is tapped, then finishes right away with no
 * screen of its own. It sends a partial update to every placed widget of this provider. The next
 * battery broadcast in Battery makes the strip visible again.
 */
package com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

public class AdClose extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RemoteViews rViews = new RemoteViews(getPackageName(), R.layout.widget);
		
		rViews.setViewVisibility(R.id.LinearLayoutAd, View.GONE);

		ComponentName cName = new ComponentName(this, Widget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// A partial update merges only the visibility change into each widget, so the battery
		// image, text and click targets already shown stay in place.
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(cName), rViews);
		
		finish();
	}
}
