/*
 * Holds the app-wide constants and small helpers: action and extra strings for in-process
 * broadcasts, node state and gatherer type codes, tab indexes, and formatting of stars, clock time
 * and the scaled in-game clock. Each send method builds an Intent with one action and posts it
 * through LocalBroadcastManager, so only receivers registered within this app's process get it.
 */
package com.ixdenor.android.xivclock;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Common {

    /**
     * Receivers match actions by equality, so senders and every IntentFilter must use these same
     * constants.
     */
    public final static String BROADCAST_SERVICE_READY_ACTION = "com.ixdenor.android.xivclock.action.service_is_ready";
    public static final String EXTRA_TIME_UPDATE = "com.ixdenor.android.xivclock.extra.current_time";
    public final static String SERVICE_REQUEST_ACTION = "com.ixdenor.android.xivclock.action.request_nodes";

    public final static String BROADCAST_FORCE_UPDATE_ACTION =
            "com.ixdenor.android.xivclock.action.force_update";

    public static final String BROADCAST_SHUTDOWN_ACTION = "com.ixdenor.android.xivclock.action.shutdown";

    public static final String SERVICE_START_ACTION = "com.ixdenor.android.xivclock.action.service_start";
    public static final String SERVICE_STOP_ACTION = "com.ixdenor.android.xivclock.action.service_stop";
    public static final String SERVICE_TIME_UPDATE_ACTION = "com.ixdenor.android.xivclock.action.update_time";

    /**
     * Node states that NodeArrayAdapter compares to pick a row's time text, colour and marker.
     */
    public final static int STATE_ACTIVE = 0;
    public final static int STATE_INCOMING = 1;
    public final static int STATE_INACTIVE = 2;

	/**
	 * Type codes must equal the matching FRAGMENT_ values, because NodeListFragment keeps the
	 * nodes whose getType() equals its tab number; for example, a fisher node (2) lands on tab 2.
	 */
	public static final int TYPE_TT = 3;
	public static final int TYPE_FISHER = 2;
	public static final int TYPE_BOTANIST = 1;
	public static final int TYPE_MINER = 0;

	public static final String APP_TAG = "XIVCLOCK";

	/**
	 * Tab indexes double as ViewPager positions in SectionsPagerAdapter, so they must stay 0 to 4
	 * with no gaps.
	 */
	public final static int FRAGMENT_MINER = 0;
	public final static int FRAGMENT_BOTANIST = 1;
	public final static int FRAGMENT_FISHER = 2;
	public final static int FRAGMENT_TT = 3;
	public final static int FRAGMENT_FOCUS = 4;


    /**
     * Returns one star character per count, so 3 gives three stars and 0 or a negative count gives
     * an empty string.
     */
    public static String starsToString(int starCount)
    {
        String stars = "";
        for(int i = 0; i < starCount; i++)
            stars += "\u2605";
        return stars;
    }

    /**
     * Formats milliseconds since the epoch as 24-hour time in the device's default time zone,
     * since no zone is set on this formatter.
     */
    public static String EpochToString(long epoch)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(epoch);
    }

    public static String getEorzeaTime(boolean ampm)
    {
        long currentEpochIRL = System.currentTimeMillis();
        // Scales real time by 3600/175, about 20.57, so 175 real seconds advance this clock one
        // full hour; the cast truncates any fraction of a millisecond.
        long currentEpoch = (long)(currentEpochIRL * (3600d/175d));
        Date ETDate = new Date(currentEpoch);

        SimpleDateFormat sdf = new SimpleDateFormat(ampm ? "hh:mm a" : "HH:mm");
        // UTC keeps the scaled clock from being shifted by the device's own zone offset.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(ETDate);
    }

    public static void sendForceUpdateAction(Context context)
    {
        Intent localIntent =
                new Intent(Common.BROADCAST_FORCE_UPDATE_ACTION);

        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

    }

    public static void sendServiceReadyAction(Context context)
    {
        Intent localIntent =
                new Intent(Common.BROADCAST_SERVICE_READY_ACTION);

        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

    }

    public static void sendRequestNodesAction(Context context) {

        Intent localIntent =
                new Intent(Common.SERVICE_REQUEST_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

    }

    /**
     * The time travels as a long extra under EXTRA_TIME_UPDATE.
     */
    public static void sendTimeUpdateAction(Context context,long currentTime) {

        Intent localIntent =
                new Intent(Common.SERVICE_TIME_UPDATE_ACTION);
        localIntent.putExtra(EXTRA_TIME_UPDATE,currentTime);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

    }

    public static void sendShutdownAction(Context context) {

        Intent localIntent =
                new Intent(Common.BROADCAST_SHUTDOWN_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

    }

}
