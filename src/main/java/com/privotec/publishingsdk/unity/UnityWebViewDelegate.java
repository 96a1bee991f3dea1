/*
 * Forwards web view callbacks to the Unity listener as named messages through the queued send, so
 * they wait if no listener is registered yet.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.WebViewDelegate;

public class UnityWebViewDelegate implements WebViewDelegate {

    private static final String TAG = "UnityWebViewDelegate";

    public UnityWebViewDelegate() {
    }

    @Override
    public void onPlaySound(String sourceFilePath) {
        Log.d(TAG, "onPlaySound " + sourceFilePath);
        UnityUtils.psdkUnitySendMessage("onPlaySound", sourceFilePath);
    }

    @Override
    public void onStartAnimationEnded() {
        Log.d(TAG, "onStartAnimationEnded");
        // This event has no data, so an empty message is sent.
        UnityUtils.psdkUnitySendMessage("onStartAnimationEnded", "");
    }
}
