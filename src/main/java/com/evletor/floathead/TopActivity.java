/*
 * Screen that schedules weekly alarms which wake the device and broadcast to PlayReceiver with the
 * extra msg "play_hskay". onCreate sets one alarm for Tuesday at 11:50:00 local time under request
 * code 0. setMediaAlarm sets the same kind of alarm for a given weekday at 10:35:00, using the
 * weekday as the request code so that each day keeps its own PendingIntent.
 */
package com.evletor.floathead;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fw.magicmirror.R;
import com.google.android.youtube.player.YouTubePlayerView;
import com.evletor.floathead.recv.PlayReceiver;

import java.util.Calendar;

public class TopActivity extends Activity {

	private long currentsystemtime;
	private long settime;
	private PendingIntent alarmIntent;
	private AlarmManager alarmMgr;
	private Calendar calendarObj = Calendar.getInstance();

	private static final int RECOVERY_REQUEST = 1;
	private YouTubePlayerView youTubeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_view);

		alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, PlayReceiver.class);
		intent.putExtra("msg", "play_hskay");
		// With request code 0 and the same intent, a later call reuses this PendingIntent, so
		// setRepeating replaces the earlier alarm instead of adding a second one.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);  // 也可以是其他工作日
		calendar.set(Calendar.HOUR_OF_DAY, 11);
		calendar.set(Calendar.MINUTE, 50);
		calendar.set(Calendar.SECOND, 0);
		// If Tuesday 11:50 has already passed this week, the first alarm moves to next week; for
		// example, opening the screen on a Wednesday gives the following Tuesday.
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.WEEK_OF_YEAR, 1);

		// Repeats every 7 days; RTC_WAKEUP uses wall-clock time and wakes the device.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY*7 , alarmIntent);

	}

	public void setMediaAlarm(int dayOfWeek){

		alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, PlayReceiver.class);
		intent.putExtra("msg", "play_hskay");
		// dayOfWeek is expected to be one of the Calendar weekday constants (1 to 7), so these
		// codes never clash with onCreate's 0.
		alarmIntent = PendingIntent.getBroadcast(this, dayOfWeek, intent, 0);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);  // 也可以是其他工作日
		calendar.set(Calendar.HOUR_OF_DAY, 10);
		calendar.set(Calendar.MINUTE, 35);
		calendar.set(Calendar.SECOND, 0);
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.WEEK_OF_YEAR, 1);

		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY*7 , alarmIntent);

	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();

	}
}
