/*
 * Provides AdMob banners to the banner system through fields and helpers inherited from
 * AdsService. The constructor stores the ad key, orientation, connectivity array and an optional
 * AOL One site id. reloadConfiguration chooses the refresh mode and builds the AdView on the UI
 * thread; loadAd and requestNewAd then send requests from createAdRequest, which applies audience,
 * consent and content-rating settings. The listener reports ready or failed to the delegate once
 * per request and logs clicks to analytics. show and hide attach and detach the view, while
 * unityShow and unityHide run them on the UI thread and block the caller until they finish.
 */
package com.privotec.publishingsdk.banners;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.millennial.MillennialAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConsentInstructor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMobAdsService extends AdsService {

    private final String mOrientation;
	/**
	 * Null unless the "aolOne" extra holds exactly one value; while null, no Millennial extras are
	 * added to requests.
	 */
	private String mAolOneSiteId;

	public AdMobAdsService(boolean[] connectivity,
						   String adKey,
						   String nameForAnalytics,
						   String orientation,
						   JSONObject extras) {
		mAdReady = false;
		mAdkey = adKey;
		mResponseSent = false;
		// The array itself is stored, so loadAd sees later changes to element 0 made by its owner.
		mConnectivity = connectivity;
		TAG = nameForAnalytics;
		mOrientation = orientation;

        mClickReported = false;
		if (null != extras) {
			try {
				if (extras.has("aolOne")) {

					JSONArray aolOneValues = extras.getJSONArray("aolOne");
					// An array of two values is ignored, as is an empty one.
					if (null != aolOneValues && 1 == aolOneValues.length()) {
						mAolOneSiteId = aolOneValues.getString(0);
					}
				}
			} catch (JSONException e) {
				// On a parse error the site id stays null and construction goes on.
				Log.e(TAG, "failed parsing admob extra values. exception - " + e.getMessage());
			}
		}
	}
	
	@Override
	public void initialize(BannersInternalDelegate delegate,
			BannersConfiguration configuration,
			PublishingSDKAppInfo appInfo,
			BlockingView blockingView,
			ViewGroup adContainerLayout) {
		super.initialize(delegate, configuration, appInfo, blockingView,
				adContainerLayout);
	}
	
	@Override
	public void reloadConfiguration() {
       // An adDisplayTime of 0 (the default is 30) selects server refresh, which is kept only when
       // AdMob is the sole configured provider; with 0 and another network configured it ends up
       // false.
       mRefreshAdsByServer = 0 == mConfig.getInt("adDisplayTime", 30);
	    if (mRefreshAdsByServer && !onlyAdMobIsConfigured())
	    {
	        mRefreshAdsByServer = false;
	    }
		
		// The AdView is created on the UI thread.
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				initBannerAds();
			}
		});
	}

    private boolean onlyAdMobIsConfigured() {
        // Returns false when no banners service is registered.
        BannersImpl banners = ServiceManager.instance().getBanners();
        if (banners != null) {
            return banners.onlyAdMobIsConfigured();
        }
        return false;
    }

	@Override
	protected void initBannerAds()
	{
	    super.initBannerAds();
		mAdView = new AdView(mAppInfo.getActivity());
		mAdView.setAdUnitId(mAdkey);
		switch (Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation))
		{
		case BannerSizeLarge:
			mAdSize = AdSize.LEADERBOARD;
			break;
			
		case BannerSizeMedium:
			mAdSize = AdSize.FULL_BANNER;
			break;
		default:
			mAdSize = AdSize.BANNER;
			break;
		}
		// The chosen size is kept because show uses its width and height to lay out the view.
		mAdView.setAdSize(mAdSize);
		// The view stays disabled until loadAd enables it.
		mAdView.setEnabled(false);
		mAdView.setAdListener(new AdListener() {

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.v(TAG, "banners: AdMobAdsService onBannerFailed");
				mAdReady = false;
				mClickReported = false;
				// A failure reaches the delegate once per request, but in server-refresh mode
				// every failure is passed on.
				if (!mResponseSent || mRefreshAdsByServer)
				{
					mResponseSent = true;
					mDelegate.onBannerFailed(AdMobAdsService.this);
				}
			}

			@Override
			public void onAdLoaded() {
			    AdMobAdsService.this.logAnalytics("Ad Received");

				Log.v(TAG, "banners: AdMobAdsService onBannerReady");
                mClickReported = false;
				mAdReady = true;
				// Only the first load after a request notifies the delegate; later loads without a
				// new request just set mAdReady.
				if (!mResponseSent)
				{
					mResponseSent = true;
					mDelegate.onBannerReady(AdMobAdsService.this);
				}					
			}
			
			@Override
			public void onAdOpened()
			{
                // A click is logged once per opened ad; onAdLeftApplication logs only if this has
                // not, then clears the flag so the next click counts.
                if (!mClickReported) {

                    AdMobAdsService.this.logAnalytics("Ad Click");
                    mClickReported = true;
                }
			}
			
			@Override 
			public void onAdLeftApplication()
			{
			    if (!mClickReported) {

	                AdMobAdsService.this.logAnalytics("Ad Click");
			    }
                mClickReported = false;
			}
			
		});
	}

	@Override
	public boolean loadAd() {
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd");
		boolean result = true;
		// Returns false before initBannerAds has built the view or while element 0 of the
		// connectivity array is false; unlike requestNewAd, it neither logs a request nor resets
		// mResponseSent.
		if (null != mAdView && mConnectivity[0])
		{
			mAdView.setEnabled(true);
			AdRequest adRequest = createAdRequest();
			mAdView.loadAd(adRequest);

			Log.v(TAG, "banners: " + this.getClass().getSimpleName()
					+ ".loadAd return true");
		} else
		{
			Log.v(TAG, "banners: " + this.getClass().getSimpleName()
					+ ".loadAd return false (not initialized)");
			result = false;
		}
		return result;
	}

	@Override
	public boolean show() {
		// Repeat calls return true without adding the view again.
		if (mShown)
		{
			Log.v(TAG, "banners: " + this.getClass().getSimpleName()
					+ ".show already shown");
			return true;
		}
		mShown = addAdViewToLayout(mAdView, mAdSize.getWidth(), mAdSize.getHeight());
		Log.v(TAG, "banners: " + this.getClass().getSimpleName()
				+ ".show return: " + mShown);
		return mShown;
	}
	
    // Runs show() on the UI thread and blocks until it has finished.
    public boolean unityShow()
    {
        // A one-element array lets the runnable hand its result back to this thread.
        final boolean []booleanHolder = new boolean[1];
        booleanHolder[0] = false;
        
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Here this is the runnable, the same monitor the caller holds while posting;
                // since wait releases it, notify cannot come before the caller is waiting. Callers
                // must be off the UI thread: there runOnUiThread runs the task at once, notify
                // precedes wait, and the wait never ends.
                synchronized(this) {
                    booleanHolder[0] = show();
                    notify();
                }
            }
        };
        
        synchronized(runnable) {
            mAppInfo.getActivity().runOnUiThread(runnable);
            try {
                runnable.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted wait reports false whatever show returned.
                booleanHolder[0] = false;
            } 
        }
        Log.d(TAG, "unityShow return with " + Boolean.toString(booleanHolder[0]));
        
        return booleanHolder[0];
    }
	
	private AdRequest createAdRequest()
	{
		AdRequest.Builder builder = new AdRequest.Builder();
		boolean tagForChildDirectedTreatment = false;
		final GlobalData.AudienceMode audienceMode = ((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();

		// Both children audience modes mark the request as child-directed.
		if (audienceMode == GlobalData.AudienceMode.CHILDREN ||
				audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN) {
			tagForChildDirectedTreatment = true;
		}
		Log.v(TAG, "AdmobAdsProvider addExtrasToRequest tagForChildDirectedTreatment - "
				+ (tagForChildDirectedTreatment ? "YES" : "NO"));
		builder.tagForChildDirectedTreatment(tagForChildDirectedTreatment);

		if (null != mAolOneSiteId) {
			Bundle bundle = new Bundle();
			bundle.putString("dcn", mAolOneSiteId );
			builder.addNetworkExtrasBundle(MillennialAdapter.class, bundle);
		}

		// The AdMob extras bundle is made only when one of the settings below needs it, so with no
		// filtering tag, consent given and UA mode off, no bundle is added.
		Bundle bundleToCover = null;
		ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
		// Runs before the admob consent check below.
		consentInstructor.setConsentToAllProviders();

		String adFilteringTag = ((GlobalData) ServiceManager.instance().getGlobalData()).getAdmobFilteringTag();
		if (adFilteringTag != null) {

			bundleToCover = new Bundle();
			bundleToCover.putString("max_ad_content_rating", adFilteringTag);
		}

		// Without consent for admob, npa "1" asks AdMob for non-personalized ads.
		if (!consentInstructor.shouldConsent("admob"))
		{
			if (null == bundleToCover) {
				bundleToCover = new Bundle();
			}
			Log.v(TAG, "createAdRequest npa - 1");
			bundleToCover.putString("npa", "1");
		}

		// In UA mode the request is tagged as under the age of consent.
		if (consentInstructor.isUAMode()) {

			if (null == bundleToCover) {
				bundleToCover = new Bundle();
			}
			Log.v(TAG, "createAdRequest tag_for_under_age_of_consent - true");
			bundleToCover.putBoolean("tag_for_under_age_of_consent", true);
		}
		if (null != bundleToCover) {

			builder.addNetworkExtrasBundle(AdMobAdapter.class, bundleToCover);
		}
		return builder.build();
	}

	@Override
	public void hide()
	{
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide");
		if (null != mAdView) {
			Log.v(TAG, "banners: " + this.getClass().getSimpleName()
					+ ".hide mWebView != null");
			mAdView.setEnabled(false);
			if (null != mAdContainerLayout)
			{
				mAdContainerLayout.removeView(mAdView);
				 // The blocking view is removed only when it sits in this same container.
				 if (mBlockingView.getParent() == mAdContainerLayout)
		            {
		                Log.v(TAG, "banners: " + this.getClass().getSimpleName()
		                        + ".hide remove mBlockingView from layout");
		               
		                mAdContainerLayout.removeView(mBlockingView);
		            }
			}
		}
		// Reset even when no view exists, so the next show adds the view again.
		mShown = false;
	}

    public void unityHide() {
        // Uses the same lock-and-wait handshake as unityShow, with no result; an interruption is
        // only printed.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    hide();
                    notify();
               }
           }
       };

       synchronized(runnable) {
           mAppInfo.getActivity().runOnUiThread(runnable);
           try {
               runnable.wait();
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
       }
   }
	
	@Override
	public void requestNewAd()
	{
		// Does nothing until initBannerAds has built the view.
		if (null != mAdView)
	    {
	        logAnalytics("Ad Request");
		    
			// Clearing this lets the next load or failure reach the delegate.
			mResponseSent = false;
			Log.v(TAG, "banners: " + this.getClass().getSimpleName()
					+ ".requestNewAd");
			AdRequest adRequest = createAdRequest();
			mAdView.loadAd(adRequest);
		}
	}

    private AdSize mAdSize;
	private AdView mAdView;
	private boolean mRefreshAdsByServer;
	/**
	 * True once the delegate has been told of ready or failure for the current request.
	 */
	private boolean mResponseSent;
    private boolean mClickReported;
}
