/*
 * Listens for rewarded video events, tracks whether an ad is loaded and whether the current one
 * has rewarded, and reports each state to the shared delegate under the admob-rv name. It also
 * registers for app pause and resume. A resume re-requests when no ad is loaded, and a pause marks
 * the app as in the background and stops any retry timer. A failed load in the foreground
 * schedules a retry through the bridge.
 */
package com.privotec.rewardedads.providers.admob;

import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

import java.util.Timer;
import java.util.TimerTask;

public class AdmobDelegate extends ProvidersDelegate implements RewardedVideoAdListener {

    private static final String TAG = AdmobDelegate.class.getName();

    private final AdmobBridge mBridge;
    /**
     * Set by onRewarded and cleared at close, so each close decides the reward for only the ad
     * just shown.
     */
    private boolean mRewarded;
    /**
     * While true, failed loads schedule no retry; the next resume requests instead.
     */
    private boolean mInBackground;
    private boolean mIsLoaded = false;
    private Timer mTimer;

    public AdmobDelegate(AdsProviderDelegate delegate, AdmobBridge bridge) {
        mDelegate = delegate;
        mBridge = bridge;
        mRewarded = false;

        // The timer is nulled on pause, so the failure path checks for null before cancelling.
        mTimer = new Timer();
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
                mInBackground = false;

                if (mBridge.mEnabled && !mIsLoaded)
                    mBridge.requestRV();
            }

            @Override
            public void onPaused() {
                mInBackground = true;
                if (mTimer != null)
                    mTimer.cancel();
                mTimer = null;
            }
        });
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        mIsLoaded = true;
        Log.v(TAG, "onRewardedVideoAdLoaded");
        mDelegate.adIsReady("admob-rv");
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {
        Log.v(TAG, "onRewardedVideoStarted");
        mDelegate.adWillShow("admob-rv");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        mDelegate.adIsNotReady("admob-rv");
        mIsLoaded = false;
        Log.v(TAG, "onRewardedVideoAdClosed");
        // Example: closing before the reward callback leaves mRewarded false, so adShouldNotReward
        // is sent before adDidClose.
        if (!mRewarded)
            mDelegate.adShouldNotReward("admob-rv");
        mRewarded = false;
        mDelegate.adDidClose("admob-rv");
        // A new request follows every close.
        mBridge.requestRV();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Log.v(TAG, "onRewarded");
        mRewarded = true;
        mDelegate.adShouldReward("admob-rv");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        mIsLoaded = false;
        Log.v(TAG, "onRewardedVideoAdFailedToLoad - code - " + errorCode);
        mDelegate.adIsNotReady("admob-rv");
        if (!mInBackground) {
            // The previous retry's timer is ended first, so only one timer thread stays.
            if (mTimer != null)
                mTimer.cancel();
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.v(TAG, "requesting new rewarded ad.");
                    mBridge.requestRV();
                }
            }, 30000);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
