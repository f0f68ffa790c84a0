/*
 * When it receives a broadcast, schedules a repeating wake-up alarm that sends a broadcast to
 * AlarmReceiver once per search period taken from AppPref. The first alarm fires one interval from
 * now. The alarm is set only when the search bot is enabled in preferences.
 */
package com.cyrizo.carmax;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class OnBootReceiver extends BroadcastReceiver {

	AppPref appPref;
	
  @Override

  public void onReceive(Context context, Intent intent) {
    AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    appPref = new AppPref(context);
    
    	int INTERVAL;
    	int hours = appPref.getSearchPeriod();
    	// For example, a period of 3 hours gives 3 × 3,600,000 + 10,000 = 10,810,000 ms.
    	INTERVAL = (hours * 60 * 60 * 1000) + 10000;// 60sec * 60min * 1000ms + 10 second delay;

    // Set the alarm here.

    Calendar cur_cal = new GregorianCalendar();
    cur_cal.setTimeInMillis(System.currentTimeMillis());//start from now, then move to the next interval period
    cur_cal.add(Calendar.MILLISECOND, INTERVAL);
    
	 Intent myIntent = new Intent(context, AlarmReceiver.class);
	 
	 // The request code and intent are the same on every call, so each call yields the same
	 // PendingIntent. setRepeating then replaces any alarm already set with it instead of adding a
	 // second one.
	 PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	 
	 // When the bot is disabled nothing is scheduled here, and an alarm set earlier is left
	 // untouched.
	 if(appPref.getBotEnabled()){
		 String start = cur_cal.getTime().toLocaleString();
		 String interval = String.valueOf(INTERVAL); 
		 Log.i("AlarmManager", "Set pending intent to start Search Bot - Start: " + start + ": INTERVAL : " + interval);
		 // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		 mgr.setRepeating(AlarmManager.RTC_WAKEUP, cur_cal.getTimeInMillis(), INTERVAL, pendingIntent);
	 }
	 
  }

}
