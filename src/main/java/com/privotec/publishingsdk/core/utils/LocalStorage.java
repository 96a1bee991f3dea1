package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values that the SDK keeps across runs, in the app's private preferences.
 */
public class LocalStorage {
    /**
     * All instances share this one preferences file, so a key set through one is seen by every
     * other.
     */
    private static final String PREFERENCES_NAME = "psdkLocalStorage";
    private final SharedPreferences mPreferences;

    public LocalStorage(Activity activity) {
        mPreferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        // apply() changes the in-memory value at once and writes the file in the background.
        mPreferences.edit().putLong(key, value).apply();
    }
}
