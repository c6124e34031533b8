/*
 * Reads and writes single settings in the context's default SharedPreferences. Each put or remove
 * opens an editor, makes one change and saves it with commit(), which writes before returning.
 * Each getter returns a fixed default for an absent key: "" or null for strings, -1 for numbers
 * and false for booleans.
 */
package com.PelvaVel.MobileAssistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

public class PreferenceController extends Preference {

    SharedPreferences sharedPreferences;

    public PreferenceController(Context context) {
        super(context);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key){
        // An absent key reads as an empty string; getStringOrNull returns null instead, so absence
        // can be told apart from a stored "".
        return sharedPreferences.getString(key, "");
    }

    public void putInt(String key, int value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // commit writes synchronously, so a read made right after this call sees the new value.
        editor.commit();
    }

    public void putLong(String key, long value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void putString(String key, String value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String getStringOrNull(String key){
        return sharedPreferences.getString(key, null);
    }

    public int getInt(String key){
        // -1 stands for an absent key, so a stored -1 reads the same as no value.
        return sharedPreferences.getInt(key, -1);
    }

    public Long getLong(String key){
        // The primitive long from SharedPreferences is boxed into the Long return type.
        return sharedPreferences.getLong(key, -1);
    }

    public Boolean getBoolean(String key){
        // An absent key reads as false, the same as a stored false.
        return sharedPreferences.getBoolean(key, false);
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }
}
