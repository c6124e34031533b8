/*
 * Wraps the default SharedPreferences in typed getters and setters. Every setter commits
 * synchronously, and the getters fall back to fixed defaults when the stored type does not match:
 * an empty string, false, or -1. getInstance lazily builds one shared instance on the application
 * context, while the public constructor also allows separate instances. Sort choices are saved as
 * JSON per entity and per current connection id.
 */
package com.tordabex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import com.tordabex.MainApp;
import com.tordabex.sorting.SortItem;

import timber.log.Timber;

public class PreferenceController extends Preference{
	
	private static Context appContext;
	SharedPreferences prefs;
	static PreferenceController instance;

	public PreferenceController(Context context) {
		super(context);
		// The default preferences file, so every instance reads and writes the same store.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static PreferenceController getInstance(){
		// The application context is fetched once and reused for the shared instance.
		if(appContext == null){
			appContext = MainApp.getInstance().getAppContext();
		}
		if(instance == null){
			instance =  new PreferenceController(appContext);
		}
		return instance;
	}
	
	public	void putString(String key, String value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit() blocks until the write finishes, so a following read sees the new value.
		editor.commit();
	}
	
	public void putInt(String key, int value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public String getString(String key){
		try{
			// A key holding a different type makes getString throw, and this returns the same
			// empty string as a missing key.
			return prefs.getString(key, "");
		} catch(Exception e){
			return "";
		}
	}
	
	public Boolean getBoolean(String key){
		try{
			// "show_ads" defaults to true and every other key defaults to false.
			if(key.equals("show_ads")){
				return prefs.getBoolean(key, true);
			}else{
				return prefs.getBoolean(key, false);
			}
		} catch(Exception e){
			return false;
		}
	}
	
	public Long getLong(String key){
		try{
			// -1 means both a missing key and a key of the wrong type.
			return prefs.getLong(key, -1);
		} catch(Exception e){
			return (long)-1;
		}
	}
	
	public String getStringOrNull(String key) {
		// Unlike getString, a missing key gives null here, and a key of the wrong type is not
		// caught.
		return prefs.getString(key, null) ;
	}
	
	public void removeKey(String key) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	public void putLong(String key, long value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	/**
	 * Reads the same key format that saveSorting writes; an unsaved key hands Gson an empty
	 * string.
	 */
	public SortItem loadSorting(String entity) {
		return new Gson().fromJson(
				getString("sort_by_" + entity + "_" + MainApp.getInstance().getCurrentConnection().id), SortItem.class) ;
	}
	
	public int getInt(String key) {
		try {
			return prefs.getInt(key, -1);
		} catch (Exception e) {
			return -1 ;
		}
	}
	
	public void putBoolean (String key, boolean newValue) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, newValue);
		editor.commit();
	}
	
	public boolean contains(String key) {
		return prefs.contains(key) ;
	}
	
	public int getIntWithDefault(String key, int defaultValue){
		try{
			return prefs.getInt(key, defaultValue);
		}catch(Exception e){
			return defaultValue;
		}
	}
	
	public void saveSorting(String entity, SortItem item) {
		String itemStr = new Gson().toJson(item) ;
		Timber.i("saveSorting - itemStr: " + itemStr) ;
		// For example, entity "tasks" on connection id 7 is stored under "sort_by_tasks_7".
		putString("sort_by_" + entity + "_" + MainApp.getInstance().getCurrentConnection().id, itemStr) ;		
	}

}
