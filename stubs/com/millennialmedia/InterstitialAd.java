package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Millennial Media's interstitial ad: loading reports on the main thread that it is
 * ready, or a failure while the SDK is told to fail; showing a ready ad reports it shown and, as
 * the player leaves it, closed; showing one that is not ready throws.
 */
public class InterstitialAd {
    public static class InterstitialAdMetadata {
    }

    public static class InterstitialErrorStatus {
        public static final int DISPLAY_FAILED = 3;
        public static final int NO_FILL = 7;
        private final int mErrorCode;

        public InterstitialErrorStatus(int errorCode) {
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

    public interface InterstitialListener {
        void onLoaded(InterstitialAd interstitialAd);

        void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onShown(InterstitialAd interstitialAd);

        void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onClosed(InterstitialAd interstitialAd);

        void onClicked(InterstitialAd interstitialAd);

        void onAdLeftApplication(InterstitialAd interstitialAd);

        void onExpired(InterstitialAd interstitialAd);
    }

    private final String mPlacementId;
    private InterstitialListener mListener;
    private boolean mReady;

    private InterstitialAd(String placementId) {
        mPlacementId = placementId;
    }

    public static InterstitialAd createInstance(String placementId) throws MMException {
        if (!MMSDK.isInitialized()) {
            throw new MMException("SDK not initialized");
        }
        if (placementId == null) {
            throw new MMException("placement id is needed");
        }
        return new InterstitialAd(placementId);
    }

    public void setListener(InterstitialListener listener) {
        mListener = listener;
    }

    public void load(Context context, InterstitialAdMetadata metadata) {
        final boolean fail = MMSDK.sFailRequests;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mReady = !fail;
                if (mListener == null) {
                    return;
                }
                if (fail) {
                    mListener.onLoadFailed(InterstitialAd.this, new InterstitialErrorStatus(InterstitialErrorStatus.NO_FILL));
                } else {
                    mListener.onLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void show(Context context) throws MMException {
        if (!mReady) {
            throw new MMException("interstitial not loaded");
        }
        mReady = false;
        if (mListener == null) {
            return;
        }
        mListener.onShown(this);
        // The ad closes on the next main-thread turn without showing a full-screen view, unlike
        // the real SDK, which closes it when the player dismisses it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onClosed(InterstitialAd.this);
                }
            }
        });
    }
}
