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

	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	public static void sendWakefulWork(Context context, Class<?> service) {
		getLock(context.getApplicationContext()).acquire();
		context.startService(new Intent(context, service));
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock held = getLock(getApplicationContext());
			if (held.isHeld()) {
				held.release();
			}
		}
	}
}
