/*
 * Wraps the Google Mobile Ads rewarded video API as an ad provider. init picks the ad unit key and
 * builds Vungle mediation extras when configured. It then gets the rewarded ad instance, ties its
 * pause, resume and destroy to the app life cycle and makes the first request. requestRV builds
 * each AdRequest on the UI thread with child-directed, content rating, non-personalized and
 * under-age-of-consent settings. AdmobDelegate tracks load state, which isAdReady reads, and calls
 * requestRV again after a close or a failure.
 */
package com.privotec.rewardedads.providers.admob;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleExtrasBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdmobBridge extends AdsProviderBridgeImpl {

    private static final String TAG = AdmobBridge.class.getName();
    /**
     * Ad unit id from admobKey, or fyberAppId when admobKey is absent; validateCredentials uses
     * the same fallback.
     */
    private String                  mKey;
    private RewardedVideoAd         mAd;
    private Activity                mActivity;
    private AdmobDelegate           mDelegate;
    private Bundle                  mVungleExtras;

    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper keys) {
        String key =  keys.getString("admobKey");
        // Only a null admobKey falls back; an empty one is kept and makes validation return false.
        if (key == null)
            key = keys.getString("fyberAppId");

        return (key != null && !key.isEmpty());
    }

    @Override
    public boolean internalIsAdReady() {
        // Reads the SDK's own load state, while isAdReady uses the delegate's flag.
        return mAd.isLoaded();
    }

    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, final Activity activity) {
        // The delegate is created first because the SDK listener set below and the load callbacks
        // need it.
        mProviderDelegate = mDelegate = new AdmobDelegate(delegate, this);
        mActivity = activity;
        mName = "admob-rv";
        mKey =  keys.getString("admobKey");
        if (mKey == null)
            mKey = keys.getString("fyberAppId");

        JSONObject attributes = keys.getJSONObject("attributes");
        if (attributes != null) {
            JSONArray vungle = attributes.optJSONArray("vungle");
            if (vungle != null) {
                // Extras are built only when attributes holds a vungle array and the fetcher
                // returns at least one placement; the array's contents are not read.
                String[] vunglePlacements = ServiceManager.instance().getConfigurationFetcher().getVunglePlacements();
                if (vunglePlacements.length > 0) {
                    mVungleExtras = new VungleExtrasBuilder(vunglePlacements)
                            .build();
                }
            }
        }

        // The activity passed to init is used for this instance and for the pause, resume and
        // destroy calls in the life cycle hooks.
        mAd = MobileAds.getRewardedVideoAdInstance(mActivity);
        mAd.setRewardedVideoAdListener(mDelegate);
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onDestroy() {
                mAd.destroy(mActivity);
            }

            @Override
            public void onPaused() {
                mAd.pause(mActivity);
            }

            @Override
            public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
                mAd.resume(mActivity);
            }
        });

        // The delegate's resume hook checks mEnabled, so re-requests on resume start only from
        // this point.
        mEnabled = true;

        requestRV();
    }

    protected void requestRV() {
        GlobalData.AudienceMode audienceMode = ((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();
        // Example: CHILDREN or MIXED_CHILDREN gives a child-directed tag of true; any other mode
        // gives false.
        boolean tagForChildDirectedTreatment = (audienceMode == GlobalData.AudienceMode.CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN);
        Log.v(TAG, "AdmobRV addExtrasToRequest tagForChildDirectedTreatment - " + (tagForChildDirectedTreatment ? "YES" : "NO"));
        // The audience mode is read on the calling thread; consent, extras and the load itself run
        // on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest.Builder builder = new AdRequest.Builder();

                final ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
                // Consent is pushed to all providers before each request, so mediated networks get
                // the current state.
                consentInstructor.setConsentToAllProviders();
                // One AdMob extras bundle collects up to three keys and is made only when one
                // applies; with none, no AdMob extras are added.
                Bundle extras = null;

                String maxContentRating = ((GlobalData)ServiceManager.instance().getGlobalData()).getAdmobFilteringTag();
                if (null != maxContentRating) {
                    extras = new Bundle();
                    extras.putString("max_ad_content_rating", maxContentRating);
                }
                if (!consentInstructor.shouldConsent("admob-rv")) {
                    if (extras == null)
                        extras = new Bundle();
                    Log.v(TAG, "createAdRequest npa - 1");
                    extras.putString("npa", "1");
                }
                if (consentInstructor.isUAMode()) {
                    if (extras == null)
                        extras = new Bundle();
                    Log.v(TAG, "createAdRequest tag_for_under_age_of_consent - true");
                    extras.putBoolean("tag_for_under_age_of_consent", true);
                }

                if (null != extras) {
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }

                if (null != mVungleExtras)
                    builder.addNetworkExtrasBundle(VungleAdapter.class, mVungleExtras);

                // The child-directed tag goes on the builder after all network extras are
                // attached.
                mAd.loadAd(mKey, builder.tagForChildDirectedTreatment(tagForChildDirectedTreatment).build());
            }
        });
    }

    public boolean isAdReady() {
        // True only when enabled and the delegate has seen a load since the last close or failed
        // load.
        return mEnabled && mAd != null && mDelegate.isLoaded();
    }

    public boolean showAd() {
        boolean canShow = isAdReady();
        if (canShow) {
            // show runs on the UI thread, so a true result means only that a show was posted.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAd.show();
                }
            });
        }

        return canShow;
    }

    /**
     * Ad pause and resume are handled by the life cycle delegate registered in init.
     */
    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public String getName() {
        return "Admob";
    }
}
