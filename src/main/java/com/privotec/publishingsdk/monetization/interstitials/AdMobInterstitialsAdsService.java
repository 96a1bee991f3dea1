/*
 * Loads and shows Google Mobile Ads interstitials and reports load, show, click and close events
 * to a LocationInternalDelegate. The constructor turns per-network attribute values into mediation
 * extras bundles, then schedules creation of the InterstitialAd on the UI thread. cacheAd builds a
 * request from those extras plus the audience and consent settings and loads it, and show displays
 * the ad once it has loaded. The mAdReady flag is set by the listener callbacks and stops cacheAd
 * from requesting another ad while one is loaded. stopAds detaches the listener and drops the ad
 * on the UI thread.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.millennial.MillennialAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.vungle.mediation.VungleExtrasBuilder;
import com.vungle.mediation.VungleInterstitialAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMobInterstitialsAdsService extends InterstitialsAdsService implements InterstitialsAdsProviders {

	private InterstitialAd mInterstitial;
	/**
	 * True from onAdLoaded until the next close or load failure; while it is set, cacheAd sends no
	 * new request.
	 */
	private boolean mAdReady;
	/**
	 * Cleared when an ad opens and set when the user leaves the app from it, so onAdClosed can
	 * tell the delegate whether the shown ad was clicked.
	 */
	private boolean mAdWasClicked;
	private Bundle mExtras;
	private Bundle mVungleExtras;

	public AdMobInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcher, String adKey, String providerTAG, LocationInternalDelegate delegate, JSONObject attributes) {
		// The base class keeps the attributes as JSON text, or null when none were given.
		super(appInfo, connectivity, configurationFetcher, adKey, providerTAG, delegate, (attributes == null) ? null : attributes.toString());
		Log.v(TAG, "interstitial create AdMobInterstitialsAdsService: " + adKey);
		mAdReady = false;

		try {
			if (attributes != null) {
				mExtras = new Bundle();
				// A network's value is used only when its array has exactly one entry:
				// {"aolOne":["x"]} stores "x" under "dcn", while an array with two entries is
				// ignored.
				if (attributes.has("aolOne")) {
					JSONArray vals = attributes.getJSONArray("aolOne");
					if (vals != null) {
						if (vals.length() == 1) {
							mExtras.putString("dcn", vals.getString(0));
						}
					}
				}

				if (attributes.has("applovin")) {
					JSONArray vals = attributes.getJSONArray("applovin");
					if (vals != null) {
						if (vals.length() == 1) {
							mExtras.putString("alPlacement", vals.getString(0));
						}
					}
				}

				// Vungle placements come from the configuration fetcher, not from the attribute values
				if (attributes.has("vungle")) {
					JSONArray vals = attributes.getJSONArray("vungle");
					if (vals != null) {
						String[] vungleExtrasArr = ServiceManager.instance().getConfigurationFetcher().getVunglePlacements();
						// When the placement list is empty, mVungleExtras stays null and requests
						// carry no Vungle bundle.
						if (vungleExtrasArr.length > 0) {
							mVungleExtras = new VungleExtrasBuilder(vungleExtrasArr).build();
						}
					}
				}
			}
		}
		catch (JSONException e) {
			// A parse error skips the networks not yet read, but the ad is still initialized
			// below.
			Log.e(TAG, "failed parsing admob extra values. exception - " + e.getMessage());
		}

		initializeAd();
	}

	private AdRequest createAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		GlobalData.AudienceMode audienceMode = ((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();
		// Both the CHILDREN and MIXED_CHILDREN audience modes mark the request as child-directed.
		boolean childDirected = (audienceMode == GlobalData.AudienceMode.CHILDREN || audienceMode==GlobalData.AudienceMode.MIXED_CHILDREN);
		
		Log.v(TAG, "AdMobInterstitialsAdsService createAdRequest tagForChildDirectedTreatment - " + childDirected);
		builder.tagForChildDirectedTreatment(childDirected);

		if (mExtras != null) {
			// mExtras goes to the Millennial adapter only when it holds "dcn"; an applovin
			// placement on its own is never attached to the request.
			if (mExtras.containsKey("dcn")) {
				builder.addNetworkExtrasBundle(MillennialAdapter.class, mExtras);
			}
		}

		if (mVungleExtras != null) {
			builder.addNetworkExtrasBundle(VungleInterstitialAdapter.class, mVungleExtras);
		}

		ConsentInstructor consentInstructor = (ConsentInstructor)ServiceManager.instance().getConsentInstructor();
		// Consent is applied to all providers before shouldConsent is asked about AdMob.
		consentInstructor.setConsentToAllProviders();
		
		String tag = ((GlobalData)ServiceManager.instance().getGlobalData()).getAdmobFilteringTag();
		// The AdMob bundle is created only when needed, so it is attached only if a content rating
		// tag, the non-personalized flag or the under-age flag applies.
		Bundle extras = null;
		if (tag != null) {
			extras = new Bundle();
			extras.putString("max_ad_content_rating", tag);
		}
		
		if (!consentInstructor.shouldConsent("admob")) {
			if (extras == null)
				extras = new Bundle();
			Log.v(TAG, "createAdRequest npa - 1");
			// When AdMob has no consent, "npa" set to "1" asks for non-personalized ads.
			extras.putString("npa", "1");
		}

		if (consentInstructor.isUAMode()) {
			if (extras == null)
				extras = new Bundle();
			Log.v(TAG, "createAdRequest tag_for_under_age_of_consent - true");
			extras.putBoolean("tag_for_under_age_of_consent",true);
		}
		
		if (extras != null) {
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}

		return builder.build();
	}

	private void initializeAd() {
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initializeAdOnUiThread();
			}
		});
	}
	
	private void initializeAdOnUiThread() {
		// Detaching the listener of the ad being replaced keeps it from delivering callbacks to
		// this service.
		if (mInterstitial!=null)
			mInterstitial.setAdListener(null);
		
		mInterstitial = new InterstitialAd(mAppInfo.getActivity());
		mInterstitial.setAdUnitId(mAdKey);		
		mInterstitial.setAdListener( new AdListener() {
			@Override
			public void onAdClosed() {
				Log.v(TAG, "interstitial onAdClosed");
				mAdReady = false;
				Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
				// The service is passed as the second argument only when the ad was clicked;
				// otherwise null is passed.
				mDelegate.onClosed(null, mAdWasClicked ? AdMobInterstitialsAdsService.this : null);
			}

			@Override
			public void onAdLoaded() {
				Log.v(TAG, "interstitial onAdLoaded " + mInterstitial.getMediationAdapterClassName());
				mAdReady = true;
				mDelegate.onLocationLoaded(null, AdMobInterstitialsAdsService.this);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.v(TAG, "interstitial onAdFailedToLoad with error: " + errorCode);
				mAdReady = false;
				mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AdMobInterstitialsAdsService.this);
			}

			@Override
			public void onAdOpened() {
				Log.v(TAG, "interstitial onAdOpened");
				mDelegate.onShown(null, AdMobInterstitialsAdsService.this);
				mAdWasClicked = false;
			}
		
			@Override
			public void onAdLeftApplication() {
				Log.v(TAG, "interstitial onAdLeftApplication");
				mDelegate.onClicked(null, AdMobInterstitialsAdsService.this);
				mAdWasClicked = true;
			}
		});
		
		
	}
	
	@Override
	public boolean cacheAd() {
		boolean ret = false;
		Log.v(TAG, "interstitial cacheAd");

		if (mInterstitial != null) {
			// When an ad is already loaded, this returns true without a new request. It returns
			// false when no ad object exists yet, or no longer exists after stopAds, and when
			// loadAd throws.
			if (!mAdReady) {
				Log.v(TAG, "interstitial createAdRequest");
				AdRequest adRequest = createAdRequest();

				try {
					mInterstitial.loadAd(adRequest);
				}
				catch (Exception e) {
					Log.e(TAG, "loadAd exception - " + e.getMessage());
					return ret;
				}
			}
			ret = true;
		}

		return ret;
	}

	@Override
	public void stopAds() {
		
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// After stopAds nothing builds a new ad, so cacheAd returns false and show reports
				// failure.
				if (mInterstitial!=null) {
					mInterstitial.setAdListener(null);
					mInterstitial = null; 
				}
			}
		});
	}

	@Override
	public void show() {
		// The ad's own isLoaded decides here, not mAdReady.
		if (mInterstitial != null && mInterstitial.isLoaded()) {
			mInterstitial.show();
		}
		else {
			mDelegate.onShowFailed(null, this);
		}
	}
}
