/*
 * Wraps the AdColony SDK as a rewarded ad provider. init reads the app and zone keys and applies
 * the GDPR consent options. It then configures the SDK and starts the first interstitial request.
 * Each request's listener keeps the filled ad in mAd and reports ready, not ready, will show and
 * close to the delegate inside mAdColonyDelegate. A close or expiry requests again at once and a
 * failed fill requests after a timed retry. A resume also requests when nothing is held or
 * pending.
 */
package com.privotec.rewardedads.providers.adcolony;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

import java.util.Timer;
import java.util.TimerTask;

public class AdColonyBridge extends AdsProviderBridgeImpl {

    private static final String TAG = AdColonyBridge.class.getSimpleName();

    /**
     * Filled interstitial, null before a fill and after a close; written from SDK callbacks and
     * read by isAdReady and showAd.
     */
    private AdColonyInterstitial     mAd;
    private AdColonyDelegate         mAdColonyDelegate = null;
    /**
     * Zone read from keys in init and used for every request and log line.
     */
    private String                   mZoneId = "";
    private Timer                    mRetryTimer;
    /**
     * Volatile because it is set when a request starts, cleared in listener callbacks and read by
     * onResume, which can run on different threads.
     */
    private volatile boolean         mRequestPending;

    public void init(AdsProviderDelegate delegate, final ConfigurationFetcherHelper keys, final Activity activity) {
        mAd = null;
        // mEnabled is set before the key checks, so after a failed init isAdReady still returns
        // false because mAd stays null.
        mEnabled = true;
        mName = "adcolony";

        final String store  = ((GlobalData)ServiceManager.instance().getGlobalData()).getStore();
        final String ver    = ((GlobalData)ServiceManager.instance().getGlobalData()).getAppInfo().getAppVer();
        final String appId = keys.getString("adColonyApplicationId");
        mZoneId = keys.getString("adColonyZoneId");
        // Any null or empty value stops init before the delegate is made, so mAdColonyDelegate
        // stays null and onResume never requests.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(mZoneId) || TextUtils.isEmpty(store) || TextUtils.isEmpty(ver)) {
            Log.d(TAG, "Initialization failed for missing keys: adColonyApplicationId | adColonyZoneId | store | appVersion");
            return;
        }

        mAdColonyDelegate = new AdColonyDelegate(delegate);
        mProviderDelegate = mAdColonyDelegate;
        // The consent string is "1" when the instructor allows adcolony, else "0"; GDPR is marked
        // required unless the current consent type is NE.
        final ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();

        // Set Consent
        AdColonyAppOptions appOptions = new AdColonyAppOptions()
                .setGDPRConsentString(consentInstructor.shouldConsent("adcolony") ? "1" : "0")
                .setGDPRRequired(consentInstructor.getCurrentConsent() != ConsentInstructor.ConsentType.NE);
        AdColony.setAppOptions(appOptions);

        // Configure gets the same options plus the ids; the delegate is the reward listener, so
        // rewards flow through it.
        AdColony.configure(activity, appOptions, appId, mZoneId);
        AdColony.setRewardListener(mAdColonyDelegate);

        Log.d(TAG, "Initialized with applicationId=" + appId + " zoneID=" + mZoneId);

        // The first request starts only after mAdColonyDelegate is set, since every listener
        // callback dereferences it.
        requestInterstitial();
    }

    /**
     * Each request runs on a new thread, and a finished request chains the next one, so only one
     * request is outstanding: mRequestPending is set until it is answered.
     */
    private void requestInterstitial() {
        // The flag is set before the thread starts, so an onResume during startup does not issue a
        // second request.
        mRequestPending = true;
        Thread t = new Thread(new Runnable() {
            public void run() {

                AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
                    @Override
                    public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                        mRequestPending = false;
                        // mAd is stored before adIsReady, so a delegate that calls isAdReady
                        // inside that callback sees the ad.
                        mAd = adColonyInterstitial;
                        mAdColonyDelegate.mDelegate.adIsReady("adcolony");
                    }

                    @Override
                    public void onRequestNotFilled(AdColonyZone zone) {
                        super.onRequestNotFilled(zone);
                        mRequestPending = false;
                        mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        Log.d(TAG, "ad request failed for zone=" + mZoneId);

                        // After a failed fill, a new Timer thread retries once after 20000 ms (20
                        // seconds) and then ends; a resume before then retries at once instead.
                        mRetryTimer = new Timer();
                        mRetryTimer.schedule(new TimerTask() {
                            public void run() {
                                // Cancelling inside the task ends the Timer thread after this one
                                // run; the new request sets the pending flag again.
                                mRetryTimer.cancel();
                                requestInterstitial();
                            }
                        }, 20000);
                    }

                    @Override
                    public void onOpened(AdColonyInterstitial ad) {
                        super.onOpened(ad);
                        mAdColonyDelegate.mDelegate.adWillShow("adcolony");
                        Log.d(TAG, "ad will show for zone=" + mZoneId);
                    }

                    @Override
                    public void onClosed(AdColonyInterstitial ad) {
                        super.onClosed(ad);
                        // mAd is cleared before the callbacks, so isAdReady is false while the
                        // delegate handles the close.
                        mAd = null;
                        mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        mAdColonyDelegate.mDelegate.adDidClose("adcolony");
                        Log.d(TAG, "ad did close");
                        requestInterstitial();
                    }

                    @Override
                    public void onExpiring(AdColonyInterstitial ad) {
                        super.onExpiring(ad);
                        mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        // mAd is not cleared on expiry, but isAdReady already reports it not ready
                        // through isExpired until the new fill replaces it.
                        requestInterstitial();
                    }
                };

                AdColony.requestInterstitial(mZoneId, listener);
            }
        });
        t.start();
    }

    public boolean isAdReady() {
        boolean retval = false;

        // Example: enabled with an ad whose isExpired is true gives NO, the same result as with
        // mAd null.
        if (mEnabled && mAd != null && !mAd.isExpired()) {
            retval = true;
        }

        Log.d(TAG, "isAdReady for zone=" + mZoneId + " returned " + (retval ? "YES" : "NO"));

        return retval;
    }

    public boolean showAd() {

        boolean retval = false;
        if (isAdReady()) {
            // A true result only means show was called; opened and closed arrive later through the
            // listener.
            mAd.show();
            retval = true;
            Log.d(TAG, "showAd for zone=" + mZoneId);
        }

        return retval;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        Log.d(TAG, "onResume");
        // Resuming requests a new ad only when none is held or asked for, and init got as far as
        // the delegate; a pending retry is replaced by this request.
        if (mAd == null && !mRequestPending && mAdColonyDelegate != null) {
            if (mRetryTimer != null)
                mRetryTimer.cancel();
            requestInterstitial();
        }
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
    }

    @Override
    public String getName() {
        return "AdColony";
    }

    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper keys) {
        // Only the two keys are checked here, while init also needs store and app version.
        String applicationId = keys.getString("adColonyApplicationId");
        String zoneId = keys.getString("adColonyZoneId");
        if (applicationId != null && !applicationId.isEmpty() &&
                zoneId != null && !zoneId.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean internalIsAdReady() {
        // Same ad test as isAdReady, without the mEnabled check or logging.
        return mAd != null && !mAd.isExpired();
    }

    /**
     * Rebuilds the consent options the same way as init and applies them, without calling
     * configure or starting a request.
     */
    public static void setConsent(Activity activity) {
        final ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();

        // Set Consent
        AdColonyAppOptions appOptions = new AdColonyAppOptions()
                .setGDPRConsentString(consentInstructor.shouldConsent("adcolony") ? "1" : "0")
                .setGDPRRequired(consentInstructor.getCurrentConsent() != ConsentInstructor.ConsentType.NE);
        AdColony.setAppOptions(appOptions);
    }
}
