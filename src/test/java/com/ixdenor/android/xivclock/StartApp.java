/*
 * Starts the app the same way the tests do and lets it run 4 seconds so several ticks have filled
 * the lists. It then prints the clock, each tab's rows with their four labels joined by " | ", and
 * the running notification's title, and stops the app.
 */
package com.ixdenor.android.xivclock;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdenor.android.xivclock.service.ClockServiceThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app for a few seconds and prints what its screen shows.
 * Its name keeps it out of `mvn test`; `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * In the pager's page order, so each list prints under its own tab title.
	 */
	private static final int[] LISTS = {R.id.listViewMiner, R.id.listViewBotanist,
			R.id.listViewFisher, R.id.listViewTT, R.id.listViewFocus};

	@Test
	public void start() throws Exception {
		RunningApp app = new RunningApp();
		app.run(4000);
		MainActivity main = app.screen.get();
		System.out.println("Clock: ET " + ((TextView) main.findViewById(R.id.clock)).getText());
		ViewPager pager = main.findViewById(R.id.pager);
		for (int tab = 0; tab < LISTS.length; tab++) {
			System.out.println("== " + pager.getAdapter().getPageTitle(tab) + " ==");
			ListView list = app.list(LISTS[tab]);
			for (int i = 0; i < list.getCount(); i++) {
				StringBuilder line = new StringBuilder();
				for (TextView label : app.row(LISTS[tab], i)) {
					line.append(" | ").append(label.getText());
				}
				// Drops the leading " | " before the name.
				System.out.println(line.substring(3));
			}
		}
		System.out.println("Notification: " + RunningApp.title(shadowOf(RunningApp.notifications())
				.getNotification(ClockServiceThread.notificationId)));
		app.stop();
	}
}
