package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for AppLovin's banner view: a rendered ad is a plain coloured view, and a click on it
 * is reported, until the view is destroyed.
 */
public class AppLovinAdView extends View {
    private AppLovinAd mAd;
    private AppLovinAdClickListener mClickListener;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAd != null && mClickListener != null) {
                    mClickListener.adClicked(mAd);
                }
            }
        });
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        mClickListener = listener;
    }

    public void destroy() {
        mAd = null;
        mClickListener = null;
    }

    public void renderAd(AppLovinAd ad) {
        mAd = ad;
        setBackgroundColor(Color.rgb(0xfb, 0x8c, 0x00));
    }
}
