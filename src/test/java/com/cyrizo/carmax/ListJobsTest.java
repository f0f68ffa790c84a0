/*
 * Robolectric tests of the saved-search list and the screens around it, driven as a user would
 * drive them: long-presses, dialog buttons, menu items and the back key. The static helpers are
 * shared with SiteJobsTest through a static import. saved writes search files into dir, where the
 * list reads them, and openList starts the list. row and text find a row by its title, contextItem
 * and press work menus and dialogs, and started takes the next activity launched. Most actions
 * post their effects to the main looper, so helpers call idle after acting, and waitFor handles
 * work done on other threads.
 */
package com.cyrizo.carmax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The saved-search list, its alarm, menus, deleting and the bot settings. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

	/**
	 * The application of the running test; preferences saved through AppPref(app()) are read back
	 * by the screens started afterwards.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Folder that holds one file per saved search, named as the search; the tests count its files,
	 * so each test relies on it being empty at the start.
	 */
	static File dir() {
		return new File(Environment.getExternalStorageDirectory() + "/Android/data/com.cyrizo.carmax/files/");
	}

	/** Writes a saved-search file by hand; each car is given as "id:new". */
	static void saved(String name, String searchUrl, String... cars) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		for (String car : cars) {
			// Only the parts before and after the first colon are used; a car without a colon
			// makes split(":")[1] throw ArrayIndexOutOfBoundsException.
			String id = car.split(":")[0];
			xml.append("<car><id>" + id + "</id><title>Car " + id + "</title><imagelink>" + searchUrl + "/img/" + id
					+ ".jpg</imagelink><price>$" + id + "</price><main_desc>Main " + id + "</main_desc><sec_desc>Sec " + id
					+ "</sec_desc><location>Place " + id + "</location><url>http://cars/car?id=" + id + "</url><date>today</date><new>"
					+ car.split(":")[1] + "</new><search_url>" + searchUrl + "</search_url></car>");
		}
		// Files.write creates no folders, so the folder is made first; an existing file of the
		// same name is overwritten.
		dir().mkdirs();
		Files.write(new File(dir(), name).toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Whole file as text, so tests can look for XML fragments with contains and count them with
	 * split.
	 */
	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir(), name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs the tasks queued on the main looper; clicks, dialogs and posted results take effect
	 * only then.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 400 times, 25 ms apart, so about 10 seconds. Each sleep lets background threads
	 * run, and each idle delivers what they posted to the main thread. The final assertTrue fails
	 * the test if the condition never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static CarmaxLoadSearch openList() {
		// setup takes the activity through create, start and resume, so its list is laid out
		// before the test looks at it.
		CarmaxLoadSearch list = Robolectric.buildActivity(CarmaxLoadSearch.class).setup().get();
		idle();
		return list;
	}

	/**
	 * Looks only among the rows currently attached to the ListView, comparing each row's title
	 * text exactly.
	 */
	static View row(CarmaxLoadSearch list, String title) {
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (title.equals(text(rows.getChildAt(i), R.id.title))) {
				return rows.getChildAt(i);
			}
		}
		// A missing title fails the test here, naming the title.
		throw new AssertionError("no row " + title);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks an item of the context menu that opens. */
	static void contextItem(CarmaxLoadSearch list, String title, String item) {
		// The long-press must be handled; the context menu is then expected as the newest dialog,
		// an AlertDialog whose list items are MenuItems.
		assertTrue(row(list, title).performLongClick());
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Every item whose title matches is clicked; if none matches, nothing happens here and the
		// test fails at a later assertion.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (item.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
				shadowOf(menu).performItemClick(i);
			}
		}
		idle();
	}

	static void press(int button) {
		// Acts on the newest AlertDialog; the button is one of the DialogInterface.BUTTON_
		// constants.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static Intent started() {
		// Takes the intent off the queue, so each launch is seen once; null when nothing was
		// started, which tests check with assertNull.
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * Depth-first search of a view tree for a TextView whose text equals the given text exactly.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void firstStartWelcomesThenOpensOptionsMenu() {
		// Started with the package's launcher intent, the list is expected to greet the user with
		// a dialog at once.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.cyrizo.carmax");
		CarmaxLoadSearch list = Robolectric.buildActivity(CarmaxLoadSearch.class, launch).setup().get();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(welcome.isShowing());
		// The options menu is expected as the newest window added to the window manager, so the
		// last view there must show its New Search item.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(list.getWindowManager())).getViews();
		assertTrue(shows(windows.get(windows.size() - 1), "New Search"));
	}

	@Test
	public void startListsSavedSearchesWithTheirCounts() throws Exception {
		// civic holds three cars, two of them new (ids 1 and 3), hence total 3 and new 2 below;
		// corolla holds one car that is not new.
		saved("civic", "http://cars", "1:true", "2:false", "3:true");
		saved("corolla", "http://cars", "4:false");
		// Not well-formed XML; it is still expected to get a row, with a total of 1, and to raise
		// no dialog.
		Files.write(new File(dir(), "broken").toPath(), "<car><id>1</car>".getBytes(StandardCharsets.UTF_8));
		CarmaxLoadSearch list = openList();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, list.getListView().getChildCount());
		assertEquals("1", text(row(list, "broken"), R.id.total_num));
		assertEquals("3", text(row(list, "civic"), R.id.total_num));
		assertEquals("2", text(row(list, "civic"), R.id.new_num));
		assertEquals("1", text(row(list, "corolla"), R.id.total_num));
		assertEquals("0", text(row(list, "corolla"), R.id.new_num));
	}

	@Test
	public void listSetsTheBotAlarmWhileEnabledAndCancelsItWhenOff() {
		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		// A 4-hour period gives an expected repeat of 4 × 3,600,000 + 10,000 = 14,410,000 ms, the
		// period plus 10 seconds.
		new AppPref(app()).saveSearchPeriod(4);
		openList();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(4 * 3600000 + 10000, alarm.interval);
		// The alarm's PendingIntent must target AlarmReceiver, which starts the search bot.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// The first openList set the alarm, so an empty alarm list after reopening with the bot
		// off shows the alarm was cancelled, not merely never set.
		new AppPref(app()).saveBotEnabled(false);
		openList();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootSetsTheBotAlarmOnlyWhileEnabled() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The receiver is looked up by its BOOT_COMPLETED intent filter and made by reflection, so
		// the test checks that the manifest registers one; the first found is used.
		List<ResolveInfo> found = app().getPackageManager().queryBroadcastReceivers(boot, 0);
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance();
		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));

		new AppPref(app()).saveBotEnabled(false);
		receiver.onReceive(app(), boot);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		new AppPref(app()).saveBotEnabled(true);
		receiver.onReceive(app(), boot);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// No period was saved, so the default of 2 hours applies: 2 × 3,600,000 + 10,000 =
		// 7,210,000 ms.
		assertEquals(2 * 3600000 + 10000, alarm.interval);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void optionsMenuOpensEachScreenOnEveryScreen() {
		// One intent serves all five screens; its CarsList extra names a search that has no file.
		Intent cars = new Intent().putExtra("CarsList", "none");
		for (Class<? extends Activity> screen : List.of(CarmaxLoadSearch.class, Carmax.class, CarmaxSaveSearch.class,
				DisplayCarsList.class, SearchBotSettings.class)) {
			// Parallel arrays: menu item items[i] must open screen opens[i].
			int[] items = {R.id.newsearch, R.id.loadsearch, R.id.searchbot};
			Class<?>[] opens = {Carmax.class, CarmaxLoadSearch.class, SearchBotSettings.class};
			for (int i = 0; i < items.length; i++) {
				// A fresh activity for each item, so every click starts from the screen's first
				// state and started() returns that click's launch.
				Activity activity = Robolectric.buildActivity(screen, cars).setup().get();
				assertTrue(shadowOf(activity).clickMenuItem(items[i]));
				assertEquals(screen + " " + i, opens[i].getName(), started().getComponent().getClassName());
			}
			Activity activity = Robolectric.buildActivity(screen, cars).setup().get();
			// Save search is not offered from these screens: a dialog with the savenotavailable
			// text shows, the screen stays and nothing is launched.
			shadowOf(activity).clickMenuItem(R.id.savesearch);
			AlertDialog nothing = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(nothing.isShowing());
			assertFalse(activity.isFinishing());
			assertEquals(app().getString(R.string.savenotavailable), shadowOf(nothing).getMessage().toString());
			assertNull(started());
		}
	}

	@Test
	public void savedSearchRowsKeepTheirOwnCounts() {
		// The adapter reads each row's counts from that row's map, under keys ending in the row
		// index. Row 1's map holds currentTotal1 = 2 and the other four keys at 0. Totals are x +
		// 1, so civic 1, corolla 2, focus 3.
		List<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
		for (int x = 0; x < 3; x++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (String key : new String[] {"currentTotal", "rowDisabled", "currentProgress", "currentNew", "currentRemoved"}) {
				map.put(key + x, key.equals("currentTotal") ? x + 1 : 0);
			}
			maps.add(map);
		}
		DisplaySavedSearchListAdapter rows = new DisplaySavedSearchListAdapter(app(), new String[] {"civic", "corolla", "focus"}, maps);
		// Row 0 gets 1 new car and 2 removed before its view is made.
		rows.chargeNew(0, 1);
		rows.chargeRemoved(0, 2);
		View civic = rows.getView(0, null, null);
		assertEquals("2", text(civic, R.id.removed_num));
		// civic's view is handed back as the recycled view for corolla; corolla must show its own
		// 0 removed, with its counts in the same colour as its total.
		View corolla = rows.getView(1, civic, null);
		assertEquals("0", text(corolla, R.id.removed_num));
		TextView total = corolla.findViewById(R.id.total_num);
		for (int id : new int[] {R.id.removed_num, R.id.new_num}) {
			assertEquals(total.getCurrentTextColor(), ((TextView) corolla.findViewById(id)).getCurrentTextColor());
		}

		// A disabled row can't be clicked but still shows its counts.
		rows.disable(0);
		assertFalse(rows.isEnabled(0));
		assertTrue(rows.isEnabled(1));
		assertEquals("1", text(rows.getView(0, null, null), R.id.total_num));

		// After row 0 is removed, focus moves to position 1 and must still show its own title and
		// total of 3.
		rows.removeRow(0);
		assertEquals(2, rows.getCount());
		View focus = rows.getView(1, null, null);
		assertEquals("focus", text(focus, R.id.title));
		assertEquals("3", text(focus, R.id.total_num));
	}

	@Test
	public void carsSortAndMatchByTheirIdAlone() {
		List<Car> cars = new ArrayList<Car>();
		// Ids 2, 3, 1, 2 with titles Car 0 to Car 3. Sorting is expected to put higher ids first,
		// giving 3 2 2 1. The two cars with id 2 but different titles count as equal, so the set
		// holds 3.
		for (String id : new String[] {"2", "3", "1", "2"}) {
			Car car = new Car();
			car.setCarId(id);
			car.setTitle("Car " + cars.size());
			cars.add(car);
		}
		Collections.sort(cars);
		assertEquals("3 2 2 1", cars.get(0).getCarID() + " " + cars.get(1).getCarID() + " " + cars.get(2).getCarID() + " " + cars.get(3).getCarID());
		assertEquals(3, new HashSet<Car>(cars).size());
	}

	@Test
	public void deleteAndDeleteAllAskFirst() throws Exception {
		// Three searches of one car each; the dialog buttons decide whether files go.
		saved("civic", "http://cars", "1:false");
		saved("corolla", "http://cars", "2:false");
		saved("focus", "http://cars", "3:false");
		CarmaxLoadSearch list = openList();
		contextItem(list, "corolla", "Delete");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this Search ?", shadowOf(ask).getMessage().toString());
		// Cancel leaves all three files.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, dir().list().length);
		contextItem(list, "corolla", "Delete");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(dir(), "corolla").exists());
		assertEquals(2, dir().list().length);
		// After a delete, the list is expected to start itself again so its rows match the files.
		assertEquals(CarmaxLoadSearch.class.getName(), started().getComponent().getClassName());

		list = openList();
		assertEquals(2, list.getListView().getChildCount());
		contextItem(list, "civic", "Delete All");
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete All Searches ?", shadowOf(ask).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, dir().list().length);
		assertEquals(CarmaxLoadSearch.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void botSettingsStoreAtOnceAndLockWhileTheBotIsOff() {
		// Defaults on first open: bot and LED on, vibrate off, and an interval of 2 out of six
		// choices.
		SearchBotSettings settings = Robolectric.buildActivity(SearchBotSettings.class).setup().get();
		idle();
		CheckBox bot = settings.findViewById(R.id.usesearchbot);
		CheckBox led = settings.findViewById(R.id.useled);
		CheckBox vibrate = settings.findViewById(R.id.usevibrate);
		Spinner interval = settings.findViewById(R.id.searchinterval);
		assertTrue(bot.isChecked() && led.isChecked() && !vibrate.isChecked());
		assertEquals("2", interval.getSelectedItem());
		assertEquals(6, interval.getCount());

		// Each change is stored at once, with no save button: vibrate and LED flip, and the fifth
		// interval choice stores 12. idle lets the spinner report the new selection.
		vibrate.performClick();
		led.performClick();
		interval.setSelection(4);
		idle();
		AppPref pref = new AppPref(app());
		assertTrue(pref.getVibrate());
		assertFalse(pref.getShowLED());
		assertEquals(12, pref.getSearchPeriod());

		// With the bot off, a fresh settings screen keeps the other three controls unclickable but
		// still shows the stored interval.
		bot.performClick();
		assertFalse(pref.getBotEnabled());
		settings = Robolectric.buildActivity(SearchBotSettings.class).setup().get();
		assertFalse(((View) settings.findViewById(R.id.useled)).isClickable());
		assertFalse(((View) settings.findViewById(R.id.usevibrate)).isClickable());
		assertFalse(((View) settings.findViewById(R.id.searchinterval)).isClickable());
		assertEquals("12", ((Spinner) settings.findViewById(R.id.searchinterval)).getSelectedItem());

		// The save button finishes the screen and opens the list.
		settings.findViewById(R.id.BotSettingSaveButton).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(CarmaxLoadSearch.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void intervalOutsideTheListShowsAndStoresFourHours() {
		// 5 is not one of the choices; the screen is expected to show 4 and to write 4 back to the
		// preferences.
		new AppPref(app()).saveSearchPeriod(5);
		SearchBotSettings settings = Robolectric.buildActivity(SearchBotSettings.class).setup().get();
		idle();
		assertEquals("4", ((Spinner) settings.findViewById(R.id.searchinterval)).getSelectedItem());
		assertEquals(4, new AppPref(app()).getSearchPeriod());
	}

	@Test
	public void brokenSavedSearchOpensEmptyAndIsLeftAsItWas() throws Exception {
		dir().mkdirs();
		// With malformed content the car list opens with no adapter, and the file must stay
		// exactly as written.
		Files.write(new File(dir(), "broken").toPath(), "<car><id>1</car>".getBytes(StandardCharsets.UTF_8));
		DisplayCarsList cars = Robolectric.buildActivity(DisplayCarsList.class, new Intent().putExtra("CarsList", "broken"))
				.setup().get();
		assertNull(cars.getListAdapter());
		assertEquals("<car><id>1</car>", read("broken"));
	}

	@Test
	public void botWithoutSavedSearchesLetsTheDeviceSleepQuietly() throws Exception {
		// An alarm with no saved searches: the receiver is expected to take a wake lock and start
		// the bot service.
		new AlarmReceiver().onReceive(app(), new Intent());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// startCommand(0, 1) passes no flags and start id 1. The bot may finish on another thread,
		// so waitFor polls until the lock is released, and no notification may have been posted.
		Robolectric.buildService(SearchBot.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> !lock.isHeld());
		assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void backReturnsToTheList() throws Exception {
		saved("civic", "http://cars", "1:false");
		Intent cars = new Intent().putExtra("CarsList", "civic");
		// civic's file exists so the car list has something to open; each screen's back key must
		// lead to the list.
		for (Class<? extends Activity> screen : List.of(CarmaxSaveSearch.class, DisplayCarsList.class, SearchBotSettings.class)) {
			Activity activity = Robolectric.buildActivity(screen, cars).setup().get();
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(screen.getName(), CarmaxLoadSearch.class.getName(), started().getComponent().getClassName());
		}
	}
}
