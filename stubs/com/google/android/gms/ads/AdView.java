package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' banner view, whose ad service can't be reached. A request is
 * answered on the main thread with a loaded ad (a plain coloured view) or, while the stand-in is
 * told to fail, with no fill; a click on the ad is reported as opening it and leaving the app.
 */
public class AdView extends FrameLayout {
    private static boolean sFailRequests;
    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mListener;
    private AdRequest mLastRequest;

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

    public void loadAd(AdRequest request) {
        mLastRequest = request;
        final boolean fail = sFailRequests;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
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
}
