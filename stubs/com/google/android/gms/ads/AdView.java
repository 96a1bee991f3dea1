package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Stand-in for Google Mobile Ads' banner view, whose ad service can't be reached. A request is
 * answered on the main thread with a loaded ad (a plain coloured view) or, while the stand-in is
 * told to fail, with no fill; a click on the ad is reported as opening it and leaving the app.
 * Where AdMob's mediation of the ad unit names a custom event (AdRequest.mediationOf), that custom
 * event loads the banner instead, and the view it hands back is shown.
 */
public class AdView extends FrameLayout {
    private static boolean sFailRequests;
    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mListener;
    private AdRequest mLastRequest;
    private CustomEventBanner mCustomEvent;

    public AdView(Context context) {
        super(context);
    }

    public static void setFailRequests(boolean fail) {
        sFailRequests = fail;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public AdRequest getLastRequest() {
        return mLastRequest;
    }

    /**
     * Nothing here checks that the ad unit and size are set; Google Mobile Ads throws
     * IllegalStateException from loadAd when either is missing.
     */
    public void loadAd(final AdRequest request) {
        mLastRequest = request;
        final boolean fail = sFailRequests;
        final String[] mediation = AdRequest.mediationOf(mAdUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCustomEvent != null) {
                    mCustomEvent.onDestroy();
                    mCustomEvent = null;
                }
                // With no listener this stub shows no ad at all, unlike Google Mobile Ads, which
                // loads and shows the banner whether or not a listener is set.
                if (mListener == null) {
                    return;
                }
                if (mediation != null) {
                    requestCustomEvent(mediation[0], mediation[1], request);
                    return;
                }
                if (fail) {
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    return;
                }
                removeAllViews();
                View ad = new View(getContext());
                ad.setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
                ad.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onAdOpened();
                        mListener.onAdLeftApplication();
                    }
                });
                addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mListener.onAdLoaded();
            }
        });
    }

    private void requestCustomEvent(String className, String serverParameter, AdRequest request) {
        mCustomEvent = AdRequest.customEvent(className, CustomEventBanner.class);
        mCustomEvent.requestBannerAd(getContext(), new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                removeAllViews();
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mListener.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClicked() {
                mListener.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                mListener.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                mListener.onAdClosed();
            }

            @Override
            public void onAdLeftApplication() {
                mListener.onAdLeftApplication();
            }
        }, serverParameter, mAdSize, request, request.getNetworkExtrasBundle(mCustomEvent.getClass()));
    }
}
