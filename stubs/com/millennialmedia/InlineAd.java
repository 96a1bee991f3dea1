package com.millennialmedia;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Millennial Media's inline (banner) ad: a request puts a plain coloured ad view in
 * the given container and reports it on the main thread, or reports a failure while the SDK is
 * told to fail; a click on the ad is reported.
 */
public class InlineAd {
    public static class AdSize {
        public static final AdSize BANNER = new AdSize(320, 50);
        public static final AdSize FULL_BANNER = new AdSize(468, 60);
        public static final AdSize LEADERBOARD = new AdSize(728, 90);

        public final int width;
        public final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class InlineAdMetadata {
        private AdSize mAdSize;

        public InlineAdMetadata setAdSize(AdSize adSize) {
            mAdSize = adSize;
            return this;
        }
    }

    public static class InlineErrorStatus {
        public static final int NO_FILL = 7;
        private final int mErrorCode;

        InlineErrorStatus(int errorCode) {
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

    public interface InlineListener {
        void onRequestSucceeded(InlineAd inlineAd);

        void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);

        void onClicked(InlineAd inlineAd);

        void onResize(InlineAd inlineAd, int width, int height);

        void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd inlineAd);

        void onCollapsed(InlineAd inlineAd);

        void onAdLeftApplication(InlineAd inlineAd);
    }

    private final String mPlacementId;
    private final ViewGroup mContainer;
    private InlineListener mListener;

    private InlineAd(String placementId, ViewGroup container) {
        mPlacementId = placementId;
        mContainer = container;
    }

    public static InlineAd createInstance(String placementId, ViewGroup container) throws MMException {
        if (!MMSDK.isInitialized()) {
            throw new MMException("SDK not initialized");
        }
        if (placementId == null || container == null) {
            throw new MMException("placement id and container are needed");
        }
        return new InlineAd(placementId, container);
    }

    public void setListener(InlineListener listener) {
        mListener = listener;
    }

    public void request(final InlineAdMetadata metadata) {
        final boolean fail = MMSDK.sFailRequests;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (fail) {
                    mListener.onRequestFailed(InlineAd.this, new InlineErrorStatus(InlineErrorStatus.NO_FILL));
                    return;
                }
                // A plain coloured view stands in for the ad, unlike the real SDK, which shows the
                // creative it fetched for the placement.
                View ad = new View(mContainer.getContext());
                ad.setBackgroundColor(Color.rgb(0x43, 0xa0, 0x47));
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onClicked(InlineAd.this);
                    }
                });
                AdSize size = metadata != null && metadata.mAdSize != null ? metadata.mAdSize : AdSize.BANNER;
                mContainer.removeAllViews();
                mContainer.addView(ad, new ViewGroup.LayoutParams(size.width, size.height));
                mListener.onRequestSucceeded(InlineAd.this);
            }
        });
    }
}
