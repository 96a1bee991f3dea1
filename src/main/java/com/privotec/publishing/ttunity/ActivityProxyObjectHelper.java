package com.privotec.publishing.ttunity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands each activity callback to the proxy classes that the manifest names: every application
 * meta-data entry whose value is "UnityPlayerActivityProxy" names a class whose static method of
 * the same name and parameters is called, when it has one.
 */
public class ActivityProxyObjectHelper {
	private static final String TAG = ActivityProxyObjectHelper.class.getSimpleName();
	private static final String PROXY_MARKER = "UnityPlayerActivityProxy";
	private final List<Class<?>> mProxyClasses = new ArrayList<Class<?>>();

	public ActivityProxyObjectHelper(Activity activity) throws PackageManager.NameNotFoundException {
		// Throws when the package's own info cannot be read. The caller has to handle that.
		ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		Bundle metaData = info.metaData;
		// With no meta-data there are no proxies, and every callback does nothing.
		if (metaData == null) {
			return;
		}
		// Proxies are called in the bundle's key order, which is not fixed.
		for (String key : metaData.keySet()) {
			// Bundle.getString gives null for a value that is not a string, so such entries are
			// skipped.
			if (PROXY_MARKER.equals(metaData.getString(key))) {
				try {
					// The meta-data key must be the fully qualified class name. An unknown class
					// is logged and skipped.
					mProxyClasses.add(Class.forName(key));
				} catch (ClassNotFoundException e) {
					Log.e(TAG, "proxy class not found: " + key);
				}
			}
		}
	}

	private void invoke(String methodName, Class<?>[] types, Object... args) {
		for (Class<?> proxy : mProxyClasses) {
			Method method;
			try {
				// getMethod finds only public methods, and the parameter types must match exactly:
				// int.class, not Integer.class.
				method = proxy.getMethod(methodName, types);
			} catch (NoSuchMethodException e) {
				continue;
			}
			try {
				// The receiver is null, so only static methods work. Boxed int and boolean
				// arguments are unboxed by reflection.
				method.invoke(null, args);
			} catch (Exception e) {
				// A failing proxy is logged and the remaining proxies are still called.
				Log.e(TAG, proxy.getName() + "." + methodName + " failed: " + e);
			}
		}
	}

	public void invokeZeroParameterMethod(String methodName) {
		// Looks up a public static method with no parameters by name, e.g. "onResume".
		invoke(methodName, new Class<?>[0]);
	}

	public void onCreate(Bundle savedInstanceState) {
		invoke("onCreate", new Class<?>[] { Bundle.class }, savedInstanceState);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		invoke("onActivityResult", new Class<?>[] { int.class, int.class, Intent.class }, requestCode, resultCode, data);
	}

	public void onNewIntent(Intent intent) {
		invoke("onNewIntent", new Class<?>[] { Intent.class }, intent);
	}

	public void onSaveInstanceState(Bundle outState) {
		invoke("onSaveInstanceState", new Class<?>[] { Bundle.class }, outState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		invoke("onRestoreInstanceState", new Class<?>[] { Bundle.class }, savedInstanceState);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		invoke("onConfigurationChanged", new Class<?>[] { Configuration.class }, newConfig);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		invoke("onWindowFocusChanged", new Class<?>[] { boolean.class }, hasFocus);
	}

	public void onKeyDown(int keyCode, KeyEvent event) {
		invoke("onKeyDown", new Class<?>[] { int.class, KeyEvent.class }, keyCode, event);
	}

	public void onKeyUp(int keyCode, KeyEvent event) {
		invoke("onKeyUp", new Class<?>[] { int.class, KeyEvent.class }, keyCode, event);
	}

	public void onTrimMemory(int level) {
		invoke("onTrimMemory", new Class<?>[] { int.class }, level);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		invoke("onRequestPermissionsResult", new Class<?>[] { int.class, String[].class, int[].class }, requestCode, permissions, grantResults);
	}
}
