/*
 * Finds two nodes by id in the app's shared list and moves the miner's spawn to the next game hour
 * and the fisher's to the hour after. It tracks both with a one-hour early alert, then polls the
 * notification manager, where each alert is posted under its node's id. It checks both alerts'
 * texts, sound, vibration and tap target, and finally moves the miner out of its window to see its
 * alert withdrawn.
 */
package com.ixdenor.android.xivclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Alerts for tracked nodes. The game hour comes from the real clock, and alerts come at minute 0
 * of an hour only, so this waits for the next game hour: 175 real seconds at most.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	/**
	 * Linear search; returns null for an unknown id, and the test's later calls on it would then
	 * throw.
	 */
	private static UnspoiledNode node(int id) {
		for (int i = 0; i < RunningApp.app().size(); i++) {
			if (RunningApp.app().getNodeAt(i).getId() == id) {
				return RunningApp.app().getNodeAt(i);
			}
		}
		return null;
	}

	/**
	 * Wraps past midnight: a next hour of 24 gives "00:00" and 25 gives "01:00".
	 */
	private static String hour(int hour) {
		return String.format("%02d:00", hour % 24);
	}

	@Test
	public void trackedNodesAlertAtTheirHourAndEarly() throws Exception {
		RunningApp app = new RunningApp();
		try {
			waitForAlerts(app);
		} finally {
			app.stop();
		}
	}

	private void waitForAlerts(RunningApp app) throws Exception {
		String now = Common.getEorzeaTime(false);
		// At minute 59 the hour could roll over during setup; 3 s is more than one game minute,
		// which lasts 175 / 60, about 2.9 real seconds.
		if (now.endsWith(":59")) {
			app.run(3000);
			now = Common.getEorzeaTime(false);
		}
		// For example "14:00" gives 15; the first two characters are the hour.
		int next = Integer.parseInt(now.substring(0, 2)) + 1;
		UnspoiledNode miner = node(1);
		UnspoiledNode fisher = node(9);
		miner.setSpawnTime(hour(next));
		// One hour later than the miner, so the test expects its early alert within the same wait.
		fisher.setSpawnTime(hour(next + 1));
		PreferenceManager.getDefaultSharedPreferences(RunningApp.app()).edit()
				.putBoolean("monitor-1", true).putBoolean("monitor-9", true)
				.putBoolean("pref_enableEarlyNotif", true).putString("pref_earlyNotifValue", "1")
				.putString("pref_notifSoundfile", "tone").commit();

		ShadowNotificationManager notifications = shadowOf(RunningApp.notifications());
		// 190 one-second steps cover the 175 s worst case; the loop ends as soon as both ids have
		// a notification.
		for (int i = 0; i < 190 && (notifications.getNotification(1) == null
				|| notifications.getNotification(9) == null); i++) {
			app.run(1000);
		}
		Notification spawn = notifications.getNotification(1);
		assertNotNull(spawn);
		assertEquals("ET " + hour(next) + " - Ember Quartz", RunningApp.title(spawn));
		assertEquals("Bronzeback Quarry [SLOT 3] \u2605",
				String.valueOf(spawn.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The sound URI is built from the resource name stored in pref_notifSoundfile.
		assertEquals("android.resource://com.ixdenor.android.xivclock/raw/tone", String.valueOf(spawn.sound));
		assertTrue((spawn.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(spawn.contentIntent).getSavedIntent().getComponent().getClassName());

		Notification early = notifications.getNotification(9);
		assertNotNull(early);
		assertEquals("INCOMING - Silverfin Dace", RunningApp.title(early));
		assertEquals("Glimmerbrook", String.valueOf(early.extras.getCharSequence(Notification.EXTRA_TEXT)));

		// Out of its window the node is expired, and its alert is withdrawn on the next tick.
		miner.setSpawnTime(hour(next + 12));
		// Six seconds span at least two game minutes, so a tick is sure to run.
		app.run(6000);
		assertNull(notifications.getNotification(1));
	}
}
