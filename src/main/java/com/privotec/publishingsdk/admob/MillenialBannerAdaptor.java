/*
 * Serves AdMob custom-event banner requests with com.millennialmedia inline ads. When the SDK is
 * not yet initialized, requestBannerAd first posts a setup job to the UI thread and waits on this
 * object's monitor until that job sets mSetUpRan. The job applies COPPA and consent settings taken
 * from ServiceManager. The method then builds a full-size RelativeLayout container, attaches an
 * InlineAd to it, maps the AdMob size onto an SDK size and starts the request. SDK callbacks are
 * forwarded to the AdMob listener, the load and click results posted to the UI thread.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class MillenialBannerAdaptor implements CustomEventBanner{
	private static final String TAG = MillenialBannerAdaptor.class.getSimpleName();
	/**
	 * Context from the latest request, cast to Activity, so a non-Activity context throws
	 * ClassCastException; used for UI-thread posting and as the container's context.
	 */
	private Activity mActivity;
	/**
	 * Container the SDK renders into; on success this same view, not the InlineAd, is handed to
	 * AdMob as the banner.
	 */
	private RelativeLayout mRelativeLayout;
	/**
	 * Guarded by this object's monitor: cleared before the setup job is posted and set by the job
	 * when it finishes, whether setup succeeded or not.
	 */
	private boolean mSetUpRan;
	
	@Override
	public void onDestroy() {
		
	}

	@Override
	public void requestBannerAd(Context context, final CustomEventBannerListener listener, String mediationKey, final AdSize size, MediationAdRequest mediationAdRequest, Bundle serverParameters) {
		mActivity = (Activity)context;
		
		// Setup runs only while the SDK reports itself uninitialized; once it is initialized,
		// requests go straight to building the ad.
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
						
						// Only the CHILDREN and MIXED_CHILDREN audience modes send true; every
						// other mode, null included, sends false.
						boolean coppa = (audienceMode == GlobalData.AudienceMode.CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN);
						Log.v(TAG, "coppa flag value set to - " + coppa);
						
						appInfo.setCoppa(coppa);
						
						MMSDK.setAppInfo(appInfo);
						
						ConsentInstructor consent = (ConsentInstructor)ServiceManager.instance().getConsentInstructor();
						// Consent is marked required for any current consent other than NE.
						boolean consentInit = consent.getCurrentConsent() != ConsentInstructor.ConsentType.NE;
						MMSDK.setConsentRequired(consentInit);
						
						// The consent value sent is "1" when shouldConsent approves the key and
						// "0" otherwise.
						if(consent.shouldConsent("aolone")) {
							MMSDK.setConsentData("mopub", "1");
						} else {
							MMSDK.setConsentData("mopub", "0");
						}
					} catch (Exception e) {
						// Any exception during setup, not only MMException, is logged and dropped,
						// so the flag-and-notify step below still runs and the waiting thread is
						// released.
						Log.e(TAG, "MMException " + e.getLocalizedMessage());
					}	
					
					// Setting the flag and notifying under the monitor the waiter holds means the
					// waiter either already sees the flag or is inside wait() to receive the
					// notify.
					synchronized (MillenialBannerAdaptor.this) {
						mSetUpRan = true;
						MillenialBannerAdaptor.this.notify();    					
					}
				}
			});
			
			// Block until the UI thread has run the SDK setup.
	    	synchronized (this) {
				try {
					// Waiting for the runnable itself, not for the SDK, skips the wait when the UI
					// thread already ran it, even if setup threw, or this is the UI thread.
					while(!mSetUpRan) {
						wait();
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "MillennialInterstitialsAdsProviders " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}	
		
		Log.d(TAG, "requestBannerAd");
		
		// A new container for each request, sized to fill its parent.
		mRelativeLayout = new RelativeLayout(mActivity);
	    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    mRelativeLayout.setLayoutParams(rp);
		
		try {
			// createInstance and request can throw MMException, which the catch below reports to
			// AdMob as an internal error.
			final InlineAd adView = InlineAd.createInstance(mediationKey, mRelativeLayout);
			
			adView.setListener(new InlineAd.InlineListener() {
				@Override
				public void onRequestSucceeded(InlineAd inlineAd) {
					Log.d(TAG, "onRequestSucceeded");
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdLoaded(mRelativeLayout);
						}
					});
				}
				@Override
				public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus errorStatus) {
					Log.d(TAG, "onRequestFailed error " + errorStatus.getErrorCode());
					// The SDK's numeric error code is passed to AdMob unchanged.
					final int status = errorStatus.getErrorCode();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdFailedToLoad(status);
						}
					});
				}
				@Override
				public void onClicked(InlineAd inlineAd) {
					Log.d(TAG, "onClicked");
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdClicked();
						}
					});
				}
				@Override
				public void onResize(InlineAd inlineAd, final int width, final int height) {
					Log.d(TAG, "onResize");
				}
				@Override
				public void onResized(InlineAd inlineAd, final int width, final int height, final boolean toOriginalSize) {
					Log.d(TAG, "onResized");
				}
				@Override
				public void onExpanded(InlineAd inlineAd) {
					Log.d(TAG, "onExpanded");
					// Expand and collapse are forwarded as open and close on the SDK's callback
					// thread, not posted to the UI thread like the three callbacks above.
					listener.onAdOpened();
				}
				@Override
				public void onCollapsed(InlineAd inlineAd) {
					Log.d(TAG, "onCollapsed");
					listener.onAdClosed();
				}
				@Override
				public void onAdLeftApplication(InlineAd inlineAd) {
					Log.d(TAG, "onAdLeftApplication");
				}
			});
			
			
			// Sizes are matched by equality: LEADERBOARD and FULL_BANNER map to their SDK
			// counterparts, and any other size, such as a medium rectangle, falls back to BANNER.
			com.millennialmedia.InlineAd.AdSize mmsdkSize = InlineAd.AdSize.BANNER;
			if (AdSize.LEADERBOARD.equals(size)) {
				mmsdkSize = InlineAd.AdSize.LEADERBOARD;
			} else if (AdSize.FULL_BANNER.equals(size)) {
				mmsdkSize = InlineAd.AdSize.FULL_BANNER;
			}
			
			InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(mmsdkSize);
			
			adView.request(inlineAdMetadata);
		} catch (MMException e) {
			Log.e(TAG, "createAdView MMException " + e.getLocalizedMessage());
			e.printStackTrace();
			// This failure is reported directly on the calling thread.
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
		}
	}

	@Override
	public void onPause() {
		// Not implemented.
	}

	@Override
	public void onResume() {
		// Not implemented.
	}
}
