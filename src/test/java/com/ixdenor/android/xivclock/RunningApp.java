package com.ixdenor.android.xivclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdenor.android.xivclock.service.ClockService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/**
 * Runs the app in Robolectric, its host here, as a phone would: the app from the manifest, then
 * MainActivity, and ClockService started from the very intent MainActivity sent, before the pages
 * are laid out. Robolectric records started services without running them, so that is done here.
 */
public class RunningApp {

	public final ActivityController<MainActivity> screen;
	public final ServiceController<ClockService> service;
	public final Intent startIntent;

	public RunningApp() throws Exception {
		// A new process: the support library's broadcast manager starts with no receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);

		screen = Robolectric.buildActivity(MainActivity.class).create();
		startIntent = shadowOf(app()).getNextStartedService();
		service = Robolectric.buildService(ClockService.class, startIntent).create().startCommand(0, 1);
		screen.start().postCreate(null).resume().visible();
		for (int i = 0; i < 100 && list(R.id.listViewMiner).getCount() == 0; i++) {
			run(100);
		}
	}

	public static XivClockApplication app() {
		return (XivClockApplication) RuntimeEnvironment.getApplication();
	}

	public static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static String title(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** Lets the main looper deliver what the service thread posts, for about ms of real time. */
	public void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public ListView list(int id) {
		return screen.get().findViewById(id);
	}

	/** The four labels of a row, as the tab's adapter fills them. */
	public TextView[] row(int listId, int position) {
		ListView list = list(listId);
		View row = list.getAdapter().getView(position, null, list);
		int[] ids = {R.id.itemNameLabel, R.id.itemExtraLabel, R.id.itemLocationLabel, R.id.itemTimeLabel};
		TextView[] labels = new TextView[4];
		for (int i = 0; i < 4; i++) {
			labels[i] = row.findViewById(ids[i]);
		}
		return labels;
	}

	public Thread thread() throws Exception {
		return thread(service.get());
	}

	public static Thread thread(ClockService service) throws Exception {
		Field thread = ClockService.class.getDeclaredField("thread");
		thread.setAccessible(true);
		return (Thread) thread.get(service);
	}

	/** Closes the screen, destroys the service as the system would and waits for its thread. */
	public void stop() throws Exception {
		screen.pause().stop().destroy();
		service.destroy();
		thread().join(10000);
	}
}
