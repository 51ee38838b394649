/*
 * Android service that runs the clock work on a ClockServiceThread and is controlled only through
 * start intents. A start action, or a sticky restart with a null intent, creates and starts a new
 * thread. The stop action sends the shutdown broadcast, cancels every notification, leaves the
 * foreground and stops the service. onDestroy tells the current thread to end.
 */
package com.ixdenor.android.xivclock.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixdenor.android.xivclock.Common;

public class ClockService extends Service {

	private ClockServiceThread thread;
	/**
	 * Static, so other components can check it without binding; it is true from onCreate until
	 * onDestroy.
	 */
	public static boolean isRunning = false;
	private int startMode = START_STICKY;

    @Override
    public void onCreate() {
    	Log.i(Common.APP_TAG, "Service has been created.");
    	isRunning = true;
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// a sticky restart delivers a null intent
    	String action = (intent != null) ? intent.getAction() : null;
    	// Each start action, and a sticky restart, creates and starts a new ClockServiceThread.
    	if(intent == null || Common.SERVICE_START_ACTION.equals(action)) {
    		thread = new ClockServiceThread(this);
    		thread.start();
    	}
    	else if(Common.SERVICE_STOP_ACTION.equals(action)) {

    		Common.sendShutdownAction(this);
			
    		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
			
			stopForeground(true);
			stopSelf();
    	}
    	return startMode;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		if(thread != null){
			// kill only sets a flag, so the loop ends after its current pass and sleep.
			thread.kill();
		}
		Log.i(Common.APP_TAG, "Service has been destroyed.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can't be bound.
		return null;
	}

}
