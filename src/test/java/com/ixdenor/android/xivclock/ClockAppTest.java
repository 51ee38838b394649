/*
 * Every test gets a fresh RunningApp in the @Before method and stops it in the @After method, so a
 * real service thread ticks on the wall clock throughout. Because of that the helpers wait for
 * stable moments, such as the middle of a game hour or just after a tick, and several assertions
 * accept either of two values. Preferences are edited with commit(), which writes before
 * returning, so the next adapter call or tick sees them.
 */
package com.ixdenor.android.xivclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdenor.android.xivclock.service.ClockService;
import com.ixdenor.android.xivclock.service.ClockServiceThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/** What the app does, each part through the app as MainActivity joins it. */
@RunWith(RobolectricTestRunner.class)
public class ClockAppTest {

	private RunningApp app;
	/**
	 * The default preferences that the activity, the adapters and the service read.
	 */
	private SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		app = new RunningApp();
		prefs = PreferenceManager.getDefaultSharedPreferences(RunningApp.app());
	}

	@After
	public void stop() throws Exception {
		app.stop();
	}

	private String clock() {
		return ((TextView) app.screen.get().findViewById(R.id.clock)).getText().toString();
	}

	/** Waits until minute 2 to 58 of a game hour, so every node's state is that hour's. */
	private int settledHour() throws InterruptedException {
		String now = Common.getEorzeaTime(false);
		// substring(3) is the minute of "HH:MM". From minute 59 this waits about three game
		// minutes, roughly 9 real seconds.
		while (Integer.parseInt(now.substring(3)) < 2 || Integer.parseInt(now.substring(3)) > 58) {
			app.run(1000);
			now = Common.getEorzeaTime(false);
		}
		return Integer.parseInt(now.substring(0, 2));
	}

	/** The state a node has at the given hour: incoming for 3 hours, then active for its duration. */
	private static int expectedState(UnspoiledNode node, int hour) {
		// Adding 24 keeps the value in 0..23. Example: hour 14 and duration 2: at 12 this gives 1
		// (incoming), at 14 it gives 3 (active), at 16 it gives 5, which is not below 5
		// (inactive).
		int sinceIncoming = (hour - node.getHour() + 3 + 24) % 24;
		return sinceIncoming < 3 ? Common.STATE_INCOMING
				: sinceIncoming < 3 + node.getDuration() ? Common.STATE_ACTIVE : Common.STATE_INACTIVE;
	}

	/** Counts the miner list's redraws from now on. */
	private int[] minerRedraws() {
		// An array so the anonymous observer can change the count; captured locals must be
		// effectively final.
		final int[] redraws = {0};
		app.list(R.id.listViewMiner).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		return redraws;
	}

	private void tap(int listId, int position) throws InterruptedException {
		ListView list = app.list(listId);
		// performItemClick needs a row view, so the adapter builds a new one; the position also
		// serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Drains the main looper so the click's toast and list update land before the checks.
		app.run(0);
	}

	@Test
	public void startOpensTheFiveTabsAndRunsTheService() throws Exception {
		// startIntent is the very intent MainActivity sent, captured by RunningApp.
		assertEquals(Common.SERVICE_START_ACTION, app.startIntent.getAction());
		assertEquals(ClockService.class.getName(), app.startIntent.getComponent().getClassName());
		assertTrue(ClockService.isRunning);
		ViewPager pager = app.screen.get().findViewById(R.id.pager);
		String[] titles = {"MINER", "BOTANIST", "FISHER", "TT", "FOCUS"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
		}
		// 14 is the 4 + 4 + 3 + 3 nodes the four job tabs list.
		assertEquals(14, RunningApp.app().size());
		Notification running = shadowOf(app.service.get()).getLastForegroundNotification();
		assertTrue(RunningApp.title(running).endsWith(" - XIV Clock is running"));

		// Killed by the system, the service comes back sticky, with no intent, and runs the clock.
		app.service.destroy();
		// Waits for the old thread to end, so two service threads never tick together.
		app.thread().join(10000);
		ServiceController<ClockService> restarted = Robolectric.buildService(ClockService.class).create();
		// A null intent with start id 1 is how the system restarts a sticky service; the service
		// must cope with there being no action.
		restarted.get().onStartCommand(null, 0, 1);
		app.run(1000);
		assertTrue(ClockService.isRunning);
		assertNotNull(shadowOf(restarted.get()).getLastForegroundNotification());
		restarted.destroy();
		RunningApp.thread(restarted.get()).join(10000);
	}

	@Test
	public void clockShowsTheGameTimeOnEachUpdate() throws Exception {
		String before = Common.getEorzeaTime(false);
		Common.sendTimeUpdateAction(RunningApp.app(), 0);
		app.run(0);
		// The game minute may change between the read and the broadcast, so either value is
		// accepted.
		assertTrue(clock().equals(before) || clock().equals(Common.getEorzeaTime(false)));
		assertTrue(clock().matches("\\d\\d:\\d\\d"));

		prefs.edit().putBoolean("pref_useAMPM", true).commit();
		Common.sendTimeUpdateAction(RunningApp.app(), 0);
		app.run(0);
		// The failure message is the clock text itself.
		assertTrue(clock(), clock().matches("\\d\\d:\\d\\d [AP]M"));
	}

	@Test
	public void eachTabListsItsNodesBySpawnHour() throws Exception {
		String[][] names = {
				{"Ember Quartz", "Tidewash Salt", "Deepvein Cobalt", "Nightglass Ore"},
				{"Dewcap Mushroom", "Goldthread Flax", "Marshlight Lily", "Ashbark Log"},
				{"Silverfin Dace", "Old Mossback", "Lantern Eel"},
				{"Wandering Card Dealer", "Masked Challenger", "Midnight Player"}};
		int[] lists = {R.id.listViewMiner, R.id.listViewBotanist, R.id.listViewFisher, R.id.listViewTT};
		for (int tab = 0; tab < 4; tab++) {
			assertEquals(names[tab].length, app.list(lists[tab]).getCount());
			for (int i = 0; i < names[tab].length; i++) {
				assertEquals(names[tab][i], app.row(lists[tab], i)[0].getText().toString());
			}
		}
		// A fresh run has no monitor keys set, so FOCUS starts empty.
		assertEquals(0, app.list(R.id.listViewFocus).getCount());

		TextView[] random = app.row(R.id.listViewMiner, 1);
		assertEquals("[RANDOM] \u2605\u2605", random[1].getText().toString());
		assertEquals("Saltwind Cliffs - 08:00", random[2].getText().toString());
		assertEquals("[3] \u2605", app.row(R.id.listViewMiner, 0)[1].getText().toString());
		// Fisher and TT rows leave the extra label empty.
		assertEquals("", app.row(R.id.listViewFisher, 0)[1].getText().toString());
		assertEquals("", app.row(R.id.listViewTT, 0)[1].getText().toString());

		prefs.edit().putBoolean("pref_useAMPM", true).commit();
		// No tick is needed: row() asks the adapter for a new view, and the test expects that view
		// to reflect the new setting.
		assertEquals("Moonscar Ridge - 10:00 PM", app.row(R.id.listViewMiner, 3)[2].getText().toString());
	}

	@Test
	public void eachGameMinuteRecomputesStatesAndCountdowns() throws Exception {
		int[] redraws = minerRedraws();
		// The wake lock is held while a pass works, not while the thread sleeps between passes.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		int held = 0;
		// 100 samples about 40 ms apart; fewer than 25 held means the lock is held under a quarter
		// of the time.
		for (int i = 0; i < 100; i++) {
			app.run(40);
			held += lock.isHeld() ? 1 : 0;
		}
		assertTrue(held + " of 100 samples held", held < 25);
		assertTrue(redraws[0] > 0);
		assertTrue(RunningApp.title(shadowOf(RunningApp.notifications())
				.getNotification(ClockServiceThread.notificationId))
				.matches("ET \\d\\d:\\d\\d - XIV Clock is running"));

		int hour = settledHour();
		int minute = Integer.parseInt(Common.getEorzeaTime(false).substring(3));
		int[] colours = {R.color.active_green, R.color.incoming_orange, R.color.black};
		for (int i = 0; i < RunningApp.app().size(); i++) {
			UnspoiledNode node = RunningApp.app().getNodeAt(i);
			assertEquals(node.getItemName(), expectedState(node, hour), node.getState());
			// Hours until the next spawn; 0 means the spawn began this hour, so the next one is 24
			// hours away.
			int hours = (node.getHour() - hour + 24) % 24;
			int gameMinutes = (hours == 0 ? 24 : hours) * 60 - minute;
			// Example: spawn 14, now 12:30: 2 * 60 - 30 = 90 game minutes, 90 * 175 / 60 = 262
			// real seconds; the 6 s tolerance is about two game minutes of drift.
			assertEquals(node.getItemName(), gameMinutes * 175 / 60, node.getCountdownRaw(), 6);
		}
		ListView miner = app.list(R.id.listViewMiner);
		for (int i = 0; i < miner.getCount(); i++) {
			UnspoiledNode node = (UnspoiledNode) miner.getAdapter().getItem(i);
			TextView time = app.row(R.id.listViewMiner, i)[3];
			// Active rows count down their remaining time; every other row counts down to the next
			// spawn.
			String text = node.getState() == Common.STATE_ACTIVE
					? "Active for " + node.getTimeLeft() : "Next in " + node.getNextSpawn();
			assertEquals(text, time.getText().toString());
			// The array is indexed by state value, so its order follows the state constants.
			assertEquals(RunningApp.app().getResources().getColor(colours[node.getState()]),
					time.getCurrentTextColor());
		}
	}

	@Test
	public void tappingRowsTracksNodesInFocus() throws Exception {
		// Row 1 is Tidewash Salt, whose preference key the next lines show as monitor-2.
		tap(R.id.listViewMiner, 1);
		assertEquals("Tidewash Salt is now tracked inside the FOCUS tab !", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("monitor-2", false));
		assertEquals("\u2713Tidewash Salt", app.row(R.id.listViewMiner, 1)[0].getText().toString());
		tap(R.id.listViewBotanist, 2);

		ListView focus = app.list(R.id.listViewFocus);
		assertEquals(2, focus.getCount());
		String locations = app.row(R.id.listViewFocus, 0)[2].getText() + ";" + app.row(R.id.listViewFocus, 1)[2].getText();
		// FOCUS orders by state, then countdown, and both depend on the live hour, so either order
		// is accepted; the next line checks that order through compareTo.
		assertTrue(locations, locations.equals("Saltwind Cliffs (MIN);Whisperfen (BTN)")
				|| locations.equals("Whisperfen (BTN);Saltwind Cliffs (MIN)"));
		assertTrue(((UnspoiledNode) focus.getAdapter().getItem(0)).compareTo(focus.getAdapter().getItem(1)) <= 0);

		tap(R.id.listViewMiner, 1);
		assertEquals("Tidewash Salt won't be tracked anymore.", ShadowToast.getTextOfLatestToast());
		assertEquals("Tidewash Salt", app.row(R.id.listViewMiner, 1)[0].getText().toString());
		assertEquals(1, focus.getCount());
		assertEquals("Whisperfen (BTN)", app.row(R.id.listViewFocus, 0)[2].getText().toString());

		// Tapping inside FOCUS leaves the node tracked and the list unchanged.
		tap(R.id.listViewFocus, 0);
		assertTrue(prefs.getBoolean("monitor-7", false));
		assertEquals(1, focus.getCount());
	}

	@Test
	public void settingsOpenFromTheMenuAndDriveTheirDependents() throws Exception {
		// Goes through onOptionsItemSelected; the started intent is then used to build the
		// settings screen.
		shadowOf(app.screen.get()).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(app.screen.get()).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		String[] dependents = {"pref_notifSound", "pref_notifVibrate", "pref_notifSoundfile",
				"pref_enableEarlyNotif", "pref_earlyNotifValue"};
		CheckBoxPreference enabled = (CheckBoxPreference) settings.findPreference("notificationsEnabled");
		enabled.setChecked(false);
		for (String key : dependents) {
			assertFalse(key, settings.findPreference(key).isEnabled());
		}
		enabled.setChecked(true);
		for (String key : dependents) {
			assertTrue(key, settings.findPreference(key).isEnabled());
		}
		((CheckBoxPreference) settings.findPreference("pref_enableEarlyNotif")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("pref_enableEarlyNotif")).setChecked(false);
		// The early value follows its own checkbox, even while notifications are on.
		assertFalse(settings.findPreference("pref_earlyNotifValue").isEnabled());

		Uri tone = Uri.parse("android.resource://com.ixdenor.android.xivclock/raw/tone");
		DataSource toneSource = DataSource.toDataSource(settings, tone);
		// Gives the shadow player a 300 ms clip with no preparation delay for the tone's URI.
		ShadowMediaPlayer.addMediaInfo(toneSource, new ShadowMediaPlayer.MediaInfo(300, 0));
		((ListPreference) settings.findPreference("pref_notifSoundfile")).setValue("tone");
		// The private player is read by reflection to check what it plays.
		Field player = SettingsActivity.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		ShadowMediaPlayer shadow = shadowOf((MediaPlayer) player.get(settings));
		assertEquals(toneSource, shadow.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());

		// With the service's ticks stopped, only the setting redraws the lists.
		app.service.destroy();
		app.thread().join(10000);
		// Drains the ticks posted before the thread ended, so they are not counted as redraws.
		app.run(0);
		int[] redraws = minerRedraws();
		((CheckBoxPreference) settings.findPreference("pref_useAMPM")).setChecked(true);
		app.run(0);
		// Exactly one redraw, caused by the setting alone.
		assertEquals(1, redraws[0]);
	}

	@Test
	public void runningNotificationStopsEverything() throws Exception {
		// Right after a tick the thread sleeps, so it posts nothing while the stop runs.
		String shown = clock();
		// Polls until the label changes, which happens just after a tick; 300 steps of 20 ms are
		// about two game minutes.
		for (int i = 0; i < 300 && clock().equals(shown); i++) {
			app.run(20);
		}
		Notification running = shadowOf(RunningApp.notifications()).getNotification(ClockServiceThread.notificationId);
		// The running notification's tap sends the stop action to the service.
		running.contentIntent.send();
		Intent stop = shadowOf(RunningApp.app()).getNextStartedService();
		assertEquals(Common.SERVICE_STOP_ACTION, stop.getAction());
		// Robolectric only records started services, so the stop intent is delivered here by hand,
		// with start id 2.
		app.service.withIntent(stop).startCommand(0, 2);
		app.run(0);
		assertTrue(shadowOf(app.service.get()).isStoppedBySelf());
		// Stopping cancels every notification, and the shutdown broadcast finishes the activity.
		assertEquals(0, shadowOf(RunningApp.notifications()).size());
		assertTrue(app.screen.get().isFinishing());

		app.service.destroy();
		Thread thread = app.thread();
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertFalse(ClockService.isRunning);
	}
}
