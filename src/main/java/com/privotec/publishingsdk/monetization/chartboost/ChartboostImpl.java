/*
 * Chartboost interstitial source that turns fetched configuration into a started Chartboost
 * session and reports each configured location's state to a LocationInternalDelegate. When a fetch
 * yields a non-empty id and signature, it posts to mInitializeAdHandler. That handler's
 * initializeAd starts TTChartboost and registers one TTChartboostDelegate, whose didInitialize
 * then caches every location. Caching runs from cacheChartboost through cacheAd on the UI thread
 * and ends in onLocationLoaded or onLocationFailed from the cache callbacks, and a failed load is
 * retried after 60000 ms. A second connectivity receiver reports all locations as failed when
 * offline, and as loaded where an interstitial is cached when back online.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostImpl extends Source implements ConfigurationFetcherDelegate {
	
	private static final String TAG = ChartboostImpl.class.getSimpleName();
	private static final String CONFIG_KEY_CHARTBOOST = "chartboost";
	private static final String CONFIG_KEY_CHARTBOOST_ID = "chartboostId";
	private static final String CONFIG_KEY_CHARTBOOST_SIGNATURE = "chartboostSignature";
	private static final String LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL = "chartboostEnableInterstitial";
	
	/**
	 * Acts only once Chartboost has finished initializing; before that, connectivity changes
	 * report nothing for any location.
	 */
	protected final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (ChartboostImpl.this) {
				if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
					if (TTChartboost.isChartboostInitialized()) {
						// Every configured location gets the no-internet error, whether or not it
						// had an interstitial cached.
						for (String location:mChartboostLocations) {
							if (mDelegate != null) {
								mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_NO_INTERNET_CONNECTION_ERROR, ChartboostImpl.this);
							}
						}
					}
				} else if (TTChartboost.isChartboostInitialized()){
					for (String location:mChartboostLocations) {
						// Only locations whose interstitial is already in the Chartboost cache are
						// announced; the rest wait for the cache callbacks.
						if (mDelegate != null && TTChartboost.hasInterstitial(location)) {
							mDelegate.onLocationLoaded(location, ChartboostImpl.this);
						}
					}
				}
			}
		}
		
	};
	
	private final PublishingSDKAppInfo mAppInfo;
	
	
	private final ConfigurationFetcherHelper mConfigurationFetcher;
	/**
	 * Locations with a cacheInterstitial request in flight. cacheAd skips them so a location is
	 * not requested twice, and both cache callbacks remove the entry.
	 */
	private final Set<String> mLocationsAreCaching;
	/**
	 * Receives every loaded, failed, shown, clicked and closed report; setDelegate can replace it
	 * after construction.
	 */
	private LocationInternalDelegate mDelegate;

	private Set<String> mChartboostLocations;

	private String mChartboostId;

	private String mChartboostSignature;
	private TTChartboostDelegate mTTChartboostDelegate;

	/**
	 * Stays false until the first configuration fetch reads the interstitial switch, which itself
	 * defaults to true when absent.
	 */
	private boolean mEnabledInterstitial = false;
	/**
	 * Set only by the didInitialize callback, not by TTChartboost.init, so no location is cached
	 * until Chartboost confirms start-up.
	 */
	private boolean mInitialized = false;
	
	private  ChartboostImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, LocationInternalDelegate delegate) {
		super(appInfo);
		mDelegate = delegate;
		mAppInfo = appInfo;
		
		mChartboostLocations = new HashSet<String>();
		// This object is passed as the fetcher's delegate, which is how onConfigurationFetched is
		// reached.
		mConfigurationFetcher = new ConfigurationFetcherHelper(config, CONFIG_KEY_CHARTBOOST, this);
		mLocationsAreCaching = new HashSet<String>();
		appInfo.getActivity().registerReceiver(this.mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		// Runs the base cleanup first, which unregisters the base receiver, then removes this
		// class's own receiver; both were registered during construction.
		super.onDestroy();
		mAppInfo.getActivity().unregisterReceiver(mConnReceiver);
	}
	
	private void initializeAd()
	{
		TTChartboost.init(mChartboostId, mChartboostSignature, mAppInfo.getActivity());
		
		// Creates and adds the delegate only once per instance, so repeated initializeAd calls do
		// not register duplicate callbacks.
		if(null == mTTChartboostDelegate){
			mTTChartboostDelegate = new TTChartboostDelegate() {

				@Override
				public void didInitialize() {
					mInitialized = true;
					for (String location:mChartboostLocations) {
						// Caches each location without delay once Chartboost has started.
						cacheChartboost(location, 0);
					}					
				}

				@Override
				public void didCacheInterstitial(String location) {
					
					synchronized (ChartboostImpl.this) {
						mLocationsAreCaching.remove(location);
						
					}
					
					// Drops the result without a report for locations no longer configured.
					if (mChartboostLocations.contains(location)) {
						// A successfully cached ad is still reported as a failure if the source or
						// interstitials were switched off after the request was made.
						if (mEnabled && mEnabledInterstitial) {
							Log.v(TAG, "didCacheInterstitial, location:" + location);
							mDelegate.onLocationLoaded(location, ChartboostImpl.this);
						} else {
							Log.v(TAG, "didCacheInterstitial, location:" + location + ". report failure mEnabled: " + mEnabled + ", mEnabledInterstitial" + mEnabledInterstitial);
							mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
						}
					}
					
				}

				@Override
				public void didClickInterstitial(String location) {
					Log.v(TAG, "didClickInterstitial, location:" + location);
					mDelegate.onClicked(location, ChartboostImpl.this);
				}

				@Override
				public void didCloseInterstitial(String location) {
					// Only logged; onClosed is sent from the dismiss callback below.
					Log.v(TAG, "didCloseInterstitial, location:" + location);				
				}

				@Override
				public void didDismissInterstitial(String location) {
					Log.v(TAG, "didDismissInterstitial, location:" + location);
					mDelegate.onClosed(location, ChartboostImpl.this);
				}

				@Override
				public void didDisplayInterstitial(String location) {
					// Logs two events: an adShow event with the display details, and an internal
					// impression event with the location.
					if(ServiceManager.instance().getAnalytics() != null){
						JSONObject params = new JSONObject();
						JSONObject displayValues = new JSONObject();
						try {
							params.put("location", location);
							displayValues.put("adProvider", "chartboost");
				        	displayValues.put("adProviderVersion", "NA");
				        	displayValues.put("adType", "INTERSTITIAL");
				        	displayValues.put("adStatus", "SHOWN");
				        	displayValues.put("rvShown", 0);
				        	displayValues.put("interShown", 0);
				        	displayValues.put("bannerShown", 0);
				        	displayValues.put("location", location);
				        	if(ServiceManager.instance().getAnalytics() != null){
				        		ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", displayValues, false, true);
				        	}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Logged even when building the JSON threw, in which case params may lack
						// the location.
						ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Chartboost Impression", params, false, true);
					}
					Log.v(TAG, "didDisplayInterstitial, location:" + location);
					mDelegate.onShown(location, ChartboostImpl.this);
				}

				@Override
				public void didFailToLoadInterstitial(String location,
						int errorCode) {
					synchronized (ChartboostImpl.this) {
						mLocationsAreCaching.remove(location);
						
					}
					
					// TTChartboost passes error.ordinal(), so the codes are compared against enum
					// ordinals; these three errors are additionally reported through onShowFailed.
					if ((errorCode == CBError.CBImpressionError.ERROR_PLAYING_VIDEO.ordinal()) 
					   || (errorCode == CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE.ordinal())
					   || (errorCode == CBError.CBImpressionError.WRONG_ORIENTATION.ordinal())) {
						
						mDelegate.onShowFailed(location, this);
					}
					
					if (mChartboostLocations.contains(location)) {
						Log.v(TAG, "didFailToLoadInterstitial, location:" + location + ", error: " + errorCode);
						mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
						// Reports each failed load and schedules a new attempt 60000 ms later, so
						// the attempts repeat for as long as loading keeps failing.
						cacheChartboost(location, 60000);
					}
				}

			
			};
			TTChartboost.addDelegate(mTTChartboostDelegate);
		}
		// mEnabled becomes true here, while mInitialized stays false until didInitialize fires.
		mEnabled = true;
	}

	
	//==============================================================================
	//
	//		ConfigurationFetcherDelegate methods
	//
	//==============================================================================
	@Override
	public void onConfigurationFetched(boolean succeed) {
		// The three flag branches below exclude each other. For example, a first fetch with both
		// keys set and mInitialized false posts message 1. A later valid fetch only re-enables a
		// disabled source, and an invalid fetch disables an initialized, enabled one.
		boolean isValid = true;
		mChartboostId = mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_ID);
		mChartboostSignature = mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_SIGNATURE);
		mEnabledInterstitial = mConfigurationFetcher.getBool(LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL,true);
		
		if (mChartboostId == null || mChartboostId.isEmpty() || mChartboostSignature == null || mChartboostSignature.isEmpty()) {
			isValid = false;
		}
		
		if (isValid&&!mInitialized) {
			// Posting through the handler makes initializeAd run on the handler's thread rather
			// than the thread delivering this callback.
			mInitializeAdHandler.obtainMessage(1).sendToTarget();
		} else if (isValid&&!mEnabled) {
			mEnabled = true;
		} else if (!isValid&&mInitialized&&mEnabled) {
			mEnabled = false;
		} 
		
		// The first fetch reports nothing. Each later fetch first reports every location as
		// failed, then recaches it if Chartboost is initialized, so the delegate sees a failure
		// followed by a fresh result.
		boolean report = true;
		
		if (mFirstConfigurationFetched) {
			report = false;
		}
		
		mFirstConfigurationFetched = false;
		for (String location:mChartboostLocations) {
			if (report) {
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
			}
			
			if (mInitialized) {
				cacheChartboost(location, 0);
			}
		}
	}

	@Override
	public void onConnectivityChanged() {
				
	}

	
	
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs this object; any message it receives runs initializeAd.
     */
    public final Handler mInitializeAdHandler = new Handler()
    {

        public void handleMessage( Message msg )
        {
        	Log.v(TAG, "InitializeAd handler");
        	initializeAd();
        }
    };
	
   
	//==============================================================================
	//
	//		Source methods
	//
	//==============================================================================
    
    @Override
	public void setLocations(Map<String, Set<String>> locations) {
		// Only the chartboost entry matters; a map without it leaves the current locations
		// untouched.
		Set<String> chartboostLocations = locations.get(CONFIG_KEY_CHARTBOOST);
		if (chartboostLocations != null) {
			for (String location:mChartboostLocations) {
				if (!chartboostLocations.contains(location)) {
					// Locations missing from the new set are reported as obsolete before they are
					// dropped; new locations are not cached here.
					mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR, this);
				} 
			}
			// Keeps the caller's set itself rather than a copy, so clearLocations later empties
			// that same set.
			mChartboostLocations = chartboostLocations;
		}
	}

	@Override
	public void clearLocations() {
		for (String location:mChartboostLocations) {
			mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
		}
		mChartboostLocations.clear();
	}
    
    
	private void cacheChartboost(final String location, final long delay) {
		
		// Moves to the UI thread, so the delayed case builds its Handler on the main looper.
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A delay of 0 or less caches at once; otherwise the attempt is posted, for
				// example 60000 ms after a failed load.
				if (delay <= 0) {
					cacheAd(location);
				} else {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							cacheAd(location);
						}
					}, delay);
				}
			}
		});
		
	}
	
	private boolean cacheAd(final String location) {
		Log.v(TAG, "cacheAd, location:" + location + ", mInitialized: " + mInitialized + ", mEnabled: " + mEnabled + ", mEnabledInterstitial: " + mEnabledInterstitial);
		// All four conditions must hold; otherwise nothing is reported and the method returns
		// false.
		if (mChartboostLocations.contains(location) && mInitialized && mEnabled && mEnabledInterstitial) {
			if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.v(TAG, "cacheAd on ui thread, location:" + location);
						// Reports at once when an interstitial is already cached. The else branch
						// also runs if mInitialized became false before this runnable ran, and
						// then the report follows the enabled flags.
						if (mInitialized && !TTChartboost.hasInterstitial(location)) {
							if (!mLocationsAreCaching.contains(location)) {
								mLocationsAreCaching.add(location);
								TTChartboost.cacheInterstitial(location);
							}
						} else {
							if (mEnabled && mEnabledInterstitial) {
								mDelegate.onLocationLoaded(location, ChartboostImpl.this);
							} else {
								mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
							}
						}
						
					}
				});
				
				// True only means a UI-thread check was scheduled, not that an ad was loaded.
				return true;
			} else {
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
			}
		} 
		
		return false;
	}

	public boolean isLocationReady(String location) {
		// Unlike show, this does not check that the location is configured.
		if (Utils.isNetworkAvailable(mAppInfo.getActivity()) && mInitialized && mEnabled  && mEnabledInterstitial) {
			return TTChartboost.hasInterstitial(location);
		}
		return false;
	}

	public boolean show(String location) {
		if (Utils.isNetworkAvailable(mAppInfo.getActivity()) && mChartboostLocations.contains(location) && mInitialized && mEnabled && mEnabledInterstitial) {
			// Passing the delegate adds it to TTChartboost's per-location list, which routes the
			// display, click and dismiss callbacks back here.
			TTChartboost.showInterstitial(location, mTTChartboostDelegate);
			// Right after the display is requested, the location is reported through
			// onLocationFailed with the used error.
			mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR, this);
			return true;
		}
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}
	
	@Override
	public boolean isClosedByBackButton() {
		return false;
	}

	public void setDelegate(LocationInternalDelegate delegate) {
		this.mDelegate = delegate;
		
	}
}
