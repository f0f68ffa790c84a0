/*
 * Runs the app's browsing, saving, refreshing and search-bot paths against ListingsSite, an HTTP
 * server on a free loopback port, started before each test and stopped after it. The server
 * rereads its inventory file on every request. A test saves a search, rewrites the inventory with
 * stock, then refreshes and checks the row counts and the saved XML. Search pages are fetched on
 * the test thread and handed to the save screen as the Html extra. Helpers from ListJobsTest write
 * files, drive menus and wait for background work.
 */
package com.cyrizo.carmax;

import static com.cyrizo.carmax.ListJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import listings.ListingsSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Browsing, saving and refreshing searches against the listings-site stand-in, and the search bot. */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {

	HttpServer site;
	File inventory;
	String base;

	@Before
	public void startSite() throws Exception {
		// A fresh inventory for each test: ids 1 and 2 are Civics and 3 is a Corolla, so a search
		// for civic lists two cars.
		inventory = File.createTempFile("inventory", ".txt");
		stock("1|2011 Honda Civic LX|$12,998|48K miles|Automatic, blue|Richmond, VA|One owner",
				"2|2012 Honda Civic EX|$14,599|36K miles|Sunroof, silver|Raleigh, NC|Alloy wheels",
				"3|2010 Toyota Corolla LE|$10,998|61K miles|Automatic, white|Norfolk, VA|Power windows");
		// Port 0 lets the system choose; base uses the port actually bound.
		site = ListingsSite.start(0, inventory.getPath());
		base = "http://127.0.0.1:" + site.getAddress().getPort();
	}

	@After
	public void stopSite() {
		// stop(0) closes at once, without waiting for exchanges in progress.
		site.stop(0);
		inventory.delete();
	}

	/**
	 * Replaces the whole inventory, one car per line in the
	 * id|title|price|mileage|main|location|secondary layout.
	 */
	void stock(String... cars) throws Exception {
		Files.write(inventory.toPath(), Arrays.asList(cars));
	}

	/**
	 * A real request from the test thread; returns the body as UTF-8 text.
	 */
	String fetch(String path) throws Exception {
		try (InputStream in = new URL(base + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Names the search on the save screen that the browser opened, presses OK and waits for it to close. */
	static void saveAs(Intent save, String name) throws Exception {
		// The save screen gets the intent the browser started, with the search URL and page HTML
		// as extras; waitFor allows for the writing to happen off the main thread.
		CarmaxSaveSearch screen = Robolectric.buildActivity(CarmaxSaveSearch.class, save).setup().get();
		((EditText) screen.findViewById(R.id.entry)).setText(name);
		screen.findViewById(R.id.ok).performClick();
		waitFor(screen::isFinishing);
	}

	void save(String name, String query) throws Exception {
		// The URL is written as every car's search_url; the Html is the results page exactly as
		// the server sends it.
		String url = base + "/search?q=" + query;
		saveAs(new Intent().putExtra("SaveSearch", url).putExtra("Html", fetch("/search?q=" + query)), name);
	}

	/** A row whose refresh has begun is done once it is no longer greyed out: its file is written. */
	static boolean done(CarmaxLoadSearch list, String title) {
		return row(list, title).findViewById(R.id.updatingtext).getVisibility() == View.INVISIBLE;
	}

	@Test
	public void browserFollowsLinksHandsOnPagesAndStepsBack() throws Exception {
		Carmax browser = Robolectric.buildActivity(Carmax.class, new Intent().putExtra("CarChoice", base + "/")).setup().get();
		// The shadow records loaded URLs and history but runs no page or script, so the test plays
		// the WebView's callbacks itself.
		ShadowWebView web = shadowOf(browser.mWebView);
		assertEquals(base + "/", web.getLastLoadedUrl());
		// History is recorded by hand so that Back has a page to return to.
		web.pushEntryToHistory(base + "/");

		WebViewClient client = web.getWebViewClient();
		client.onPageStarted(browser.mWebView, base + "/", null);
		client.onPageFinished(browser.mWebView, base + "/");
		// true means the app loads the link itself, in the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(browser.mWebView, base + "/search?q=civic"));
		assertEquals(base + "/search?q=civic", web.getLastLoadedUrl());
		web.pushEntryToHistory(base + "/search?q=civic");
		client.onPageStarted(browser.mWebView, base + "/search?q=civic", null);
		client.onPageFinished(browser.mWebView, base + "/search?q=civic");
		// When a page finishes, the app asks for its HTML through a javascript: URL calling
		// HTMLOUT.showHTML. No script runs here, so the test calls showHTML itself with the page
		// as fetched.
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.showHTML("));
		String page = fetch("/search?q=civic");
		((Carmax.MyJavaScriptInterface) web.getJavascriptInterface("HTMLOUT")).showHTML(page);
		// showHTML keeps the page and the current search URL, which the save menu hands on.
		assertEquals(page, browser.savedHtml);
		assertEquals(base + "/search?q=civic", browser.szCurrentSearch);

		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// With history, Back goes back one page in the WebView instead of leaving the screen.
		assertEquals(1, web.getGoBackInvocations());
		// pages reach showHTML alone
		assertTrue(browser.getApplicationInfo().targetSdkVersion >= 17 && browser.getApplicationInfo().minSdkVersion >= 17);
		// From API 17 a page can call only methods carrying @JavascriptInterface, so both the SDK
		// levels and the annotation are checked.
		assertNotNull(Carmax.MyJavaScriptInterface.class.getMethod("showHTML", String.class).getAnnotation(JavascriptInterface.class));
	}

	@Test
	public void saveSearchWritesEveryListedCar() throws Exception {
		Carmax browser = Robolectric.buildActivity(Carmax.class, new Intent().putExtra("CarChoice", base + "/")).setup().get();
		ShadowWebView web = shadowOf(browser.mWebView);
		shadowOf(browser).clickMenuItem(R.id.savesearch);
		// Before any results page has arrived, saving is refused with this dialog and nothing is
		// launched.
		assertEquals("Please complete a search before saving", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(started());

		web.getWebViewClient().shouldOverrideUrlLoading(browser.mWebView, base + "/search?q=civic");
		// substring(6, length − 7) drops the 6-character <html> and the 7-character </html> around
		// the page, and head tags take their place; the save must still find every listing.
		String page = fetch("/search?q=civic");
		((Carmax.MyJavaScriptInterface) web.getJavascriptInterface("HTMLOUT"))
				.showHTML("<head>" + page.substring(6, page.length() - 7) + "</head>");
		shadowOf(browser).clickMenuItem(R.id.savesearch);
		Intent save = started();
		assertEquals(CarmaxSaveSearch.class.getName(), save.getComponent().getClassName());
		saveAs(save, "civic");

		String xml = read("civic");
		// Counting by split: two <car> tags give three pieces, minus one is 2. Only ids 1 and 2
		// match civic.
		assertEquals(2, xml.split("<car>").length - 1);
		// The /mt/ wrappers on the results page are expected to be cut back to direct links.
		// /mt/HOST/car?id=1&amp;from=search becomes base/car?id=1, and
		// /mt/?src=…/img/1.jpg&amp;w=80 becomes base/img/1.jpg. main_desc, location and sec_desc
		// come from inventory fields 5, 6 and 7.
		for (String field : new String[] {"<id>1</id>", "<title>2011 Honda Civic LX</title>", "<price>$12,998</price>",
				"<main_desc>Automatic, blue</main_desc>", "<sec_desc>One owner</sec_desc>", "<location>Richmond, VA</location>",
				"<url>" + base + "/car?id=1</url>", "<imagelink>" + base + "/img/1.jpg</imagelink>", "<new>false</new>",
				"<search_url>" + base + "/search?q=civic</search_url>", "<id>2</id>", "<title>2012 Honda Civic EX</title>",
				"<location>Raleigh, NC</location>", "<url>" + base + "/car?id=2</url>"}) {
			assertTrue(field, xml.contains(field));
		}
		assertFalse(xml.contains("Corolla"));
		// Only that the date is not empty is checked, as its value depends on the clock.
		assertTrue(xml.matches(".*<date>[^<]+</date>.*"));

		// The same save with plainer links: the first car's link without its suffix, the second
		// written as car/2 and the pictures as .png. All of them must be kept as given.
		saveAs(new Intent(save).putExtra("Html", page.replace("car?id=1&amp;from=search", "car?id=1").replace("car?id=2&amp;from=search",
				"car/2").replace(".jpg&amp;w=80", ".png")), "plain");
		xml = read("plain");
		for (String field : new String[] {"<url>" + base + "/car?id=1</url>", "<url>" + base + "/car/2</url>",
				"<imagelink>" + base + "/img/2.png</imagelink>"}) {
			assertTrue(field, xml.contains(field));
		}
	}

	@Test
	public void openingASavedSearchShowsItsCarsAndClearsNew() throws Exception {
		// Files with base as their search URL, so the image links point at the running server.
		saved("civic", base, "1:true", "2:false");
		saved("corolla", base, "3:true");
		CarmaxLoadSearch list = openList();
		// Clicking the civic row launches the car list, and that launch intent builds it.
		shadowOf(list.getListView()).performItemClick(list.getListView().indexOfChild(row(list, "civic")));
		DisplayCarsList cars = Robolectric.buildActivity(DisplayCarsList.class, started()).setup().get();
		idle();
		ListView rows = cars.getListView();
		assertEquals(2, rows.getChildCount());
		View first = rows.getChildAt(0);
		// Rows show the price, then the title and main description on two lines, then the
		// secondary description and location.
		assertEquals("$1", text(first, R.id.price));
		assertEquals("Car 1\nMain 1", text(first, R.id.desc));
		assertEquals("Sec 1\nPlace 1", text(first, R.id.secdesc));
		assertEquals(View.VISIBLE, first.findViewById(R.id.new_icon).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.new_icon).getVisibility());
		// Pictures come over HTTP on the adapter's own thread; waitFor polls until the first row's
		// bitmap is set.
		waitFor(() -> ((BitmapDrawable) ((ImageView) first.findViewById(R.id.image)).getDrawable()).getBitmap() != null);
		// Opening civic clears its new flags in the file, leaving both cars false, while corolla's
		// file is untouched.
		assertFalse(read("civic").contains("<new>true</new>"));
		assertTrue(read("corolla").contains("<new>true</new>"));
		assertEquals(2, read("civic").split("<new>false</new>").length - 1);
	}

	@Test
	public void tappingACarOpensItsPage() throws Exception {
		saved("civic", base, "1:false", "2:false");
		DisplayCarsList cars = Robolectric.buildActivity(DisplayCarsList.class, new Intent().putExtra("CarsList", "civic"))
				.setup().get();
		idle();
		ListView rows = cars.getListView();
		// The second row opens the browser on car 2's link, and the car list finishes.
		shadowOf(rows).performItemClick(1);
		Intent car = started();
		assertEquals(Carmax.class.getName(), car.getComponent().getClassName());
		assertEquals("http://cars/car?id=2", car.getStringExtra("CarChoice"));
		assertTrue(cars.isFinishing());
	}

	@Test
	public void updateMarksNewCarsAndDropsGoneOnes() throws Exception {
		save("civic", "civic");
		// A search file with no cars.
		saved("empty", base);
		// Car 1 is gone, 4 and 5 arrive and 2 stays.
		stock("2|2012 Honda Civic EX|$14,599|36K miles|Sunroof, silver|Raleigh, NC|Alloy wheels",
				"4|2014 Honda Civic Si|$17,998|22K miles|Manual, red|Richmond, VA|Sport seats",
				"5|2015 Honda Civic LX|$15,998|18K miles|Automatic, black|Norfolk, VA|Backup camera");
		CarmaxLoadSearch list = openList();
		contextItem(list, "empty", "Update");
		// Updating the empty search is expected to fail with a toast and to clear its greyed
		// state.
		waitFor(() -> "Update failed: empty".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, row(list, "empty").findViewById(R.id.updatingtext).getVisibility());
		contextItem(list, "civic", "Update");
		// civic now lists 2, 4 and 5: total 3, new 2 (4 and 5), removed 1 (car 1).
		waitFor(() -> "3".equals(text(row(list, "civic"), R.id.total_num)) && done(list, "civic"));
		View row = row(list, "civic");
		assertEquals("2", text(row, R.id.new_num));
		assertEquals("1", text(row, R.id.removed_num));

		// The file is rewritten with the current cars only: two flagged new, and car 2, already
		// known, kept as not new.
		String xml = read("civic");
		assertFalse(xml.contains("<id>1</id>"));
		assertTrue(xml.contains("<id>4</id><title>2014 Honda Civic Si</title>"));
		assertEquals(2, xml.split("<new>true</new>").length - 1);
		assertTrue(xml.matches(".*<id>2</id>.*<new>false</new>.*"));
	}

	@Test
	public void updateAllRefreshesEverySavedSearch() throws Exception {
		save("civic", "civic");
		save("corolla", "corolla");
		// civic keeps only car 2 and loses 1; corolla loses 3 and gains 6.
		stock("2|2012 Honda Civic EX|$14,599|36K miles|Sunroof, silver|Raleigh, NC|Alloy wheels",
				"6|2016 Toyota Corolla S|$16,500|12K miles|Automatic, grey|Raleigh, NC|Spoiler");
		CarmaxLoadSearch list = openList();
		// Update All, picked from one row, is expected to refresh both searches.
		contextItem(list, "civic", "Update All");
		waitFor(() -> "1".equals(text(row(list, "civic"), R.id.removed_num)) && done(list, "civic")
				&& "1".equals(text(row(list, "corolla"), R.id.removed_num)) && done(list, "corolla"));
		assertEquals("1", text(row(list, "civic"), R.id.total_num));
		assertEquals("1", text(row(list, "corolla"), R.id.new_num));
		assertFalse(read("civic").contains("<id>1</id>"));
		assertTrue(read("corolla").contains("<id>6</id>"));
		assertFalse(read("corolla").contains("<id>3</id>"));
	}

	@Test
	public void botNotifiesOfNewCarsAndTheNotificationRefreshes() throws Exception {
		save("civic", "civic");
		// civic keeps 1, loses 2 and gains 4.
		stock("1|2011 Honda Civic LX|$12,998|48K miles|Automatic, blue|Richmond, VA|One owner",
				"4|2014 Honda Civic Si|$17,998|22K miles|Manual, red|Richmond, VA|Sport seats");
		// Vibrate is on and the LED stays at its default of on, hence both checks on the
		// notification.
		new AppPref(app()).saveVibrate(true);
		openList();
		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		// Firing the alarm set by the list delivers it to AlarmReceiver; idle runs the delivery.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		idle();

		Intent work = shadowOf(app()).getNextStartedService();
		assertEquals(SearchBot.class.getName(), work.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The loop waits up to about 10 seconds, in 1 ms steps, for the bot to release the lock.
		Robolectric.buildService(SearchBot.class, work).create().startCommand(0, 1);
		NotificationManager notifier = app().getSystemService(NotificationManager.class);
		for (int i = 0; i < 10000 && lock.isHeld(); i++) {
			Thread.sleep(1);
		}
		// the search is done before the device may sleep
		assertEquals(1, shadowOf(notifier).size());
		Notification note = shadowOf(notifier).getAllNotifications().get(0);
		assertTrue((note.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		assertNotNull(note.vibrate);

		// Tapping the notification opens the list with the Notifier extra, which is expected to
		// refresh civic: car 4 new and car 2 removed.
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertTrue(tap.getBooleanExtra("Notifier", false));
		CarmaxLoadSearch list = Robolectric.buildActivity(CarmaxLoadSearch.class, tap).setup().get();
		waitFor(() -> "1".equals(text(row(list, "civic"), R.id.new_num)) && "1".equals(text(row(list, "civic"), R.id.removed_num))
				&& done(list, "civic"));
		assertTrue(read("civic").contains("<id>4</id>"));
	}
}
