/*
 * Wraps the app's default SharedPreferences in one lazily created shared instance, so callers read
 * and write typed values by key. setContext must run before any load or save, because every
 * accessor gets the store from the held context. Reads fall back to "", 0 or false for missing
 * keys. Writes use apply, which returns before the data reaches disk. Points are stored as "x,y"
 * text through the string accessors.
 */
package com.galnoza.fatigueassistant.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

public class AppPrefs {
	
	private static AppPrefs sAppPrefs = null;
	
	private final String prefFileName = "com.galnoza.fatigueassistant.PREFERENCE_FILE_KEY";
	
	public AppPrefs() {
    }
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AppPrefs getInstance() {
		if (null == sAppPrefs) {
			sAppPrefs = new AppPrefs();
		}
		return sAppPrefs;
	}
	
	private Context _appContext = null;
	
	public void setContext(Context context) {
		_appContext = context;
	}
	
	public Context appContext() {
		return _appContext;
	}
	
	/**
	 * Lets callers tell a missing key from one that holds the load default, which loadString,
	 * loadInteger and loadBoolean cannot show on their own.
	 */
	public boolean preferenceExists(String key) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (_appContext);
		return (sharedPref.contains(key));
	}
	
	/**
	 * Returns false without touching storage when the key is absent; otherwise it queues the
	 * removal and returns true.
	 */
	public boolean removePreference(String key) {
		if (!preferenceExists(key)) {
			return false;
		}
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (_appContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(key);
		editor.apply();
		return true;
	}
	
	public String loadString(String key) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (_appContext);
		return sharedPref.getString(key, "");
	}
		
	/**
	 * A null value is ignored, so any earlier value under the key stays in place.
	 */
	public void saveString(String key, String value) {
		if (value == null)
			return;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (_appContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		editor.apply();
	}
		
	public Integer loadInteger(String key) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (_appContext);	
		return sharedPref.getInt(key, 0);
	}
		
	public void saveInteger(String key, int iVal) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (_appContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(key, iVal);
		editor.apply();
	}
		
	public boolean loadBoolean(String key) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (_appContext);
		return sharedPref.getBoolean(key, false);
	}
		
	public void saveBoolean(String key, boolean bVal) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (_appContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(key, bVal);
		editor.apply();
	}
	
	/**
	 * Splits the stored text at commas: "12,34" gives Point(12, 34), text without a comma gives
	 * null, and a non-numeric part throws NumberFormatException.
	 */
	public Point loadPoint(String key) {
		String strVal = loadString(key);
		String[] parts = strVal.split(",");
		if (parts.length >= 2) {
			int x = Integer.valueOf(parts[0]);
			int y = Integer.valueOf(parts[1]);
			return new Point(x, y);
		}
		return null;
	}
	
	/**
	 * Writes "x,y", for example Point(12, 34) becomes "12,34", which is the form loadPoint parses
	 * back.
	 */
	public void savePoint(String key, Point pVal) {
		String strVal = Integer.toString(pVal.x) + "," + Integer.toString(pVal.y);
		saveString(key, strVal);
		
	}

    /*
     * Synchronously commits the default preferences.
     */
	
	public void forceSave() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (_appContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.commit();
	}
	
	/**
	 * Deletes every file in the app's shared_prefs directory, not only the default store, and then
	 * shows a toast asking for a reboot.
	 */
	public void clearAllPreferences() {
		File sharedDir = new File(_appContext.getApplicationInfo().dataDir, "shared_prefs");
		if (sharedDir.isDirectory()) {
		    for (File child : sharedDir.listFiles())
		        child.delete();
		}
		Toast.makeText(_appContext, "All settings cleared, please reboot", Toast.LENGTH_LONG).show();
	}
}
