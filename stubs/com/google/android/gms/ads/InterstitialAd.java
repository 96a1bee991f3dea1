package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/**
 * Stand-in for Google Mobile Ads' interstitial, whose ad service can't be reached. Loading is
 * answered on the main thread with an ad or, while the stand-in is told to fail, with no fill.
 * Showing puts the ad over the whole activity; a tap on it is reported as leaving the app, and
 * closes it. Where AdMob's mediation of the ad unit names a custom event (AdRequest.mediationOf),
 * that custom event loads and shows the ad instead, and its events reach the ad listener.
 */
public class InterstitialAd {
    private static boolean sFailRequests;
    private final Context mContext;
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoaded;
    private CustomEventInterstitial mCustomEvent;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public static void setFailRequests(boolean fail) {
        sFailRequests = fail;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * Always null in this stub, even after a custom event loads the ad; Google Mobile Ads names
     * the adapter that loaded it.
     */
    public String getMediationAdapterClassName() {
        return null;
    }

    /**
     * Nothing here checks that the ad unit is set; Google Mobile Ads throws IllegalStateException
     * from loadAd when it is missing.
     */
    public void loadAd(final AdRequest request) {
        final boolean fail = sFailRequests;
        final String[] mediation = AdRequest.mediationOf(mAdUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCustomEvent != null) {
                    mCustomEvent.onDestroy();
                    mCustomEvent = null;
                }
                if (mediation != null) {
                    mLoaded = false;
                    requestCustomEvent(mediation[0], mediation[1], request);
                    return;
                }
                mLoaded = !fail;
                if (mListener == null) {
                    return;
                }
                if (fail) {
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else {
                    mListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded || !(mContext instanceof Activity)) {
            return;
        }
        mLoaded = false;
        if (mCustomEvent != null) {
            mCustomEvent.showInterstitial();
            return;
        }
        final View ad = new View(mContext);
        ad.setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewGroup) ad.getParent()).removeView(ad);
                if (mListener != null) {
                    mListener.onAdLeftApplication();
                    mListener.onAdClosed();
                }
            }
        });
        ((Activity) mContext).addContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mListener != null) {
            mListener.onAdOpened();
        }
    }

    private void requestCustomEvent(String className, String serverParameter, AdRequest request) {
        mCustomEvent = AdRequest.customEvent(className, CustomEventInterstitial.class);
        mCustomEvent.requestInterstitialAd(mContext, new CustomEventInterstitialListener() {
            @Override
            public void onAdLoaded() {
                mLoaded = true;
                if (mListener != null) {
                    mListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mLoaded = false;
                if (mListener != null) {
                    mListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                if (mListener != null) {
                    mListener.onAdOpened();
                }
            }

            @Override
            public void onAdClicked() {
                if (mListener != null) {
                    mListener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed() {
                if (mListener != null) {
                    mListener.onAdClosed();
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (mListener != null) {
                    mListener.onAdLeftApplication();
                }
            }
        }, serverParameter, request, request.getNetworkExtrasBundle(mCustomEvent.getClass()));
    }
}
