/*
 * Keeps the manager's cache entries as strings in one private SharedPreferences file; every
 * instance opens the same file, so entries outlive the object.
 */
package com.dorvofen.mapping.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A {@link Cache} kept in the app's SharedPreferences. An unknown key reads as "".
 */
class SharedPreferenceCache implements Cache {

    private static final String PREFERENCES_NAME = "com.dorvofen.mapping.manager.cache";

    private final SharedPreferences preferences;

    SharedPreferenceCache(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void write(String key, String value) {
        // apply returns before the disk write ends, yet a read right after already sees the value.
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public String read(String key) {
        return preferences.getString(key, "");
    }
}
