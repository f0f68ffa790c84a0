/*
 * Each alarm broadcast starts the SearchBot service through the wakeful-intent library, which
 * keeps the device awake until that work runs.
 */
package com.cyrizo.carmax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)  {
		//Open service to do search
		WakefulIntentService.sendWakefulWork(context, SearchBot.class);
	}

}
