package com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric is the phone here, and this class does the phone's part. It sends the
 * battery broadcast given by the -D values, creates the widget, starts the service that the widget
 * asks for, prints what the widget shows, taps it and prints what the screens that open show.
 * Run as: mvn -q test -Dtest=WidgetHost -Dlevel=57 -Dstatus=2 ...
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {
	/**
	 * The order matters because detailTexts returns its texts in this order and run prints
	 * EXTRAS[i] next to texts[i].
	 */
	static final String[] EXTRAS = {"level", "status", "plugged", "health", "voltage", "temperature"};

	/** The phone's widget service: an update for a provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		/** A partial update is merged into what each widget last got, and shown. */
		@Implementation
		protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
			for (int widgetId : appWidgetIds) {
				// Reads the private fields widgetInfos and lastRemoteViews of
				// ShadowAppWidgetManager by name; if Robolectric renames either field, this fails
				// when it runs.
				Object info = ReflectionHelpers.<Map<Integer, Object>>getField(this, "widgetInfos").get(widgetId);
				// Merging first lets rebuildWidget rebuild from the combined views; only the
				// partial views are then applied to the live view.
				ReflectionHelpers.<RemoteViews>getField(info, "lastRemoteViews").mergeRemoteViews(views);
				views.reapply(app(), getViewFor(widgetId));
			}
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sends ACTION_BATTERY_CHANGED as the system does: sticky, with the given int extras. */
	static void sendBattery(String... extras) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// Extras are name and value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
		// every value must parse as an int.
		for (int i = 0; i < extras.length; i += 2) {
			battery.putExtra(extras[i], Integer.parseInt(extras[i + 1]));
		}
		// Sticky, so a receiver registered later for this action still gets the last level at
		// once; idle lets the current receivers run before returning.
		app().sendStickyBroadcast(battery);
		idle();
	}

	/** Runs what waits on the main thread and on the app's other threads. */
	static void idle() {
		// Main first, then every looper for work on other threads, then main again to deliver what
		// those threads posted back.
		shadowMainLooper().idle();
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		shadowMainLooper().idle();
	}

	/** Places the widget on the home screen, starts the service it asks for, returns the widget's view. */
	static View startWidget() {
		ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app()));
		// createWidget leads to onUpdate, which only asks for Battery to start. Robolectric does
		// not run that service, so it is built here from the intent that was asked for.
		int widgetId = manager.createWidget(Widget.class, R.layout.widget);
		Robolectric.buildService(Battery.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		idle();
		return manager.getViewFor(widgetId);
	}

	/** Builds the widget's view anew from what it last got, as the home screen does when it is re-created. */
	static View rebuildWidget() {
		ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app()));
		// Takes the first widget of the provider, so each test must have created one with
		// startWidget.
		int widgetId = AppWidgetManager.getInstance(app()).getAppWidgetIds(new ComponentName(app(), Widget.class))[0];
		manager.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
		return manager.getViewFor(widgetId);
	}

	/** Taps a view of the widget and returns the activity that this starts. */
	static Intent tap(View widget, int viewId) {
		widget.findViewById(viewId).performClick();
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Starts the activity that an intent names, as the phone does when it is sent. */
	static Activity open(Class<? extends Activity> type, Intent intent) {
		// setup takes the activity through create, start and resume, so its views are filled
		// before the texts are read.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowMainLooper().idle();
		return activity;
	}

	/** What Detail shows, in the order of EXTRAS. */
	static String[] detailTexts(Activity detail) {
		int[] views = {R.id.TextViewLevelText, R.id.TextViewStatusText, R.id.TextViewPluggedText,
				R.id.TextViewHealthText, R.id.TextViewVoltageText, R.id.TextViewTemperatureText};
		String[] texts = new String[views.length];
		for (int i = 0; i < views.length; i++) {
			texts[i] = text(detail.getWindow().getDecorView(), views[i]);
		}
		return texts;
	}

	static String text(View root, int viewId) {
		return ((TextView) root.findViewById(viewId)).getText().toString();
	}

	static String picture(View root, int viewId) {
		// Reads the private mResource field to get the id of the drawable set by resource, and
		// from it the name such as img_60.
		int resource = ReflectionHelpers.getField(root.findViewById(viewId), "mResource");
		return app().getResources().getResourceEntryName(resource);
	}

	@Test
	public void run() {
		List<String> extras = new ArrayList<>();
		for (String name : EXTRAS) {
			// Only properties given with -D are sent; a missing one is left out of the broadcast,
			// so the app's default for it applies.
			if (System.getProperty(name) != null) {
				extras.add(name);
				extras.add(System.getProperty(name));
			}
		}
		sendBattery(extras.toArray(new String[0]));
		View widget = startWidget();
		System.out.println("Widget: text \"" + text(widget, R.id.TextViewPercent) + "\", picture " + picture(widget, R.id.ImageViewMain));
		boolean downloaded = ((ImageView) widget.findViewById(R.id.ImageViewAd)).getDrawable() instanceof BitmapDrawable;
		System.out.println("Ad: " + (downloaded ? "the downloaded image" : "the placeholder") + "; tap opens "
				+ tap(widget, R.id.ImageViewAd).getData() + "; More opens " + tap(widget, R.id.FrameLayoutMore).getData());

		Activity detail = open(Detail.class, tap(widget, R.id.ImageViewMain));
		System.out.println("Detail (" + detail.getTitle() + "): picture " + picture(detail.getWindow().getDecorView(), R.id.ImageViewThumbnail));
		String[] texts = detailTexts(detail);
		for (int i = 0; i < texts.length; i++) {
			System.out.println("  " + EXTRAS[i] + ": " + texts[i]);
		}

		Intent close = tap(widget, R.id.ImageViewAdClose);
		// The tap only records the intent, so AdClose is opened here for its effect on the strip
		// to happen.
		open(AdClose.class, close);
		boolean shown = widget.findViewById(R.id.LinearLayoutAd).getVisibility() == View.VISIBLE;
		System.out.println("Close opens " + close.getComponent().getShortClassName() + "; ad strip " + (shown ? "shows" : "hidden"));
	}
}
