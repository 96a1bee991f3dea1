/*
 * Turns VungleWrapper listener callbacks for one placement into calls on the publishing SDK's
 * AdsProviderDelegate under the name "vungle", and keeps that placement loaded. A successful
 * wrapper init starts the first load. A load marks the provider ready, while a failed load marks
 * it not ready and retries after a delay. Start maps to adWillShow; end reports reward from
 * whether the view was successful, closes, and requests the next ad. A show error reloads, clears
 * readiness and closes. Events for other placement ids are ignored, and only the load callbacks
 * check the enabled flag.
 */
package com.privotec.rewardedads.providers.vungle;

import android.util.Log;

import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;
import com.privotec.wrappers.vungle.TTVungleListener;
import com.privotec.wrappers.vungle.VungleWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class VungleDelegate extends ProvidersDelegate implements TTVungleListener {
    private static final String TAG = VungleDelegate.class.getSimpleName();

    private String mPlacementId;

    public VungleDelegate(AdsProviderDelegate delegate, String placementId) {
        assert delegate != null;

        this.mDelegate = delegate;
        mEnabled = true;

        this.mDelegate.registerProvider("vungle");
        this.mDelegate.adIsNotReady("vungle");
        this.mPlacementId = placementId;
    }

    @Override
    public void onSuccess() {
        // On wrapper init success, requests the first load for the stored placement; the provider
        // stays not ready, as the constructor set it, until onAdLoad follows.
        VungleWrapper.getInstance().loadAd(mPlacementId);
    }

    @Override
    public void onError(Throwable throwable) {
        // Only logs: no load is requested, so after an init error the provider stays not ready.
        Log.d(TAG, "Init error: " + throwable.getMessage());
    }

    @Override
    public void onAutoCacheAdAvailable(String placementReferenceId) {
        // not used
    }

    //Listener Methods
    @Override
    public void onAdLoad(String placementReferenceId) {
        // equals is called on the callback's id, so a null stored placement never matches and the
        // event is ignored.
        if( placementReferenceId.equals(mPlacementId) && mEnabled ) {
            mDelegate.adIsReady("vungle");
            Log.d(TAG, "Ad is ready.");
        }
    }

    @Override
    public void onLoadedError(String placementReferenceId, Throwable throwable) {
        if( placementReferenceId.equals(mPlacementId) && mEnabled ) {
            mDelegate.adIsNotReady("vungle");
            Log.d(TAG, "Ad is not ready.");

            // schedule new load call
            // Each failed load starts its own Timer thread that retries once after 30000 ms (30
            // s) and then ends; repeated failures keep rescheduling through this path.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "Load error, requesting new RV.");
                    // Cancelling the timer inside its one-shot task lets the timer's thread end
                    // after this run.
                    timer.cancel();
                    // The retry uses the callback's id, which matched mPlacementId when the retry
                    // was scheduled.
                    VungleWrapper.getInstance().loadAd(placementReferenceId);
                }
            }, 30000L);
        }
    }

    @Override
    public void onAdStart(String placementReferenceId) {
        if( placementReferenceId.equals(mPlacementId) ) {
            mDelegate.adWillShow("vungle");
            Log.d(TAG, "Ad will show.");
        }
    }

    @Override
    public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        // No enabled check here, so end results are reported even while the provider is disabled.
        if( placementReferenceId.equals(mPlacementId) ) {
            Log.d(TAG, "Ad should " + (wasSuccessfulView ? "" : "not ") + "reward");
            if (wasSuccessfulView) {
                mDelegate.adShouldReward("vungle");
            } else {
                mDelegate.adShouldNotReward("vungle");
            }
            mDelegate.adDidClose("vungle");

            // A fresh load is requested after the close, so readiness comes back through onAdLoad.
            VungleWrapper.getInstance().loadAd(placementReferenceId);
            Log.d(TAG, "Ad closed.");
        }
    }

    @Override
    public void onShownError(String placementReferenceId, Throwable throwable) {
        if( placementReferenceId.equals(mPlacementId) ) {
            // After a show failure it reloads, marks not ready and ends the show with a close.
            VungleWrapper.getInstance().loadAd(placementReferenceId);
            mDelegate.adIsNotReady("vungle");
            mDelegate.adDidClose("vungle");
            Log.d(TAG, "Ad is not ready. reason - " + throwable);
        }
    }
}
