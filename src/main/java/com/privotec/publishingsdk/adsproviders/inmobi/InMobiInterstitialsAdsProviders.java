/*
 * Loads and shows InMobi interstitials, reporting each event to a LocationInternalDelegate with a
 * null location. The private constructor parses the "accountId;placementId" key, initializes the
 * SDK, and starts a polling timer. cacheAd either reports an already-ready ad from a timer thread
 * or marks a request pending and loads, creating the InMobiInterstitial on first use. The listener
 * clears the pending flag and forwards load, show, click and close events, and stopAds disables
 * further caching and cancels the poll.
 */
package com.privotec.publishingsdk.adsproviders.inmobi;

import android.app.Activity;
import android.util.Log;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class InMobiInterstitialsAdsProviders implements InterstitialsAdsProviders {

    private final Activity   mActivity;
    /**
     * Set true only once a valid key is parsed and set false by stopAds; cacheAd refuses while it
     * is false.
     */
    private       boolean    mEnabled;
    /**
     * Reset when an ad is displayed and set on interaction; it decides what onClosed receives.
     */
    private       boolean    mAdWasClicked;
    /**
     * True from a cacheAd load until a listener callback or the poll clears it.
     */
    private       boolean       requestSent;
    private static final String TAG = InMobiInterstitialsAdsProviders.class.getSimpleName();
    private InMobiInterstitial         mInterstitial;
    private final LocationInternalDelegate mDelegate;
    private Long mPlacementId;
    private Timer mTimer;

    private InMobiInterstitialsAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate, JSONObject attributes) {

        Log.v(TAG, "interstitial create InMobiInterstitialsAdsProviders: " + adKey);
        mDelegate = delegate;
        mActivity = activity;
        // A bad key throws before any field but the delegate and activity is set and before the
        // timer starts.
        if (!adKey.contains(";")) {
            Log.e(TAG, "inmobi interstitial key is not separated to account id and placement id !");
            throw new IllegalArgumentException("wrong inmobi provider key, it should be accountId;PlacementId !");
        } else {
            String[] keys = adKey.split(";");
            String accountId = keys[0];
            mPlacementId = Long.parseLong(keys[1]);
            mEnabled = true;
            InMobiInitializer.instance().init(activity, accountId);
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
            requestSent = false;

        }
        // Every 3 s this polls for a pending request whose ad became ready without
        // onAdLoadSucceeded, and reports it loaded once by clearing requestSent. stopAds cancels
        // the timer.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(requestSent && mInterstitial != null && mDelegate != null){
                    if (mInterstitial.isReady()) {
                        requestSent = false;
                        Log.v(TAG, "onAdLoadSucceeded: Timer call");
                        mDelegate.onLocationLoaded(null, InMobiInterstitialsAdsProviders.this);
                    }
                }
            }
        }, 0 , 3000);
    }

    /**
     * Only the first call creates the interstitial; later calls keep it and its listener.
     */
    void createInterObject(){
        if (mInterstitial == null) {
            mInterstitial =  new InMobiInterstitial(mActivity, mPlacementId, new InMobiInterstitial.InterstitialAdListener2() {
                @Override
                public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                    requestSent = false;
                    Log.v(TAG,"onAdLoadFailed: " + inMobiAdRequestStatus.getMessage());
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, InMobiInterstitialsAdsProviders.this);
                }

                @Override
                public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
                    // Clearing the flag here without reporting also stops the poll from reporting
                    // this load, so the success report then comes from onAdLoadSucceeded.
                    requestSent = false;
                    Log.v(TAG,"onAdReceived");
                }

                @Override
                public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                    requestSent = false;
                    Log.v(TAG,"onAdLoadSucceeded");
                    mDelegate.onLocationLoaded(null, InMobiInterstitialsAdsProviders.this);
                }

                @Override
                public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                    Log.v(TAG, "onAdRewardActionCompleted");
                }

                @Override
                public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                    Log.v(TAG, "onAdDisplayFailed");
                    mDelegate.onShowFailed(null, InMobiInterstitialsAdsProviders.this);
                }

                @Override
                public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
                    Log.v(TAG, "onAdWillDisplay");
                }

                @Override
                public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                    Log.v(TAG, "onAdDisplayed");
                    mAdWasClicked = false;
                    mDelegate.onShown(null, InMobiInterstitialsAdsProviders.this);

                }

                @Override
                public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                    Log.v(TAG, "onAdInteraction");
                    mAdWasClicked = true;
                    mDelegate.onClicked(null, InMobiInterstitialsAdsProviders.this);

                }

                @Override
                public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                    Log.v(TAG, "onAdDismissed: " + mAdWasClicked);
                    // onClosed receives this provider only if the ad was tapped during this
                    // display, and null otherwise.
                    mDelegate.onClosed(null, mAdWasClicked ? InMobiInterstitialsAdsProviders.this : null);
                }

                @Override
                public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
                    Log.v(TAG, "onUserLeftApplication");
                }
            });

        }

    }

    @Override
    public boolean cacheAd() {
        if (!mEnabled) {
            Log.v(TAG, "inmobi interstitial stopped, not requesting new interstitial !");
            return false;
        } else {
            Log.v(TAG, "interstitial cacheAd");
            // A ready ad is reported loaded on a new Timer thread about 10 ms later, not inside
            // this call, and no new load is started.
            if (mInterstitial != null && mInterstitial.isReady()) {

                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        if (mDelegate != null) {
                            mDelegate.onLocationLoaded(null, InMobiInterstitialsAdsProviders.this);
                        }
                    }
                }, 10);


            } else {
                // The flag is set before load, so the poll can report readiness even if no success
                // callback arrives.
                requestSent = true;
                createInterObject();
                mInterstitial.load();
            }
        }
        // True whenever enabled, whether a load was started or a ready ad was reported.
        return true;
    }

    @Override
    public String getName() {
        // Fixed provider name, the same string passed to shouldConsent for InMobi.
        return "inmobi";
    }

    @Override
    public void show() {
        // Needs a prior cacheAd to have created mInterstitial; if the ad is not ready, this only
        // logs and sends no delegate callback.
        if (mInterstitial.isReady()) {
            Log.v(TAG, "interstitial showInterstitial");
            mInterstitial.show();
        } else {
            Log.e(TAG, "inmobi interstitial showInterstitial ad not ready!");
        }
    }

    @Override
    public void stopAds() {
        // Blocks future cacheAd calls and ends the polling; an ad already cached can still be
        // shown.
        mEnabled = false;
        mTimer.cancel();
    }
}
