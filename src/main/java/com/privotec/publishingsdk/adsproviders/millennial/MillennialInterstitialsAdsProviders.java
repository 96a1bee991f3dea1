/*
 * Wraps the Millennial interstitial SDK as an interstitial ad provider. The constructor splits a
 * "site;placement" key and runs the same one-time SDK setup as the banner provider on the UI
 * thread, blocking until it finishes. cacheAd creates and loads a fresh interstitial and installs
 * a listener that turns SDK events into LocationInternalDelegate calls; show displays it when
 * ready and reports a show failure otherwise. show and stopAds use the interstitial that cacheAd
 * creates, so cacheAd has to run first. A click flag shared by the listener callbacks decides what
 * onClosed reports, and getName reports which of two provider names applies from the key's shape.
 */
package com.privotec.publishingsdk.adsproviders.millennial;

import android.app.Activity;
import android.util.Log;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import org.json.JSONObject;

/**
 * Interstitial provider backed by the Millennial SDK; the constructor blocks until SDK setup has
 * run on the UI thread. It is private; NativeInterstitialsAdsService builds it by reflection.
 */
public class MillennialInterstitialsAdsProviders implements InterstitialsAdsProviders {

    private final static String TAG = MillennialInterstitialsAdsProviders.class.getSimpleName();
    private final String mAdKey;
    private String mSiteId;
    private String mPlacementId;
    private boolean mSetUpRan;
    /**
     * Replaced on each cacheAd call; show and stopAds act on the latest instance.
     */
    InterstitialAd mInterstitial;
    private final Activity mActivity;
    /**
     * Receives every load, show, click and close event; each call passes null as its first
     * argument.
     */
    final LocationInternalDelegate mDelegate;
    /**
     * Reset when the ad is shown and set when it is clicked; onClosed reads it.
     */
    private boolean mAdWasClicked;

    private MillennialInterstitialsAdsProviders(Activity activity, final String adKey, LocationInternalDelegate delegate, JSONObject attributes) {
        Log.v(TAG, "interstitial create MillennialInterstitialsAdsProviders: " + adKey);
        mDelegate = delegate;
        mActivity = activity;
        mAdKey = adKey;
        // For example, "s1;p1" gives site "s1" and placement "p1", while "p1" or "a;b;c" leave
        // both null, and the whole key is then used as the placement.
        if (mAdKey != null && mAdKey.contains(";")) {
            final String[] ids = mAdKey.split(";");
            if (ids.length == 2) {
                mSiteId = ids[0];
                mPlacementId = ids[1];
            }
        }

        // Setup is shared across providers, so only the first provider created before the SDK is
        // initialized performs it; later ones skip both setup and the wait.
        if (!MMSDK.isInitialized()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MMSDK.initialize(mActivity.getApplication());

                        AppInfo appInfo = new AppInfo();
                        final GlobalData globalData = ((GlobalData) ServiceManager.instance().getGlobalData());
                        final GlobalData.AudienceMode audienceMode = globalData.getAudience().getAudienceMode();
                        // COPPA is on only for the CHILDREN and MIXED_CHILDREN audience modes.
                        boolean coppa = (audienceMode == GlobalData.AudienceMode.CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN);
                        Log.v(TAG, "coppa flag value set to - " + coppa);
                        appInfo.setCoppa(coppa);
                        if (mSiteId != null)
                            appInfo.setSiteId(mSiteId);

                        MMSDK.setAppInfo(appInfo);
                        ConsentInstructor consentInstructor = ((ConsentInstructor) ServiceManager.instance().getConsentInstructor());
                        // Consent is required for any current consent except NE, and the "mopub"
                        // consent data is "1" or "0" depending on whether "aolone" should get
                        // consent.
                        MMSDK.setConsentRequired(consentInstructor.getCurrentConsent() != ConsentInstructor.ConsentType.NE);
                        if(consentInstructor.shouldConsent("aolone"))
                            MMSDK.setConsentData("mopub", "1");
                        else
                            MMSDK.setConsentData("mopub", "0");
                    } catch (MMException e) {
                        Log.e(TAG, "MMException " + e.getLocalizedMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "MMException " + e.getLocalizedMessage());
                    }
                    // Reached whether setup succeeded or threw, so the constructor's wait always
                    // ends once this runnable has run.
                    synchronized (MillennialInterstitialsAdsProviders.this) {
                        mSetUpRan = true;
                        MillennialInterstitialsAdsProviders.this.notify();
                    }
                }
            });

            // Waiting under the same monitor the runnable notifies on, for the runnable's own flag,
            // prevents a missed wakeup when setup finishes first, even when it threw.
            synchronized (this) {
                try {
                    while (!mSetUpRan) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "MillennialInterstitialsAdsProviders " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void show() {
        Log.v(TAG, "interstitial show");
        // Both a not-ready ad and an exception thrown by show end in onShowFailed, so the delegate
        // hears of each failed attempt.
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
     * Posts the failure to the UI thread; nothing is reported when the activity or the delegate is
     * null.
     */
    private void onShowFailed() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "interstitial onShowFailed");
                    if (mDelegate != null)
                        mDelegate.onShowFailed(null, MillennialInterstitialsAdsProviders.this);
                }
            });
        }
    }

    @Override
    public void stopAds() {
        Log.v(TAG, "interstitial stopAds");
        // Detaching the listener stops later load, show, click and close events from reaching the
        // delegate.
        mInterstitial.setListener(null);
    }

    @Override
    public boolean cacheAd() {
        Log.v(TAG, "interstitial fetch");
        try {
            // The placement id is used when the key had two parts; otherwise the whole key is
            // used.
            mInterstitial = InterstitialAd.createInstance(mPlacementId != null ? mPlacementId : mAdKey);
            mInterstitial.load(mActivity, null);

            mInterstitial.setListener(new InterstitialAd.InterstitialListener() {

                @Override
                public void onLoaded(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial complete");
                    // A loaded ad is reported as a loaded location, after which show can display
                    // it.
                    mDelegate.onLocationLoaded(null, MillennialInterstitialsAdsProviders.this);
                }

                @Override
                public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                    Log.v(TAG, "interstitial onLoadFailed: " + interstitialErrorStatus.getErrorCode());
                    // The SDK error code is only logged; the delegate always receives
                    // PSDK_CORE_BASE_ERROR for load failures and, below, for expiry.
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, MillennialInterstitialsAdsProviders.this);
                }

                @Override
                public void onShown(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial onShown");
                    // The click flag is reset per showing, so onClosed passes the provider only when
                    // this showing was clicked.
                    mAdWasClicked = false;
                    mDelegate.onShown(null, MillennialInterstitialsAdsProviders.this);
                }

                @Override
                public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                    Log.v(TAG, "interstitial onShowFailed " + interstitialErrorStatus.getErrorCode());
                    mDelegate.onShowFailed(null, MillennialInterstitialsAdsProviders.this);
                }

                @Override
                public void onClosed(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial onClosed mAdWasClicked: " + mAdWasClicked);
                    // Shown, then clicked, then closed passes this provider; shown and closed with
                    // no click passes null.
                    mDelegate.onClosed(null, mAdWasClicked ? MillennialInterstitialsAdsProviders.this : null);
                }

                @Override
                public void onClicked(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial onClicked");
                    mAdWasClicked = true;
                    mDelegate.onClicked(null, MillennialInterstitialsAdsProviders.this);
                }

                @Override
                public void onAdLeftApplication(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial onAdLeftApplication");
                }

                @Override
                public void onExpired(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial onExpired");
                    // An expired ad is reported as a failed load, the same way as onLoadFailed.
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, MillennialInterstitialsAdsProviders.this);
                }
            });
        } catch (MMException e) {
            Log.e(TAG, "MMException " + e.getLocalizedMessage());
            // false only when createInstance or load throws; true means loading started, and its
            // outcome arrives through the listener.
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        // Both ids are set together only for a key with exactly two parts, such as "s1;p1", which
        // reports "aolone"; any other key reports "millennial".
        if (mPlacementId != null && mSiteId != null)
            return "aolone";

        return "millennial";
    }
}
