/*
 * Turns Unity Ads listener callbacks for one zone into calls on the publishing SDK's
 * AdsProviderDelegate, all under the name "unity-ads". The constructor registers the provider and
 * marks it not ready. A ready callback for the matching zone marks it ready, and start maps to
 * adWillShow. Finish clears readiness, reports reward or no reward from the finish state, and then
 * closes. Errors mark the provider not ready, and three error kinds also close the ad.
 */
package com.privotec.rewardedads.providers.unityads;

import android.util.Log;

import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityAdsDelegate extends ProvidersDelegate implements IUnityAdsListener {
    private static final String TAG = UnityAdsDelegate.class.getSimpleName();

    private String mZoneId;

    public UnityAdsDelegate(AdsProviderDelegate delegate, String zoneId)
    {
        // The assert only runs when assertions are enabled; otherwise a null delegate fails with a
        // NullPointerException at registerProvider below.
        assert delegate != null;

        this.mDelegate = delegate;
        this.mZoneId = zoneId;
        mEnabled = true;

        this.mDelegate.registerProvider("unity-ads");
        // Starts as not ready, so the provider cannot be picked before Unity reports this zone as
        // ready.
        this.mDelegate.adIsNotReady("unity-ads");

    }

    @Override
    public void onUnityAdsReady(String zoneId)
    {
        // The comparison is null-safe; ready events for other zones, and any ready event while
        // disabled, are ignored.
        if (mEnabled && mZoneId != null && mZoneId.equals(zoneId)) {
            mDelegate.adIsReady("unity-ads");
            Log.d(TAG, "Ad is ready");
        }
    }

    @Override
    public void onUnityAdsStart(String zoneId)
    {
        // Start and finish of other placements are not this provider's.
        if (mZoneId == null || !mZoneId.equals(zoneId)) {
            return;
        }
        mDelegate.adWillShow("unity-ads");
        Log.d(TAG, "Ad will show");
    }

    @Override
    public void onUnityAdsFinish(String zoneId, UnityAds.FinishState finishState)
    {
        if (mZoneId == null || !mZoneId.equals(zoneId)) {
            return;
        }
        // Readiness is cleared first, so the consumed ad cannot be shown again until Unity
        // signals ready.
        mDelegate.adIsNotReady("unity-ads");

        // Only COMPLETED rewards; any other finish state, such as a skip, takes the no-reward
        // branch.
        if (finishState == UnityAds.FinishState.COMPLETED) {
            mDelegate.adShouldReward("unity-ads");
        }
        else {
            mDelegate.adShouldNotReward("unity-ads");
        }
        // The close comes after the reward decision in both branches, so the consumer learns the
        // result before the close.
        mDelegate.adDidClose("unity-ads");

        Log.d(TAG, "Ad should " + ((finishState == UnityAds.FinishState.COMPLETED) ? "" : "not") + " reward");
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String zoneId)
    {
        // The zoneId argument is not compared here, so any error received while enabled marks this
        // provider not ready.
        if ( mEnabled ) {
            mDelegate.adIsNotReady("unity-ads");

            Log.d(TAG, "Ad is not ready");

            // These errors call adDidClose right away
            if (   unityAdsError == UnityAds.UnityAdsError.NOT_INITIALIZED
                    || unityAdsError == UnityAds.UnityAdsError.VIDEO_PLAYER_ERROR
                    || unityAdsError == UnityAds.UnityAdsError.SHOW_ERROR
                    ) {
                Log.e(TAG, "onUnityAdsError: " + unityAdsError.name() + " - calling adDidClose");
                mDelegate.adDidClose("unity-ads");
            }
            else {
                // Other error kinds only mark the provider not ready; no close is sent for them.
                Log.e(TAG, "onUnityAdsError: " + unityAdsError.name() + " - unhandled!");
            }
        }
    }
}
