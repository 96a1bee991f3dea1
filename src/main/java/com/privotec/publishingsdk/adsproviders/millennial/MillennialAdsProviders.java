/*
 * Wraps the Millennial inline ad SDK as a banner ad provider. The constructor runs a one-time,
 * process-wide SDK setup (COPPA flag, optional site id, consent settings) on the UI thread and
 * blocks the caller until that runnable finishes. createAdView picks an ad size from the computed
 * banner size, creates the InlineAd inside a full-size RelativeLayout and forwards request
 * success, failure and clicks to the delegate. requestAd, getWidth and getHeight read the size and
 * ad view that createAdView stores, so createAdView has to run before them.
 */
package com.privotec.publishingsdk.adsproviders.millennial;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class MillennialAdsProviders implements AdsProviders {

    private final static String TAG = MillennialAdsProviders.class.getSimpleName();
    private String mAdKey;
    private final Activity mActivity;
    private final String mOrientation;
    private InlineAd mAdView;
    /**
     * Chosen in createAdView; getWidth and getHeight dereference it, so they need createAdView to
     * have run first.
     */
    private InlineAd.AdSize mSize;
    /**
     * Filled only when the key has exactly two ';'-separated parts; setAdKey never clears it, so a
     * site id from an earlier key stays in place after a key of another shape.
     */
    private String mSiteId;
    private String mPlacementId;
    /**
     * Set to true, under this object's monitor, by the UI-thread setup runnable once setup has
     * finished or failed; the constructor loops on it.
     */
    private boolean mSetUpRan;

    public MillennialAdsProviders(Activity activity, final String adKey, final String orientation) {
        MMLog.setLogLevel(Log.VERBOSE);
        // Runs before the setup runnable is posted, so a site id parsed from the key is already
        // available for AppInfo.
        setAdKey(adKey);

        mActivity = activity;
        mOrientation = orientation;

        // The SDK is initialized once per process; if it already is, this instance skips setup and
        // the wait, and the COPPA and consent values from the earlier setup remain in effect.
        if (!MMSDK.isInitialized()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MMSDK.initialize(mActivity.getApplication());

                        AppInfo appInfo = new AppInfo();
                        final GlobalData globalData = ((GlobalData) ServiceManager.instance().getGlobalData());
                        final GlobalData.AudienceMode audienceMode = globalData.getAudience().getAudienceMode();
                        // Only the CHILDREN and MIXED_CHILDREN audience modes turn COPPA on; any
                        // other mode sends false.
                        boolean coppa = (audienceMode == GlobalData.AudienceMode.CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN);
                        Log.v(TAG, "coppa flag value set to - " + coppa);
                        appInfo.setCoppa(coppa);

                        if (mSiteId != null)
                            appInfo.setSiteId(mSiteId);

                        MMSDK.setAppInfo(appInfo);

                        ConsentInstructor consentInstructor = ((ConsentInstructor) ServiceManager.instance().getConsentInstructor());
                        // Consent is marked as required for every current consent value except NE.
                        MMSDK.setConsentRequired(consentInstructor.getCurrentConsent() != ConsentInstructor.ConsentType.NE);
                        // The consent data sent under the "mopub" key is "1" when consent is given
                        // for "aolone", the name the interstitial provider reports when its key
                        // holds both ids, and "0" otherwise.
                        if (consentInstructor.shouldConsent("aolone"))
                            MMSDK.setConsentData("mopub", "1");
                        else
                            MMSDK.setConsentData("mopub", "0");
                    } catch (MMException e) {
                        Log.e(TAG, "MMException " + e.getLocalizedMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "MMException " + e.getLocalizedMessage());
                    }
                    synchronized (MillennialAdsProviders.this) {
                        mSetUpRan = true;
                        MillennialAdsProviders.this.notify();
                    }
                }
            });

            // The check and the wait happen under the same lock the UI runnable takes to notify.
            // The runnable's own flag is checked, so a notify that runs before this point, also
            // after a setup that threw or on the UI thread itself, is not lost.
            synchronized (this) {
                try {
                    while (!mSetUpRan) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, so the constructor can return before the
                    // SDK setup has finished.
                    Log.e(TAG, "MillennialInterstitialsAdsProviders " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setAdKey(String adKey) {
        mAdKey = adKey;
        mPlacementId = null;
        // A key of the form "site;placement" is split into site and placement ids. Any other
        // shape, such as "a;b;c" or a key without ';', leaves the placement id null and the whole
        // key is used as the placement.
        if (mAdKey != null && mAdKey.contains(";")){
            final String[] ids = mAdKey.split(";");
            if(ids.length == 2) {
                mSiteId = ids[0];
                mPlacementId = ids[1];
            }
        }
    }

    @Override
    public View createAdView(final AdsProvidersDelegate delegate) {
        // Large maps to LEADERBOARD, Medium to FULL_BANNER, and any other result to BANNER.
        switch(Utils.calculateBannerSize(mActivity, mOrientation)) {
            case BannerSizeLarge:mSize =  InlineAd.AdSize.LEADERBOARD; break;
            case BannerSizeMedium: mSize = InlineAd.AdSize.FULL_BANNER; break;
            default:
                mSize = InlineAd.AdSize.BANNER;
        }

        final RelativeLayout relativeLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(lp);

        // Cleared first so that when creation fails no ad from an earlier call remains, and
        // requestAd then does nothing.
        mAdView = null;
        try {
            // If createInstance throws, mAdView stays null and the empty container is returned.
            mAdView = InlineAd.createInstance(mPlacementId != null ? mPlacementId : mAdKey, relativeLayout);
        } catch (MMException e) {
            Log.e(TAG, "createAdView MMException " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        if (mAdView == null) {
            return relativeLayout;
        }

        // Only request success, request failure and clicks reach the delegate; resize, expand,
        // collapse and leaving the app are just logged.
        mAdView.setListener(new InlineAd.InlineListener() {
            @Override
            public void onRequestSucceeded(InlineAd inlineAd) {
                Log.d(TAG, "onRequestSucceeded");
                delegate.requestCompleted();
            }

            @Override
            public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus) {
                Log.d(TAG, "onRequestFailed error " + inlineErrorStatus.getErrorCode());
                delegate.requestFailed();
            }

            @Override
            public void onClicked(InlineAd inlineAd) {
                Log.d(TAG, "onClicked");
                delegate.bannerTapped();
            }

            @Override
            public void onResize(InlineAd inlineAd, int width, int height) {
                Log.d(TAG, "onResize");
            }

            @Override
            public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {
                Log.d(TAG, "onResized");
            }

            @Override
            public void onExpanded(InlineAd inlineAd) {
                Log.d(TAG, "onExpanded");
            }

            @Override
            public void onCollapsed(InlineAd inlineAd) {
                Log.d(TAG, "onCollapsed");
            }

            @Override
            public void onAdLeftApplication(InlineAd inlineAd) {
                Log.d(TAG, "onAdLeftApplication");
            }
        });
        return relativeLayout;
    }

    @Override
    public void requestAd() {
        if(mAdView != null) {
            // The request carries the size chosen in the latest createAdView call.
            InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(mSize);
            mAdView.request(inlineAdMetadata);
        }
    }

    @Override
    public int getWidth() {
        return mSize.width;
    }

    @Override
    public int getHeight() {
        return mSize.height;
    }

    /**
     * Updates only the consent-required flag from the current consent; the "mopub" consent data
     * set during setup is left as it was.
     */
    public static void setConsent(final Activity activity) {
        ConsentInstructor consentInstructor = ((ConsentInstructor) ServiceManager.instance().getConsentInstructor());
        MMSDK.setConsentRequired(consentInstructor.getCurrentConsent() != ConsentInstructor.ConsentType.NE);
    }
}
