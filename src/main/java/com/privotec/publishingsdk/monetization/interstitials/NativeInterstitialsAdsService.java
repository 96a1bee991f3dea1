/*
 * Wraps an interstitial ad provider whose class is chosen by name at runtime. The constructor
 * loads and builds that class through reflection, passing the host activity, the ad key, this
 * object as the delegate, and the attributes. After that, cacheAd, stopAds and show are forwarded
 * to the provider. Provider callbacks come back here: they update the inherited mCached flag and
 * pass the event on to the inherited mDelegate, usually with this service as the sender in place
 * of the provider.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public class NativeInterstitialsAdsService extends InterstitialsAdsService implements LocationInternalDelegate{	
	/**
	 * Set only when every reflective step in createAdsProvider succeeds; on any logged failure it
	 * is left unassigned.
	 */
	InterstitialsAdsProviders mInterstitialsAdsProviders;
	
	public NativeInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcher, String adKey, String serviceName, String adProvider, LocationInternalDelegate delegate, JSONObject attributes) {		
		// The superclass receives the attributes as a JSON string, while the provider gets the
		// JSONObject itself; the provider is built only after super returns because
		// createAdsProvider reads the inherited mAppInfo.
		super(appInfo, connectivity, configurationFetcher, adKey, adProvider, delegate, attributes.toString());
		createAdsProvider(serviceName, adKey, attributes);
	}
	
	private void createAdsProvider(String serviceName, String adKey, JSONObject attributes) {
		Class<?> clazz = null;
		
		try {
			// The default class loader is tried first; a miss is only logged and the
			// ServiceManager loader is tried next, and if that also fails no provider is made.
			clazz = Class.forName(serviceName);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
		}
		
		if(clazz == null) {
			try {
				clazz = ServiceManager.instance().loadAdProviderClass(serviceName);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
				return;
			}
		}
		
		Constructor<?> ctor;
		
		try {
			// A provider class must declare a constructor with exactly this parameter list;
			// setAccessible lets a non-public one be used.
			ctor = clazz.getDeclaredConstructor(Activity.class, String.class, LocationInternalDelegate.class, JSONObject.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			return;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			return;
		}
		
		Object obj;
		
		try {
			// Passing this as the delegate routes every provider callback through the overrides
			// below.
			obj = ctor.newInstance(mAppInfo.getActivity(), adKey, this, attributes);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			return;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			return;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			return;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			return;
		}
		
		// The cast throws ClassCastException, which is not caught here, if the class does not
		// implement InterstitialsAdsProviders.
		mInterstitialsAdsProviders = (InterstitialsAdsProviders) obj;
	}
	
	@Override
	public boolean cacheAd() {
		return mInterstitialsAdsProviders.cacheAd();
	}
	
	@Override
	public void stopAds() {
		mInterstitialsAdsProviders.stopAds();
	}

	@Override
	public void show() {
		mInterstitialsAdsProviders.show();
	}	
	
	@Override
	public void onLocationLoaded(String location, Object sender) {
		// The flag is set before the delegate is told, so it is already true when the delegate
		// runs.
		mCached = true;
		
		mDelegate.onLocationLoaded(location, this);
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error, Object sender) {
		mCached = false;
		
		mDelegate.onLocationFailed(location, error, this);
	}

	@Override
	public void onShown(String location, Object sender) {
		// After a show, or a failed show, the ad no longer counts as cached.
		mCached = false;
		
		mDelegate.onShown(location, this);
	}
	
	@Override
	public void onShowFailed(String location, Object sender) {
		mCached = false;
		
		mDelegate.onShowFailed(location, this);
	}
	
	@Override
	public void onClosed(String location, Object sender) {
		// A null sender stays null and any other is replaced by this service; mCached is left as
		// it was.
		mDelegate.onClosed(location, sender == null ? null : this);
	}
	
	@Override
	public void onClicked(String location, Object sender) {
		// Unlike the other callbacks, the provider's own sender is passed through unchanged.
		mDelegate.onClicked(location, sender);
	}
	
}
