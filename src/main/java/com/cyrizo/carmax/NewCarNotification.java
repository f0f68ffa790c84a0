/*
 * Posts a status-bar notification through the older Notification fields API. It uses the app's
 * icon, LED and vibration settings from AppPref, and tapping it opens the given activity with the
 * "Notifier" extra set to true. Every post uses one fixed id, so a new notification replaces the
 * previous one. clear removes all of the app's notifications.
 */
package com.cyrizo.carmax;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

public class NewCarNotification {

	private static final int NOTIFY_1 = 4097;


	public static void sendNotification(Context caller, Class<?> activityToLaunch, String title, String msg, int numberOfEvents, boolean lowPriority, boolean vibrate){                

		NotificationManager notifier = (NotificationManager)caller.getSystemService(Context.NOTIFICATION_SERVICE);                

		// The empty ticker text given here is replaced by the title below.
		Notification notify = new Notification(R.drawable.new_car__notification_icon, "", System.currentTimeMillis());
		AppPref pref = new AppPref(caller);
		notify.icon = R.drawable.new_car__notification_icon;                   
		
		notify.tickerText = title;                
		notify.when = System.currentTimeMillis();
		// Count shown on the notification, for example the number of new cars.
		notify.number = numberOfEvents;
		
		// clear the notification when it is tapped
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		
		if(pref.getShowLED()){
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			notify.ledARGB = Color.YELLOW;
			// The LED blinks yellow, 500 ms on and 500 ms off.
			notify.ledOnMS = 500;
			notify.ledOffMS = 500;
			}
		
		if(pref.getVibrate()){
			Log.i("Carmaximus SearchBot - Vibrate", "Vibrate notification alert");
			// Vibration follows the saved preference. The first value is the delay before
			// starting, and the rest alternate between on and off times in milliseconds.
			notify.vibrate = new long[] {100, 200, 200, 300, 200, 200, 200, 300, 200};
			}       
		
		Intent toLaunch = new Intent(caller, activityToLaunch);  
		toLaunch.putExtra("Notifier", true);

	
		PendingIntent intentBack = PendingIntent.getActivity(caller, 0,toLaunch, 0);                

		notify.setLatestEventInfo(caller, title, msg, intentBack);
		// Reusing the same id updates the existing notification instead of adding another.
		notifier.notify(NOTIFY_1, notify);
	}

    public static void clear(Activity caller) {                

    	NotificationManager notifier = (NotificationManager)caller.getSystemService(Context.NOTIFICATION_SERVICE);                
    	// Cancels every notification this app has posted, not just the one with NOTIFY_1.
    	notifier.cancelAll();                

    }
}
