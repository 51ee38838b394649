/*
 * Shows the game clock above a pager of five pages and keeps it current from local broadcasts. The
 * receiver is registered and the label filled before the service is started, so the first tick
 * can't arrive before anyone listens, and the same receiver is unregistered in onDestroy. The
 * 12-hour setting is read again on every update, so a changed preference shows at the next tick.
 */
package com.ixdenor.android.xivclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixdenor.android.xivclock.service.ClockService;

/**
 * The clock above the five tabs. It starts ClockService, shows the time the service broadcasts
 * and closes when the service shuts down.
 */
public class MainActivity extends FragmentActivity {

	private TextView clock;
	/**
	 * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
	 */
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		clock = findViewById(R.id.clock);

		ViewPager pager = findViewById(R.id.pager);
		// Every page stays alive: only the miner page requests the nodes, and the other pages fill
		// from the same ready broadcast.
		pager.setOffscreenPageLimit(4);
		pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(), this));

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only two actions pass the filter, so anything that is not a shutdown is a time
				// update.
				if (Common.BROADCAST_SHUTDOWN_ACTION.equals(intent.getAction())) {
					finish();
				} else {
					showTime();
				}
			}
		};
		IntentFilter filter = new IntentFilter(Common.SERVICE_TIME_UPDATE_ACTION);
		filter.addAction(Common.BROADCAST_SHUTDOWN_ACTION);
		// The local broadcast manager delivers only broadcasts sent inside this process.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// Filled at once so the label is not blank until the service's first tick.
		showTime();

		// The static flag keeps a recreated activity from sending a second start intent to a
		// service that is already ticking.
		if (!ClockService.isRunning) {
			Intent intent = new Intent(this, ClockService.class);
			intent.setAction(Common.SERVICE_START_ACTION);
			startService(intent);
		}
	}

	private void showTime() {
		// Defaults to false, which gives the 24-hour "HH:MM" form.
		clock.setText(Common.getEorzeaTime(PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("pref_useAMPM", false)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the manager would keep a reference to the destroyed activity and keep
		// calling finish or setText on it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// Only the settings item is handled here; every other item goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
