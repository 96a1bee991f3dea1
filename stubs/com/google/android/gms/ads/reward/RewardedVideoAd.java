package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads' rewarded video, whose ad service can't be reached. Loading is
 * answered on the main thread with a video or, while it is told to fail, with no fill; a shown
 * video opens, starts and, on the main thread, ends with its reward unless it is told the player
 * skips it, then closes.
 */
public class RewardedVideoAd {
    private static boolean sFailRequests;
    private static boolean sSkipAds;
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public static void setFailRequests(boolean fail) {
        sFailRequests = fail;
    }

    public static void setSkipAds(boolean skip) {
        sSkipAds = skip;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final boolean fail = sFailRequests;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = !fail;
                if (mListener == null) {
                    return;
                }
                if (fail) {
                    mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else {
                    mListener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded || mListener == null) {
            return;
        }
        mLoaded = false;
        mListener.onRewardedVideoAdOpened();
        mListener.onRewardedVideoStarted();
        final boolean rewarded = !sSkipAds;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (rewarded) {
                    mListener.onRewardedVideoCompleted();
                    // Unlike the real SDK, which pays the reward set up for the ad unit, every
                    // video here pays type "reward" with amount 1.
                    mListener.onRewarded(new RewardItem() {
                        @Override
                        public String getType() {
                            return "reward";
                        }

                        @Override
                        public int getAmount() {
                            return 1;
                        }
                    });
                }
                mListener.onRewardedVideoAdClosed();
            }
        });
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        mListener = null;
    }
}
