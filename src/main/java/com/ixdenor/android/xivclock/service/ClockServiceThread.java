/*
 * Worker thread that keeps the Eorzean clock and the node list. run posts the foreground
 * notification and loads every node from the XML resource into the application's list. It then
 * wakes each second and, when the Eorzean minute changes, updates each node's state, sends alerts
 * at the set hours, recomputes both countdowns and refreshes the UI. A local-broadcast receiver
 * answers node requests with a ready broadcast once parsing is done. kill ends the loop and
 * unregisters that receiver.
 */
package com.ixdenor.android.xivclock.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.ixdenor.android.xivclock.Common;
import com.ixdenor.android.xivclock.MainActivity;
import com.ixdenor.android.xivclock.R;
import com.ixdenor.android.xivclock.UnspoiledNode;
import com.ixdenor.android.xivclock.XivClockApplication;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class ClockServiceThread extends Thread {

	/**
	 * Used for the foreground notification only; node alerts use each node's ID.
	 */
	public static final int notificationId = -1;
	private Service context;
	/**
	 * Written by kill on another thread and read by the loop, hence volatile.
	 */
	private volatile boolean dead;
	private SharedPreferences settings;
	private PowerManager power;
	private PowerManager.WakeLock wlock;
	private BroadcastReceiver requestReceiver;
	/**
	 * Set by the worker thread and read by the receiver on another thread, hence volatile.
	 */
	private volatile boolean xmlParsed = false;

	private boolean timeHasChanged = true;
	private long currentEpochEorzea = 0;
	private long currentEpochIRL = 0;
	private int currentHour = 0;
	private int currentMinute = 0;
	private String eorzeaTime;
    private String eorzeaTimeAmPm;
	SimpleDateFormat sdfUTC = new SimpleDateFormat("HH:mm");
	SimpleDateFormat sdfUTCAmPm = new SimpleDateFormat("hh:mm a");
	
	
	public ClockServiceThread(Service context){
		this.context = context;
		this.dead = false;

		this.settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running through each pass while the screen is off.
		this.wlock = this.power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ixdenor.android.xivclock.wakelock");
		
		this.requestReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        if(intent.getAction().equals(Common.SERVICE_REQUEST_ACTION)){
		        	Log.i(Common.APP_TAG,"Nodes request received ");

		        	// while loop until xmlParsed is done
		        	while(!xmlParsed) { }
		        	
		        	Common.sendServiceReadyAction(context);
		        }
		    }
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Common.SERVICE_REQUEST_ACTION);
		LocalBroadcastManager.getInstance(context).registerReceiver(requestReceiver,filter);

		Log.i(Common.APP_TAG, "thread created.");
	}
	
	@Override
	public void run() {

		// Runs before updateTime, so the time strings are still null and the title shows "...".
		context.startForeground(notificationId, buildForegroundNotification());
		updateTime();
		parseXmlNodes();

		while(!dead){
			wlock.acquire();
			updateTime();

			if(timeHasChanged) {
				Log.d(Common.APP_TAG,"ClockServiceThread is running ("+ eorzeaTime +")");
				for(int i=0; i < getAppContext().size(); i++) {
					UnspoiledNode n = getAppContext().getNodeAt(i);
					// A node counts as incoming from 3 hours before its spawn. With spawn 1 and
					// duration 3, incoming is -2, wrapped to 22, and expire is 4.
					int incomingHour = n.getHour() - 3;
					// The preference is stored as a string, so it is parsed; the default "1" gives
					// one hour early.
					int earlyIncomingHour = n.getHour() - Integer.parseInt( settings.getString("pref_earlyNotifValue", "1")  );
					int expireHour = n.getHour() + n.getDuration();

					if(earlyIncomingHour < 0) earlyIncomingHour = earlyIncomingHour + 24;
					if(incomingHour < 0) incomingHour = incomingHour + 24;
					// An expire hour of exactly 24 is kept as 24, which hourInRange treats as
					// "before midnight".
					if(expireHour > 24) expireHour = expireHour - 24;

					// The outer range spans both incoming and active. With the example above, hour
					// 23 is incoming and hour 2 is active.
					if(hourInRange(currentHour, incomingHour, expireHour)) {
						if(hourInRange(currentHour, incomingHour, n.getHour())) {

							updateNodeState(n, Common.STATE_INCOMING);

							// The minute-0 check, together with the loop acting only on minute
							// changes, fires each alert once per Eorzean hour.
							if(settings.getBoolean("monitor-"+n.getId(), false) && settings.getBoolean("notificationsEnabled", true)
									&& settings.getBoolean("pref_enableEarlyNotif", false) && currentMinute == 0 && currentHour == earlyIncomingHour) {
								notifyUser(n, true);
								Log.i(Common.APP_TAG,"Early Match @ "+ eorzeaTime + " > "  + n.getItemName());
							}
						} else if(hourInRange(currentHour, n.getHour(), expireHour)){

							updateNodeState(n, Common.STATE_ACTIVE);

							if(settings.getBoolean("monitor-"+n.getId(), false) && settings.getBoolean("notificationsEnabled", true)
									&& currentMinute == 0 && currentHour == n.getHour())
							{
								notifyUser(n, false);
								Log.i(Common.APP_TAG,"Match @ " + eorzeaTime + " > "  + n.getItemName());
							}
						}

					} else {
						// Once the node leaves its range, any alert still shown for it is removed
						// by its ID.
						updateNodeState(n, Common.STATE_INACTIVE);
						NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancel(n.getId());
					}
					
					// COUNTDOWN RECALCULATE
					int hourDiff = n.getHour() - currentHour;
					// Uses Eorzean minutes until the spawn; a spawn at the current hour counts as
					// 24 hours away. At 06:30 with spawn 8, minDiff is 90, which times 2.9166…
					// gives 262 real seconds.
					if(hourDiff <= 0) hourDiff += 24;
					int minDiff = (hourDiff*60);
					minDiff -= currentMinute;
					// 2.9166… is 60 divided by the factor in updateTime, so it gives real seconds
					// per Eorzean minute.
					long epochIRL = (long)(currentEpochIRL  + ((minDiff * 2.9166666666666665d) * 1000));
					n.setCountdown( (int)((epochIRL - currentEpochIRL) / 1000) );

					// Repeats the same steps toward the expire hour to get the seconds left.
					hourDiff = expireHour - currentHour;
					if(hourDiff <= 0) hourDiff += 24;
					minDiff = (hourDiff*60);
					minDiff -= currentMinute;
					epochIRL = (long)(currentEpochIRL  + ((minDiff * 2.9166666666666665d) * 1000));
					n.setDurationLeftCountdown( (int)((epochIRL - currentEpochIRL) / 1000) );

				}
				// Runs once per minute change, after every node is updated.
				updateUI();
			}
			// Released once on every pass, to match the acquire at its start.
			if(wlock.isHeld()){
				wlock.release();
			}
			// Each pass waits, ticked or not: one second is shorter than an Eorzean minute, so no
			// minute is skipped.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		Log.d(Common.APP_TAG,"ClockServiceThread is stopping.");
	}
	
	/**
	 * Synchronized with no other synchronized method here; the loop sees dead through volatile.
	 */
	public synchronized void kill(){
		this.dead = true;
		LocalBroadcastManager.getInstance(context).unregisterReceiver(requestReceiver);
	}

	private void updateUI() {
		boolean update = false;
		// isInteractive exists from API 20; older systems use isScreenOn.
		if(Build.VERSION.SDK_INT >= 20) {
			update = this.power.isInteractive();
		}
		else {
			update = this.power.isScreenOn();
		}

		// With the screen off, the notification title and broadcasts are skipped until a minute
		// change happens with the screen on.
		if(update) {
			updateNotification();
			Common.sendTimeUpdateAction(context, currentEpochEorzea);
			Common.sendForceUpdateAction(context);
		}
	}
	
	private Notification buildForegroundNotification(){
        String currentTimeStr = (settings.getBoolean("pref_useAMPM", false)) ? eorzeaTimeAmPm : eorzeaTime;
        currentTimeStr = (currentTimeStr == null) ? "..." : currentTimeStr;
		
		Intent notificationIntent = new Intent(context, ClockService.class);
		notificationIntent.setAction(Common.SERVICE_STOP_ACTION);
		// Touching the foreground notification sends the stop action back to ClockService.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, notificationIntent, 0);

        return new NotificationCompat.Builder(context)
            .setContentTitle("ET " + currentTimeStr + " - XIV Clock is running")
            .setContentText("touch to stop the service")
            .setSmallIcon(R.drawable.notif_icon)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .setColor(0xff99cc33)
            .setWhen(0)
            .build();
	}
	
	private void updateNotification(){
		 NotificationManager mNotificationManager =
		 (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 mNotificationManager.notify(notificationId, buildForegroundNotification());
	}

	private void parseXmlNodes() {
		// Clears the shared list first, so a second parse does not add duplicates.
		getAppContext().purge();
		
		Log.i(Common.APP_TAG,"parsing XML ...");

		Resources res = context.getResources();
		XmlResourceParser _xml = res.getXml(R.xml.resource_nodes);
		
		// Starts at -1, so the loop runs at least once.
		int eventType = -1;
		while (eventType != XmlResourceParser.END_DOCUMENT)
		{
			try {
				eventType = _xml.next();

				if(_xml.getEventType() == XmlResourceParser.START_TAG) {
					String typeStr = _xml.getName();

					if(typeStr.equals("minerItem") || typeStr.equals("botanistItem") || typeStr.equals("fisherItem") || typeStr.equals("ttItem")){

						// Attributes are read by position, not by name, so the XML must keep this
						// order: ID, duration (default 3), time, area, slot, stars, item name.
						int id = _xml.getAttributeIntValue(0, 0);
						int duration = _xml.getAttributeIntValue(1, 3);
						String time = _xml.getAttributeValue(2);
						String area = _xml.getAttributeValue(3);
						int slot = _xml.getAttributeIntValue(4, 0);
						int stars = _xml.getAttributeIntValue(5, 0);
						String resource = _xml.getAttributeValue(6);

						int type = 0;
						if(typeStr.equals("minerItem")) type = Common.TYPE_MINER;
						else if(typeStr.equals("botanistItem")) type = Common.TYPE_BOTANIST;
						else if(typeStr.equals("fisherItem")) type = Common.TYPE_FISHER;
						else if(typeStr.equals("ttItem")) type = Common.TYPE_TT;

						// Every node starts inactive; the first loop pass gives it its real state.
						getAppContext().add( new UnspoiledNode(id, resource, area, type, time, Common.STATE_INACTIVE, slot, stars, duration));							
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// This thread has no looper, so the toast is shown from the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "Fatal Error : Unable to parse XML, please report this to developer.", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		_xml.close();
		
		// Sorts by spawn hour with nodeComparator, not by compareTo.
		Collections.sort(getAppContext().getList(), new nodeComparator());
		
		Log.i(Common.APP_TAG,"XML parsing is done.");
		// Set last, so the receiver replies only after the list is complete and sorted.
		xmlParsed = true;
	}
	
	private XivClockApplication getAppContext() {
		return (XivClockApplication) context.getApplicationContext();
	}
	
	/**
	 * Compares spawn hours only. Equal hours give 0, and Collections.sort is stable, so those
	 * nodes keep their XML order.
	 */
	public class nodeComparator implements Comparator<UnspoiledNode> {
		@Override
		public int compare(UnspoiledNode un1, UnspoiledNode un2) {
			if(un1.getHour() < un2.getHour()) return -1;
			else if(un1.getHour() > un2.getHour()) return 1;
			else return 0;
		}
	}

	/**
	 * Writes the state only when it differs.
	 */
	private void updateNodeState(UnspoiledNode un, int state) {
		if(un.getState() != state){
			un.setState(state);
		}
	}

	/**
	 * Checks a half-open range [start, end), which wraps past midnight when start > end. (23, 22,
	 * 4) is true, (2, 22, 1) is false, and start == end matches no hour.
	 */
	private boolean hourInRange(int hour, int start, int end) {
		return (start <= end && (start <= hour && hour < end) || 
				 (start > end && (start <= hour || hour < end)  ) );
	}

	private void updateTime() {
		currentEpochIRL = System.currentTimeMillis(); // ms since epoch irl
		// Eorzean milliseconds are real milliseconds × 144/7, so 175 real seconds make one Eorzean
		// hour. Formatting in UTC gives the Eorzean hour and minute.
		currentEpochEorzea = (long)(currentEpochIRL * 20.571428571428573d); // ms since epoch ET			
		Date ETDate = new Date(currentEpochEorzea);

		sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfUTCAmPm.setTimeZone(TimeZone.getTimeZone("UTC"));
		eorzeaTime = sdfUTC.format(ETDate);
        eorzeaTimeAmPm = sdfUTCAmPm.format(ETDate);

		String[] EorzeaDateParts = eorzeaTime.split(":");
		int newHour = Integer.parseInt(EorzeaDateParts[0]);
		int newMinute = Integer.parseInt(EorzeaDateParts[1]);

		// With a one-second sleep and about 2.9 s per Eorzean minute, about two or three passes
		// see no change and skip the node work.
		if(newHour == currentHour && newMinute == currentMinute) {
			timeHasChanged = false;
		}
		else {
			timeHasChanged = true;
			currentHour = newHour;
			currentMinute = newMinute;
		}
	}

	private void notifyUser(UnspoiledNode node, boolean early) {
		String stars = Common.starsToString(node.getStars());
		String title = "";
		String desc = "";
        String currentTimeStr = (settings.getBoolean("pref_useAMPM", false)) ? eorzeaTimeAmPm : eorzeaTime;

		if(early) title = "INCOMING - " + node.getItemName();
		else title = "ET " + currentTimeStr + " - " + node.getItemName();

		// Fisher and TT nodes show the location without slot or stars.
		if(node.getType() == Common.TYPE_FISHER || node.getType() == Common.TYPE_TT) {
			desc = node.getLocation();
		}
		else {
			desc = node.getLocation() + " [SLOT " + node.getSlot() + "] " + stars ;
		}

		Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

		//Build the notification
        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
            .setContentTitle(title)
            .setContentText(desc)
            .setSmallIcon(R.drawable.notif_icon)
            .setContentIntent(pIntent)
            .setAutoCancel(true);

       	Notification notif = b.build();
		// Clears the builder defaults, so only the sound and vibration chosen below apply.
		notif.defaults = 0;

		if(settings.getBoolean("pref_notifSound", true)) {

			// A name other than "default" is treated as a raw resource in this package.
			if(!settings.getString("pref_notifSoundfile", "default").equals("default")) {
				notif.sound = Uri.parse("android.resource://" +context.getPackageName()+ "/raw/" + settings.getString("pref_notifSoundfile", "default"));
			}
			else {
				notif.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);				
			}

		}

		if(settings.getBoolean("pref_notifVibrate", true)) {
			notif.defaults |= Notification.DEFAULT_VIBRATE;			
		}

	    NotificationManager mNotificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

	    // Posting under the node's ID replaces any earlier alert for that node, and lets the
	    // inactive branch cancel it.
	    mNotificationManager.notify(node.getId(), notif);
	}
}
