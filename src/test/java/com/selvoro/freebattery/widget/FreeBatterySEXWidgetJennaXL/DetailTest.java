/*
 * Checks the Detail screen after a single sticky battery broadcast: its six texts in the order of
 * WidgetHost.EXTRAS and a thumbnail picked by level, all read through the WidgetHost helpers.
 */
package com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL;

import static com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL.WidgetHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	@Test
	public void showsTheBatteryFromOneBroadcast() {
		// Voltage 4123 shows as 4.123V, temperature 285 as 28.5°C and 28.5×9/5+32 = 83.3°F, and
		// level 57 gets img_60.
		sendBattery("level", "57", "status", "5", "plugged", "2", "health", "3", "voltage", "4123", "temperature", "285");
		Activity detail = open(Detail.class, new Intent(app(), Detail.class));
		assertArrayEquals(new String[] {"57%", "Full", "USB", "Overheat", "4.123V", "28.5\u00B0C/83.3\u00B0F"}, detailTexts(detail));
		assertEquals("img_60", picture(detail.getWindow().getDecorView(), R.id.ImageViewThumbnail));
	}

	@Test
	public void broadcastWithNoExtrasShowsTheDefaults() {
		sendBattery();
		Activity detail = open(Detail.class, new Intent(app(), Detail.class));
		// With no extras, the expected values are 0%, img_10 and 0.1°C, where 0.1×9/5+32 = 32.18
		// rounds to 32.2°F.
		assertArrayEquals(new String[] {"0%", "Unknown", "Unplugged", "Unknown", "0.0V", "0.1\u00B0C/32.2\u00B0F"}, detailTexts(detail));
		assertEquals("img_10", picture(detail.getWindow().getDecorView(), R.id.ImageViewThumbnail));
	}

	@Test
	public void tappingThePictureClosesTheScreen() {
		sendBattery("level", "57");
		Activity detail = open(Detail.class, new Intent(app(), Detail.class));
		detail.findViewById(R.id.ImageViewThumbnail).performClick();
		// Tapping the thumbnail must finish the activity.
		assertTrue(detail.isFinishing());
	}
}
