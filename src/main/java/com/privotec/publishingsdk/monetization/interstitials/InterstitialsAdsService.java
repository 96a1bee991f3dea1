/*
 * Abstract base for interstitial ad providers. It holds the provider tag, the ad unit key, the app
 * info, the event delegate, the connectivity flags, the configuration fetcher and the attribute
 * text, all set once in the constructor. Subclasses implement cacheAd, show and stopAds.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

public abstract class InterstitialsAdsService {

	protected final String TAG;
	protected final String mAdKey;
	protected final PublishingSDKAppInfo mAppInfo;
	protected final LocationInternalDelegate mDelegate;
	protected final boolean[] mConnectivity;
	protected final ConfigurationFetcherHelper mConfigurationFetcher;
	/**
	 * Starts false and is not final; getCached unboxes it to a primitive.
	 */
	protected Boolean mCached;
	protected final String mAttributes;

	public InterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcher, String adKey, String providerTAG, LocationInternalDelegate delegate, String attributes) {
		TAG = providerTAG;
		mAdKey = adKey;
		mAppInfo = appInfo;
		mDelegate = delegate;
		mConnectivity = connectivity;
		mConfigurationFetcher = configurationFetcher;
		mCached = false;
		mAttributes = attributes;
	}

	/**
	 * The provider tag serves both as the log tag and as the name returned here.
	 */
	public String getName(){
		return TAG;
	}
	
	public String getAdKey() {
		return mAdKey;
	}
	
	public boolean getCached() {
		return mCached;
	}

	public String getAttributes() {
		return mAttributes;
	}

	public abstract boolean cacheAd();
	public abstract void show();
	public abstract void stopAds();
}
