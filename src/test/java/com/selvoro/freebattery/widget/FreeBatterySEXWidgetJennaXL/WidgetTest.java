/*
 * Checks the widget's percent text and its picture after each battery broadcast, and that tapping
 * the picture opens Detail.
 */
package com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL;

import static com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL.WidgetHost.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Test
	public void batteryLevelGivesTextAndBucketPicture() {
		sendBattery("level", "57");
		View widget = startWidget();
		// The percent text carries a trailing space.
		assertEquals("57% ", text(widget, R.id.TextViewPercent));
		assertEquals("img_60", picture(widget, R.id.ImageViewMain));

		// Pictures go up in steps of ten, rounding up: 10 gives img_10, 11 gives img_20, 57 gives
		// img_60.
		sendBattery("level", "10");
		assertEquals("img_10", picture(widget, R.id.ImageViewMain));
		sendBattery("level", "11");
		assertEquals("img_20", picture(widget, R.id.ImageViewMain));
		sendBattery("level", "100");
		assertEquals("100% ", text(widget, R.id.TextViewPercent));
		assertEquals("img_100", picture(widget, R.id.ImageViewMain));
	}

	@Test
	public void tappingThePictureOpensDetail() {
		sendBattery("level", "57");
		// Only the component of the started intent is checked; Detail itself is not opened.
		assertEquals(Detail.class.getName(), tap(startWidget(), R.id.ImageViewMain).getComponent().getClassName());
	}
}
