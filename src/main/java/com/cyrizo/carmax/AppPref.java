/*
 * Reads and writes the app's four search-bot settings in one private shared-preferences file. Each
 * getter supplies a default when its key is absent: a search period of 2 hours, vibrate off, LED
 * on and bot enabled.
 */
package com.cyrizo.carmax;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A helper class for retrieving/persisting settings via shared prefs.
 */
public class AppPref {
	
	  private static final String APP_SHARED_PREFS = "com.cyrizo.carmax.sharedpref";
	 
	    private SharedPreferences appSharedPrefs;
	    /**
	     * One editor is made in the constructor and reused by every save. Each save calls commit,
	     * which writes to disk at once on the calling thread; its success result is ignored.
	     */
	    private SharedPreferences.Editor prefsEditor;
	 
	    public AppPref(Context context) {
	        this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
	        this.prefsEditor = appSharedPrefs.edit();
	    }
	 
	      public int getSearchPeriod() {
	        return appSharedPrefs.getInt("iSearchPeriodInHours", 2);
	    }
	 
	    public void saveSearchPeriod(int hours) {
	        prefsEditor.putInt("iSearchPeriodInHours", hours);
	        prefsEditor.commit();
	    }
	    
	    public boolean getVibrate() {
	        return appSharedPrefs.getBoolean("bVibrate", false);
	    }
	 
	    public void saveVibrate(boolean bVibrate) {
	        prefsEditor.putBoolean("bVibrate", bVibrate);
	        prefsEditor.commit();
	    }
	    
	    public boolean getShowLED() {
	        return appSharedPrefs.getBoolean("showLED", true);
	    }
	 
	    public void saveShowLED(boolean bLED) {
	        prefsEditor.putBoolean("showLED", bLED);
	        prefsEditor.commit();
	    }
	    
	    public boolean getBotEnabled() {
	        return appSharedPrefs.getBoolean("BotEnabled", true);
	    }
	 
	    public void saveBotEnabled(boolean bBot) {
	        prefsEditor.putBoolean("BotEnabled", bBot);
	        prefsEditor.commit();
	    }
	}
