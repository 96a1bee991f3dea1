/*
 * Tells Unity when configuration is ready and when the SDK is ready; each signal is a separate
 * message with an empty payload.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.StartupDelegate;

public class UnityStartupDelegate implements StartupDelegate {

    private static final String TAG = "UnityStartupDelegate";

    @Override
    public void onConfigurationReady(){
        Log.d(TAG, "onConfigurationReady");
        UnityUtils.psdkUnitySendMessage("OnConfigurationReady", "");
    }

    @Override
    public void onPSDKReady(){
        Log.d(TAG, "onPSDKReady");
        UnityUtils.psdkUnitySendMessage("OnPSDKReady", "");
    }
}
