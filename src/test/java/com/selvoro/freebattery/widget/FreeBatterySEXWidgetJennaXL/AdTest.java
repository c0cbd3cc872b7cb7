/*
 * Tests the widget's ad strip against an HTTP server on a free loopback port, which answers ad
 * settings and an ad image. The JVM proxy properties point at that server, so http requests made
 * through the JDK's URL connections reach it whatever host they name. Each test sends a battery
 * broadcast, starts the widget and inspects its views. The settings handler counts requests and
 * can be held on a latch, so one test can check that a slow answer leaves the main thread free.
 */
package com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL;

import static com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad strip, against ad settings served here on a free port, reached through the proxy properties. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
	private HttpServer server;
	/**
	 * Body of the refresh element in every settings reply; tests set it before starting the
	 * widget, as in "2" or the non-number "soon".
	 */
	private String refresh = "60";
	/**
	 * Counts settings requests, so tests can check how often settings were fetched, such as 1
	 * after a start followed by a later broadcast.
	 */
	private final AtomicInteger settingsAsked = new AtomicInteger();
	/**
	 * When set, each settings request waits up to two seconds on this latch before answering;
	 * volatile because the server thread reads what the test thread writes.
	 */
	private volatile CountDownLatch hold;
	/**
	 * Becomes true if any held request timed out before the test released the latch; the |= keeps
	 * an earlier true.
	 */
	private volatile boolean heldInVain;

	@Before
	public void serveAds() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below for the proxy
		// property.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/android/ad/widget/settings.pl", exchange -> {
			settingsAsked.incrementAndGet();
			try {
				heldInVain |= hold != null && !hold.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Rewrapped because a handler may only throw IOException.
				throw new IOException(e);
			}
			reply(exchange, ("<settings><refresh>" + refresh + "</refresh><link>http://ads.test/go?id=7</link>"
					+ "<image>http://ads.test/ad.png</image></settings>").getBytes(StandardCharsets.UTF_8));
		});
		// Serves the bytes of the app's own img_100 drawable as the ad image.
		server.createContext("/ad.png", exchange -> reply(exchange, Files.readAllBytes(Paths.get("src/main/res/drawable/img_100.png"))));
		server.start();
		// With the proxy set here, the ads.test URLs in the settings reply resolve to this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopAds() {
		// Clears the proxy so that later test classes in the same JVM connect directly; stop(0)
		// closes without waiting on open exchanges.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		// The length is given up front, so the body goes out with a fixed Content-Length.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	public void adSettingsGiveTheImageTheLinksAndTheRefresh() {
		sendBattery("level", "57");
		View widget = startWidget();
		ImageView ad = widget.findViewById(R.id.ImageViewAd);
		assertEquals(72, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
		// Tapping the ad opens the link element, not the image URL.
		assertEquals("http://ads.test/go?id=7", tap(widget, R.id.ImageViewAd).getDataString());
		Uri more = tap(widget, R.id.FrameLayoutMore).getData();
		assertEquals("/android/ad/widget/redirect.pl", more.getPath());
		assertEquals("BatteryWidget", more.getQueryParameter("app_name"));

		// With refresh at 60, a level change must update the text without a second settings
		// request, and a view rebuilt from the last update still holds the downloaded bitmap.
		sendBattery("level", "80");
		assertEquals("80% ", text(widget, R.id.TextViewPercent));
		assertEquals(1, settingsAsked.get());
		assertTrue(((ImageView) rebuildWidget().findViewById(R.id.ImageViewAd)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aSlowAdServerLeavesTheMainThreadFree() throws InterruptedException {
		refresh = "2";
		sendBattery("level", "57");
		View widget = startWidget();
		// Waits past the two-second refresh, so the next broadcast comes after it.
		Thread.sleep(2100);
		hold = new CountDownLatch(1);
		// Sent directly rather than through sendBattery, so only the main looper runs while the
		// server still holds the request.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
		shadowMainLooper().idle();
		// Released only after the main looper has run: had that work waited on the request, idle
		// would not have returned until the latch timed out, setting heldInVain.
		hold.countDown();
		idle();
		assertFalse(heldInVain);
		// Two requests: one at start and one after the refresh time passed.
		assertEquals(2, settingsAsked.get());
		assertEquals("80% ", text(widget, R.id.TextViewPercent));
	}

	@Test
	public void refreshThatIsNoNumberStillShowsTheLevel() {
		// A refresh that does not parse as a number must not stop the level from showing.
		refresh = "soon";
		sendBattery("level", "57");
		View widget = startWidget();
		assertEquals(1, settingsAsked.get());
		assertEquals("57% ", text(widget, R.id.TextViewPercent));
	}

	@Test
	public void closingTheAdHidesTheStrip() {
		sendBattery("level", "57");
		View widget = startWidget();
		// Tapping close starts AdClose, which must finish at once; the strip must then be gone
		// both in the live view and in a view rebuilt from the last update.
		assertTrue(open(AdClose.class, tap(widget, R.id.ImageViewAdClose)).isFinishing());
		assertEquals(View.GONE, widget.findViewById(R.id.LinearLayoutAd).getVisibility());
		View rebuilt = rebuildWidget();
		assertEquals(View.GONE, rebuilt.findViewById(R.id.LinearLayoutAd).getVisibility());
		assertEquals("57% ", text(rebuilt, R.id.TextViewPercent));
	}
}
