/*
 * Shows the preference screen and reacts to each saved change: the clock-format keys post a force
 * update so open lists redraw, the notification switches enable or disable their dependent entries
 * with a toast, and choosing a sound plays it as a preview. The change listener and the
 * MediaPlayer are set up in onCreate and again in onRestart, and both are released in onStop. They
 * therefore exist only while the activity is started.
 */
package com.ixdenor.android.xivclock;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	private MediaPlayer mediaPlayer;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		mediaPlayer = new MediaPlayer();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// The previous player was released in onStop
		mediaPlayer = new MediaPlayer();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		mediaPlayer.release();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key)
	{
        Log.i(Common.APP_TAG, "Preferences changed");
        // These two keys change how times are shown, so the lists are told to redraw.
        if(key.equals("pref_useAMPM") || key.equals("pref_useRealTime"))
        {
            Common.sendForceUpdateAction(getApplicationContext());
        }
		// Turning notifications on re-enables the early-notification value entry even when early
		// notifications stay off.
		if(key.equals("notificationsEnabled"))
		{
			if(sharedPreferences.getBoolean(key, true) == true) 
			{
				Toast.makeText(getBaseContext(), "Notifications Enabled", Toast.LENGTH_SHORT).show();

				findPreference("pref_notifSound").setEnabled(true);
				findPreference("pref_notifVibrate").setEnabled(true);
				findPreference("pref_notifSoundfile").setEnabled(true);
				findPreference("pref_enableEarlyNotif").setEnabled(true);
				findPreference("pref_earlyNotifValue").setEnabled(true);
			}
			else
			{
				Toast.makeText(getBaseContext(), "Notifications Disabled", Toast.LENGTH_SHORT).show();

				findPreference("pref_notifSound").setEnabled(false);
				findPreference("pref_notifVibrate").setEnabled(false);
				findPreference("pref_notifSoundfile").setEnabled(false);
				findPreference("pref_enableEarlyNotif").setEnabled(false);
				findPreference("pref_earlyNotifValue").setEnabled(false);
			}
		}
		
		if(key.equals("pref_enableEarlyNotif"))
		{
			if(sharedPreferences.getBoolean(key, true))
			{
				Toast.makeText(getBaseContext(), "Early Notifications Enabled", Toast.LENGTH_SHORT).show();
				
				findPreference("pref_earlyNotifValue").setEnabled(true);
			}
			else
			{
				Toast.makeText(getBaseContext(), "Early Notifications Disabled", Toast.LENGTH_SHORT).show();
				
				findPreference("pref_earlyNotifValue").setEnabled(false);
			}
		}
		
		if(key.equals("pref_notifSoundfile"))
		{
			Uri alarmTone;
			String value = sharedPreferences.getString("pref_notifSoundfile", "default");
			
			// "default" maps to the system notification sound; any other value is taken as the
			// name of a raw resource in this package.
			if(value.equals("default"))
				alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			else
				alarmTone = Uri.parse("android.resource://" + getPackageName() + "/raw/" + value);
			
			// reset returns the player to idle so that a new source can be set after an earlier
			// preview.
			mediaPlayer.reset();		
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				mediaPlayer.setDataSource(getApplicationContext(), alarmTone);
				// prepare blocks until the sound is ready; any failure in setting, preparing or
				// starting is logged, and the preview is skipped.
				mediaPlayer.prepare();	
				mediaPlayer.start();	
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

}
