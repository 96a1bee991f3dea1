/*
 * Connects the Unity Ads SDK to the publishing SDK's rewarded-ad provider interface for one game
 * id and one zone id. init reads both ids from configuration. Only when both are non-empty does it
 * create a UnityAdsDelegate, initialize the SDK with it as the listener, and then write the GDPR
 * consent metadata. isAdReady and showAd later use the activity and zone id that init stored, and
 * showAd shows the ad only after isAdReady returns true.
 */
package com.privotec.rewardedads.providers.unityads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

public class UnityAdsBridge extends AdsProviderBridgeImpl {

    private static final String TAG = UnityAdsBridge.class.getSimpleName();
    private Activity mActivity = null;
    private UnityAdsDelegate mUnityAdsDelegate = null;
    private String mZoneId = "";

    public UnityAdsBridge()
    {
    }

    /**
     * Writes this provider's consent decision under Unity's "gdpr.consent" metadata key; nothing
     * set on the MetaData is passed on until commit runs.
     */
    public static void setConsent(final Activity activity){
        final MetaData gdprMetaData = new MetaData(activity);
        gdprMetaData.set("gdpr.consent", ((ConsentInstructor)ServiceManager.instance().getConsentInstructor()).shouldConsent("unity-ads"));
        gdprMetaData.commit();
    }

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity)
    {
        // The flag and name are set before the keys are checked, so they hold even when the SDK
        // setup below is skipped.
        mEnabled = true;
        mName = "unity-ads";
        String gameId = keys.getString("unityAdsGameId");
        mZoneId = keys.getString("unityAdsZoneId");

        // TextUtils.isEmpty treats null and "" alike, so a missing or blank value in either key
        // skips the delegate and SDK setup entirely.
        if (!TextUtils.isEmpty(gameId) && !TextUtils.isEmpty(mZoneId)) {
            mUnityAdsDelegate = new UnityAdsDelegate(delegate, mZoneId);
            mActivity = activity;
            // The same object becomes the provider delegate and is given to the SDK as its
            // listener, so SDK callbacks reach the publishing SDK through it.
            mProviderDelegate = mUnityAdsDelegate;

            try {

                UnityAds.initialize(mActivity, gameId, mUnityAdsDelegate);
                Log.d(TAG, "Initialized with gameId=" + gameId + " zoneID=" + mZoneId);
                // Consent is written only after initialize returns; if initialize throws, this
                // call is skipped because both are in the same try.
                setConsent(mActivity);

            }
            catch (Exception e) {
                Log.e(TAG, "Unity Ads failed with Exception: " + e.getLocalizedMessage());
            }

        } else {
            Log.d(TAG, "Initialization failed for missing keys: " + "unityAdsGameId" + " | " + "unityAdsZoneId");
        }
    }

    @Override
    public boolean isAdReady()
    {
        // Starts false, so a disabled provider reports not ready without querying the SDK.
        boolean retval = false;

        if (mEnabled) {
            retval = internalIsAdReady();
        }

        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));

        return retval;
    }

    @Override
    public boolean showAd()
    {
        boolean retval = false;
        // Showing goes through isAdReady, so a disabled provider or an unready zone returns false
        // and nothing is shown. True means the show request was made, not that the ad finished.
        if (isAdReady()) {
            Log.d(TAG, "showAd for zone=" + mZoneId);
            UnityAds.show(mActivity, mZoneId);
            retval = true;
        }

        return retval;
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState)
    {
            Log.d(TAG, "onResume");
    }

    @Override
    public void onPaused()
    {
            Log.d(TAG, "onPaused");
    }

    /**
     * Returns the display name "Unity", which differs from the "unity-ads" identifier set in init
     * and used by the delegate.
     */
    @Override
    public String getName()
    {
        return "Unity";
    }

    /**
     * Reads the same two keys as init and returns true only when both are non-null and non-empty;
     * nothing is stored.
     */
    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper keys)
    {
        String gameId = keys.getString("unityAdsGameId");
        String zoneId = keys.getString("unityAdsZoneId");

        return !(gameId == null || gameId.isEmpty() || zoneId == null || zoneId.isEmpty());
    }

    /**
     * Asks the SDK about the stored zone without the enabled check that isAdReady adds.
     */
    @Override
    public boolean internalIsAdReady()
    {
        return UnityAds.isReady(mZoneId);
    }

    @Override
    public void update(boolean enabled, String name)
    {
        super.update(enabled, name);
    }
}
