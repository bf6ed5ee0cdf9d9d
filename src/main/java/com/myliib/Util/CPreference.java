package com.myliib.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named SharedPreferences file. An absent key gives back the very default object passed in,
 * so a caller may compare the result with its default by reference.
 */
public class CPreference {
    private final SharedPreferences mPref;

    public CPreference(Context context, String name) {
        mPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getValue(String key, String defValue) {
        return mPref.getString(key, defValue);
    }

    public boolean getValue(String key, boolean defValue) {
        return mPref.getBoolean(key, defValue);
    }

    public void put(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        mPref.edit().putBoolean(key, value).apply();
    }
}
