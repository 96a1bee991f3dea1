/*
 * Caches advertising-ID info for an Activity so that it can be read later. getAdvertisingIdInfo
 * stores what AdvertisingIdClient returns, and its delegate overwrites the field again when
 * called. getId yields null until some info has been stored.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.app.Activity;

import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;

public class AdInfoWrapper {

    private AdvertisingIdClient.AdInfo mAdInfo;
    private final Activity mActivity;

    public AdInfoWrapper(Activity activity){
        mActivity = activity;
    }

    public void getAdvertisingIdInfo() {
        // Fetches only while nothing is cached, so repeated calls after a non-null result do no
        // further lookups.
        if( mAdInfo == null ) {
            mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity, new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {

                @Override
                public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                    mAdInfo = adInfo;
                }
            });
        }
    }

    public String getId(){
        return mAdInfo != null ? mAdInfo.getId() : null;
    }
}
