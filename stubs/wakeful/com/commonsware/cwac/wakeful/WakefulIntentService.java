/*
 * Stand-in for the WakefulIntentService library, which no package registry serves here. Written
 * from this app's callers only: an IntentService whose work runs while a partial wake lock keeps
 * the device awake, from sendWakefulWork until doWakefulWork returns.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	/** Holds the wake lock (a new one when none is held) and starts the service. */
	public static void sendWakefulWork(Context context, Class<?> service) {
		synchronized (WakefulIntentService.class) {
			if (lock == null || !lock.isHeld()) {
				PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
			}
			lock.acquire();
		}
		context.startService(new Intent(context, service));
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			synchronized (WakefulIntentService.class) {
				if (lock != null && lock.isHeld()) {
					lock.release();
				}
			}
		}
	}
}
