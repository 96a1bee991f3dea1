package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

/**
 * The host app as the services see it: its activity, id, version and cache folder.
 */
public class PublishingSDKAppInfo {
	private static final String TAG = PublishingSDKAppInfo.class.getSimpleName();
	private final Activity mActivity;

	/**
	 * The activity is held for this object's whole life, and every getter reads through it.
	 */
	public PublishingSDKAppInfo(Activity activity) {
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public String getAppId() {
		return mActivity.getPackageName();
	}

	public String getAppVer() {
		try {
			// Returns null, after logging, when the package lookup fails.
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getAppVer: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The external cache folder, where the install referrer is written too; the internal one when
	 * there is no external storage. No trailing slash.
	 */
	public String getCacheDir() {
		File dir = mActivity.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage isn't available, hence the
		// fallback to the internal folder.
		return (dir != null ? dir : mActivity.getCacheDir()).getAbsolutePath();
	}
}
