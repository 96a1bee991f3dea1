/*
 * Connects the Vungle SDK, through the shared VungleWrapper singleton, to the publishing SDK's
 * rewarded-ad provider interface for one placement. init starts the wrapper with the application
 * id and registers the placement id if it is non-null. It then adds a VungleDelegate as both the
 * provider delegate and a wrapper listener, and that delegate drives loading and readiness.
 * isAdReady asks the wrapper whether the stored placement is playable, and showAd plays it only
 * when isAdReady returns true.
 */
package com.privotec.rewardedads.providers.vungle;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.wrappers.vungle.VungleWrapper;

public class VungleBridge extends AdsProviderBridgeImpl {

    private static final String TAG = VungleBridge.class.getSimpleName();
    /**
     * Configuration keys shared by init and validateCredentials, so both read the same values.
     */
    private static final String VUNGLE_APPLICATION_ID_KEY = "vungleApplicationId";
    private static final String VUNGLE_PLACEMENT_ID_KEY = "vunglePlacementId";
    private VungleDelegate mVungleDelegate = null;
    private String mPlacementId = null;

    public VungleBridge()
    {
    }
    
    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity)
    {
        mEnabled = true;
        mName = "vungle";
        String applicationId = keys.getString(VUNGLE_APPLICATION_ID_KEY);
        mPlacementId = keys.getString(VUNGLE_PLACEMENT_ID_KEY);

        // The wrapper is started with whatever application id was read; no empty check is made
        // first.
        VungleWrapper.getInstance().init(activity, applicationId);

        // A null placement is not registered with the wrapper, but the delegate below is still
        // created with it.
        if (null != mPlacementId) {
            VungleWrapper.getInstance().addPlacementId(mPlacementId);
        }

        mVungleDelegate = new VungleDelegate(delegate, mPlacementId);
        mProviderDelegate = mVungleDelegate;
        // Registered only after the delegate exists; from here on, the wrapper's success, load and
        // show callbacks reach it.
        VungleWrapper.getInstance().addListener(mVungleDelegate);
    }

    @Override
    public boolean isAdReady()
    {
        boolean retval = false;
        if (mEnabled) {

            // Readiness comes from the wrapper's playable state for the placement, not from
            // readiness the delegate reported.
            retval = VungleWrapper.getInstance().isAdPlayable(mPlacementId);

        }
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd()
    {
        boolean retval = false;
        if (isAdReady()) {
            Log.d(TAG, "showAd.");
            // Plays the stored placement with null as the second argument; true is returned once
            // the play request is made.
            VungleWrapper.getInstance().playAd(mPlacementId, null);
            retval = true;
        }
        return retval;
    }

    /**
     * Lifecycle callbacks are empty, so nothing happens on resume or pause.
     */
    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState)
    {

    }

    @Override
    public void onPaused()
    {

    }

    @Override
    public String getName()
    {
        return "Vungle";
    }

    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper keys)
    {
        String applicationId = keys.getString(VUNGLE_APPLICATION_ID_KEY);
        String placementId = keys.getString(VUNGLE_PLACEMENT_ID_KEY);
        return !(applicationId == null || applicationId.isEmpty() || placementId == null || placementId.isEmpty());
    }

    @Override
    public boolean internalIsAdReady()
    {
        // Uses the same wrapper check as isAdReady but skips the enabled flag.
        return VungleWrapper.getInstance().isAdPlayable(mPlacementId);
    }
}
