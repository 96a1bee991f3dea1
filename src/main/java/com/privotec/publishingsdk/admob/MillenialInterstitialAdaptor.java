/*
 * Serves AdMob custom-event interstitial requests with com.millennialmedia interstitials.
 * requestInterstitialAd runs the same SDK setup on the UI thread as the banner adaptor, blocking
 * on this object's monitor until the job sets mSetUpRan. It then creates and loads an
 * InterstitialAd for mediationKey and installs mListener, which turns SDK events into AdMob
 * listener calls. showInterstitial must come after a request, because it reads the mInterstitial
 * and mActivity fields set there. A show that cannot happen is routed through mListener's
 * show-failure handler, and onDestroy drops only the ad reference.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.millennialmedia.AppInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class MillenialInterstitialAdaptor implements CustomEventInterstitial {
	private static final String TAG = MillenialInterstitialAdaptor.class.getSimpleName();
    private Activity mActivity;
    /**
     * Set by each request, read by showInterstitial and cleared in onDestroy.
     */
    private InterstitialAd mInterstitial;
    /**
     * Kept in a field so onShowFailed can reuse the same show-failure mapping for failures
     * detected here rather than by the SDK.
     */
    private InterstitialAd.InterstitialListener mListener;
    /**
     * Guarded by this object's monitor: cleared before the setup job is posted and set by the job
     * once it finishes, even after an exception.
     */
    private boolean mSetUpRan;
    
    @Override
	public void onDestroy() {
    	Log.d(TAG, "destroy");
        mInterstitial  = null;
	}

	@Override
	public void requestInterstitialAd(Context context, final CustomEventInterstitialListener interstitialListener, String mediationKey, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
		// The cast throws ClassCastException if the context is not an Activity; the Activity is
		// later needed for load, show and UI-thread posting.
		mActivity = (Activity)context;
		
		// Setup runs only while the SDK reports itself uninitialized; otherwise the request goes
		// straight to creating the ad.
		if(!MMSDK.isInitialized()) {
			mSetUpRan = false;
			mActivity.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					try {
						
						MMSDK.initialize(mActivity.getApplication());
						AppInfo appInfo = new AppInfo();
						
						GlobalData gData = (GlobalData) ServiceManager.instance().getGlobalData();
						GlobalData.AudienceMode audienceMode = gData.getAudience().getAudienceMode();
						
						// Only the CHILDREN and MIXED_CHILDREN audience modes send true; any other
						// mode, null included, sends false.
						boolean coppa = (audienceMode == GlobalData.AudienceMode.CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN);
						Log.v(TAG, "coppa flag value set to - " + coppa);
						
						appInfo.setCoppa(coppa);
						
						MMSDK.setAppInfo(appInfo);
						
						ConsentInstructor consent = (ConsentInstructor)ServiceManager.instance().getConsentInstructor();
						// Consent is marked required for any current consent other than NE.
						boolean consentInit = consent.getCurrentConsent() != ConsentInstructor.ConsentType.NE;
						MMSDK.setConsentRequired(consentInit);
						
						if(consent.shouldConsent("aolone")) {
							MMSDK.setConsentData("mopub", "1");
						} else {
							MMSDK.setConsentData("mopub", "0");
						}
					} catch (Exception e) {
						// Every exception is caught here so the notify below always runs and the
						// requesting thread is not left blocked.
						Log.e(TAG, "MMException " + e.getLocalizedMessage());
					}	
					
					// Flag and notify share the monitor held by the waiter, so the waiter either
					// sees the flag already set or is in wait() when the notify arrives.
					synchronized (MillenialInterstitialAdaptor.this) {
						mSetUpRan = true;
						MillenialInterstitialAdaptor.this.notify();    					
					}
				}
			});
			
			// Block until the UI thread has run the SDK setup.
	    	synchronized (this) {
				try {
					// The runnable's own flag is checked under the lock, so a notify that came
					// before this point, after a setup that threw too, does not leave the thread
					// waiting.
					while(!mSetUpRan) {
						wait();
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "MillennialInterstitialsAdsProviders " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
		
		Log.d(TAG, "requestInterstitialAd site: " + mediationKey);
		try {
			mInterstitial = InterstitialAd.createInstance(mediationKey);
	        mInterstitial.load(mActivity, null);
	        // SDK events are forwarded to AdMob on whatever thread the SDK calls back on.
	        mListener = new InterstitialAd.InterstitialListener() {
				@Override
				public void onLoaded(InterstitialAd interstitialAd) {
					Log.v(TAG, "interstitial complete");
					interstitialListener.onAdLoaded();
				}
				@Override
				public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) {
					Log.v(TAG, "interstitial onLoadFailed: " + errorStatus.getErrorCode());
					interstitialListener.onAdFailedToLoad(errorStatus.getErrorCode());
				}
				@Override
				public void onShown(InterstitialAd interstitialAd) {
                    Log.v(TAG,"interstitial onShown");
                    interstitialListener.onAdOpened();
				}
                @Override
				public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) {
                    Log.v(TAG,"interstitial onShowFailed " + errorStatus.getErrorCode());
                    // A show failure reaches AdMob as onAdClosed, the same call as a normal close.
                    interstitialListener.onAdClosed();
				}

				@Override
				public void onClosed(InterstitialAd interstitialAd) {
					Log.v(TAG,"interstitial onClosed");
					interstitialListener.onAdClosed();
				}
				@Override
				public void onClicked(InterstitialAd interstitialAd) {
					Log.v(TAG,"interstitial onClicked");
					// A single click is reported to AdMob as both a click and leaving the
					// application, while the SDK's own leave event below only logs, so AdMob gets
					// one leave call per click.
					interstitialListener.onAdClicked();
					interstitialListener.onAdLeftApplication();
				}
				@Override
				public void onAdLeftApplication(InterstitialAd interstitialAd) {
					Log.v(TAG,"interstitial onAdLeftApplication");
				}
				@Override
				public void onExpired(InterstitialAd interstitialAd) {
					Log.v(TAG,"interstitial onExpired");
					// Expiry is reported as a load failure with the fixed code 201.
					interstitialListener.onAdFailedToLoad(201);
				}
			};
	        mInterstitial.setListener(mListener);
	        
		} catch (MMException e) {
			e.printStackTrace();
			// Creation or load failure is reported as an internal error on the calling thread.
			interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
		}
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void showInterstitial() {
		Log.d(TAG, "showInterstitial");
		Log.v(TAG,"interstitial show");
		// Only a ready ad is shown. When the ad is not ready or show throws, onShowFailed runs,
		// which ends in AdMob's onAdClosed.
		if (mInterstitial.isReady()) {
            try {
            	mInterstitial.show(mActivity);
            } catch (MMException e) {
            	Log.e(TAG, "MMException " + e.getLocalizedMessage());
				e.printStackTrace();
				onShowFailed();
            }
        } else {
        	Log.w(TAG, "Unable to show interstitial. Ad not loaded.");
        	onShowFailed();
        }
	}
	
	/**
	 * Does nothing when no activity has been set; otherwise invokes mListener's show-failure
	 * handler on the UI thread.
	 */
	private void onShowFailed () {		
		if(null != mActivity) {
			mActivity.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					Log.v(TAG,"interstitial onShowFailed");
					// A new DISPLAY_FAILED status is built here, so this path reaches AdMob
					// through the same onAdClosed mapping as an SDK-reported show failure.
					mListener.onShowFailed(mInterstitial, new InterstitialAd.InterstitialErrorStatus(InterstitialAd.InterstitialErrorStatus.DISPLAY_FAILED));
				}
			});			
		}
	}
}
