/*
 * Background service that keeps the home-screen widget up to date. It registers for battery-change
 * broadcasts, and each broadcast runs the receiver on a private worker thread. The receiver may
 * first fetch an XML ad description with ExampleHandler, which fills a ParsedExampleDataSet, and
 * download the ad image. It then rebuilds the full widget view: a battery picture picked from ten
 * level buckets, the percent text, and click targets that open the ad link, the more link, AdClose
 * and Detail. Every field that carries ad state is read and written only on that worker thread.
 */
package com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Battery extends Service {
    
	/**
	 * Time in milliseconds of the last ad fetch. It starts at creation time, and with adRefresh at
	 * 0 the first broadcast after creation fetches at once.
	 */
	private long adLastConn = 0;
	/**
	 * Seconds between ad fetches, taken from the server's refresh value.
	 */
	private int adRefresh = 0;
	private String adUrl;
	private String adLink;
	private String linkMore;
	private String adImage;
	private Bitmap adBitmap;
	private Handler worker;
	private boolean receiverRegistered = false;
	/**
	 * Query string built once in onCreate and reused in both the settings and redirect URLs.
	 */
	private StringBuilder  paramUrl;
	
	@Override
	public void onCreate() {
		super.onCreate();
	  
		adLastConn = System.currentTimeMillis();
		
		// Lowercases the app name and keeps only a-z and 0-9 so it can serve as a host label.
		String appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
		
		paramUrl = createUserParams();
		
		adUrl = "http://" + appNameUrl + ".android.widgetads.example/android/ad/widget/settings.pl?" + paramUrl;
		// The link starts as the redirect variant of the settings URL, so tapping the ad before
		// any fetch succeeds still has a target.
		adLink = adUrl.replace("/settings.pl?", "/redirect.pl?");
		linkMore = adLink;
		
		HandlerThread workerThread = new HandlerThread("Battery");
		workerThread.start();
		// Battery broadcasts are delivered through this handler, so the network and bitmap work in
		// onReceive runs off the main thread.
		worker = new Handler(workerThread.getLooper());
	}
	
		@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Unregistering first keeps exactly one registration when the service is started more than
		// once.
		if (receiverRegistered) {
			unregisterReceiver(mBatteryInfoReceiver);
		}
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, worker);
		receiverRegistered = true;
	}
	
	@Override
	public void onDestroy() {
		if (receiverRegistered) {
			unregisterReceiver(mBatteryInfoReceiver);
		}
		// Stops the worker thread once the receiver can no longer post to it.
		worker.getLooper().quit();
		super.onDestroy();
	}
	
	public BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int currentLevel = 0;
				int pic = 50;
				
			    RemoteViews rViews = new RemoteViews(getPackageName(), R.layout.widget);
				
				// A fetch happens only once adRefresh seconds have passed. For example, with
				// refresh 30 and the last fetch at time T, broadcasts before T+30000 ms reuse the
				// stored bitmap and link.
				if ((adLastConn + adRefresh*1000) < System.currentTimeMillis()) {
					// The timestamp is set before the fetch, so a failed fetch also waits a full
					// interval before the next try.
					adLastConn = System.currentTimeMillis();

					try {
						URL adURL = new URL(adUrl);
						SAXParserFactory spf = SAXParserFactory.newInstance();
						spf.setNamespaceAware(true);
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						// Disable external entities where the parser supports it
						try {
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (SAXException e) {
						}
						// The handler gathers the text of the refresh, link and image elements.
						// The parser is namespace-aware, so the handler's localName comparisons
						// see plain element names.
						ExampleHandler myExampleHandler = new ExampleHandler();
						xr.setContentHandler(myExampleHandler);
						InputStream adStream = adURL.openStream();
						try {
							xr.parse(new InputSource(adStream));
						} finally {
							adStream.close();
						}
						ParsedExampleDataSet parsedExampleDataSet = myExampleHandler.getParsedData();
						
						// A missing refresh value makes Integer.valueOf throw, and the outer catch
						// then skips the rest of this ad update. Values of 1 or less leave the
						// interval unchanged.
						if (Integer.valueOf(parsedExampleDataSet.getExtractedString("refresh")) > 1) {
							adRefresh = Integer.valueOf(parsedExampleDataSet.getExtractedString("refresh"));
						}
						// An empty image, or the same image as last time, needs no download, so
						// only the link is refreshed.
						if ((parsedExampleDataSet.getExtractedString("image").equals("")) || (parsedExampleDataSet.getExtractedString("image").equals(adImage))) {
							adLink = parsedExampleDataSet.getExtractedString("link");
						}
						else {
							// adImage is recorded before the download, so a failed download is not
							// retried until the server sends a different image.
							adImage = parsedExampleDataSet.getExtractedString("image");
							
							try {
								URL aURL = new URL(adImage);
								URLConnection conn = aURL.openConnection();
								conn.setConnectTimeout(3000);
								conn.connect();
								
								InputStream is = conn.getInputStream();
								BufferedInputStream bis = new BufferedInputStream(is);
								
								Bitmap bm = BitmapFactory.decodeStream(bis);
								bis.close();
								is.close();

								// An image 1 pixel wide is ignored and the earlier bitmap stays. A
								// null decode result throws here and is caught by the outer
								// handler.
								if (bm.getWidth() > 1)  {
									adBitmap = bm;
								}
								
								adLink = parsedExampleDataSet.getExtractedString("link");
							  
							} catch (MalformedURLException e) {
							} catch (IOException e) {
							}							
						}
					} catch (Exception e) {
					}
				}
				// The stored bitmap is set again on every broadcast because updateAppWidget below
				// replaces the whole view.
				if (adBitmap != null) {
					rViews.setImageViewBitmap(R.id.ImageViewAd, adBitmap);
				}
			
				// Maps the level to the next multiple of ten at or above it. 37 becomes 40, 0
				// becomes 10, and any value above 100 keeps the starting 50. The result picks the
				// drawable named img_ plus that number.
				currentLevel = intent.getIntExtra("level", 0);
				if  (currentLevel <= 10) {
					pic = 10;
				} else if  (currentLevel <= 20) {
					pic = 20;
				} else if  (currentLevel <= 30) {
					pic = 30;
				} else if  (currentLevel <= 40) {
					pic = 40;
				} else if  (currentLevel <= 50) {
					pic = 50;
				} else if  (currentLevel <= 60) {
					pic = 60;
				} else if  (currentLevel <= 70) {
					pic = 70;
				} else if  (currentLevel <= 80) {
					pic = 80;
				} else if  (currentLevel <= 90) {
					pic = 90;
				} else if  (currentLevel <= 100)  {
					pic = 100;
				}
				
				Intent iAd = new Intent(Intent.ACTION_VIEW, Uri.parse(adLink));
				PendingIntent pIntentAd = PendingIntent.getActivity(context, 0, iAd, 0);
				rViews.setOnClickPendingIntent(R.id.ImageViewAd, pIntentAd);
				
				// Restores the ad strip that AdClose may have hidden.
				rViews.setViewVisibility(R.id.LinearLayoutAd, View.VISIBLE);
				
				Intent iMore = new Intent(Intent.ACTION_VIEW, Uri.parse(linkMore));
				PendingIntent pIntentMore = PendingIntent.getActivity(context, 0, iMore, 0);
				rViews.setOnClickPendingIntent(R.id.FrameLayoutMore, pIntentMore);
				
				Intent iClose = new Intent(context, AdClose.class);
				PendingIntent pIntentClose = PendingIntent.getActivity(context, 0, iClose, 0);
				rViews.setOnClickPendingIntent(R.id.ImageViewAdClose, pIntentClose);

				Intent i = new Intent(context, Detail.class);
				PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, 0);
				rViews.setImageViewResource(R.id.ImageViewMain, getResources().getIdentifier("img_" + pic, "drawable", getPackageName()));
				rViews.setTextViewText(R.id.TextViewPercent, currentLevel + "% ");
				
				rViews.setOnClickPendingIntent(R.id.ImageViewMain, pIntent);

				ComponentName cName = new ComponentName(context, Widget.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				// Pushes the complete view to every widget of this provider.
				manager.updateAppWidget(cName, rViews);
				
			}
		}

	};
	
	
	/**
	 * Builds the query string from the WebView user agent, app name, language, app version and the
	 * Build fields. Each value is URL-encoded, and the pairs are joined with ampersands.
	 */
	private StringBuilder createUserParams() {    
	StringBuilder paramUrlTemp = new StringBuilder();

	// A WebView is created only to read its default user agent string.
	WebView webview = new WebView(this);
	WebSettings settings = webview.getSettings();
	
	paramUrlTemp.append("user_agent=" + URLEncoder.encode(settings.getUserAgentString()));	
	paramUrlTemp.append("&app_name=" + URLEncoder.encode(getString(R.string.app_name).replace(" ", "")));
	paramUrlTemp.append("&app_la=" + URLEncoder.encode(Locale.getDefault().getLanguage()));	
	paramUrlTemp.append("&app_ver=" + URLEncoder.encode(getString(R.string.app_version)));
	
	paramUrlTemp.append("&vers_incr=" + URLEncoder.encode(Build.VERSION.INCREMENTAL));
	paramUrlTemp.append("&vers_rel=" + URLEncoder.encode(Build.VERSION.RELEASE));
	paramUrlTemp.append("&vers_sdk=" + URLEncoder.encode(Build.VERSION.SDK));
	
	paramUrlTemp.append("&build_board=" + URLEncoder.encode(Build.BOARD));		
	paramUrlTemp.append("&build_brand=" + URLEncoder.encode(Build.BRAND));	
	paramUrlTemp.append("&build_dev=" + URLEncoder.encode(Build.DEVICE));
	paramUrlTemp.append("&build_display=" + URLEncoder.encode(Build.DISPLAY));
	paramUrlTemp.append("&build_fingerprint=" + URLEncoder.encode(Build.FINGERPRINT));
	paramUrlTemp.append("&build_host=" + URLEncoder.encode(Build.HOST));
	paramUrlTemp.append("&build_id=" + URLEncoder.encode(Build.ID));
	paramUrlTemp.append("&build_model=" + URLEncoder.encode(Build.MODEL));
	paramUrlTemp.append("&build_product=" + URLEncoder.encode(Build.PRODUCT));
	paramUrlTemp.append("&build_tags=" + URLEncoder.encode(Build.TAGS));
	paramUrlTemp.append("&build_time=" + URLEncoder.encode(String.valueOf(Build.TIME)));
	paramUrlTemp.append("&build_type=" + URLEncoder.encode(Build.TYPE));
	paramUrlTemp.append("&build_user=" + URLEncoder.encode(Build.USER));

	return paramUrlTemp;	
	}
	
}
