package com.privotec.mobile.acs.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the ACS services keep by key across runs, in the app's private preferences.
 */
public class UserDataService {
	private final SharedPreferences mPreferences;

	public UserDataService(Context context) {
		// A preferences file of its own, apart from the billing's "inAppPurchases" file.
		mPreferences = context.getSharedPreferences("acsUserData", Context.MODE_PRIVATE);
	}

	/**
	 * Null when nothing is kept under the key.
	 */
	public String get(String key) {
		return mPreferences.getString(key, null);
	}

	public void put(String key, String value) {
		// apply() writes to disk in the background; get() sees the value at once.
		mPreferences.edit().putString(key, value).apply();
	}
}
