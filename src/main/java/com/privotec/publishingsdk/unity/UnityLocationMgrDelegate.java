/*
 * Relays ad location events to Unity as JSON strings. Each carries the location plus either the
 * numeric attributes or, on a failed load, the error's string form.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

public class UnityLocationMgrDelegate implements LocationMgrDelegate {

    private static final String TAG = "UnityLocationMgrDelegate";

    @Override
    public void onLocationLoaded(String location, long attributes){
        Log.d(TAG, "onLocationLoaded " + location);
        String jsonStr = "{ \"location\":\"" + location + "\", \"attributes\":" + attributes + "}";
        UnityUtils.psdkUnitySendMessage("OnLocationLoaded", jsonStr);
    }
    @Override
    public void onLocationFailed(String location, PublishingSDKErrors err){
        // The error goes in as a quoted string from toString, not as a number.
        String jsonStr = "{ \"location\":\"" + location + "\", \"psdkError\":\"" + err.toString() + "\"}";
        Log.d(TAG, "onLocationFailed " + location);
        UnityUtils.psdkUnitySendMessage("OnLocationFailed", jsonStr);
    }

    @Override
    public void onShown(String location, long attributes){
        Log.d(TAG, "onShown " + location);
        String jsonStr = "{ \"location\":\"" + location + "\", \"attributes\":" + attributes + "}";
        UnityUtils.psdkUnitySendMessage("OnShown", jsonStr);
    }
    @Override
    public void onShowFailed(String location, long attributes){
        Log.d(TAG, "onShowFailed " + location);
        String jsonStr = "{ \"location\":\"" + location + "\", \"attributes\":" + attributes + "}";
        // Unity receives this as "OnShownFailed", which differs from the method name.
        UnityUtils.psdkUnitySendMessage("OnShownFailed", jsonStr);
    }

    @Override
    public void onClosed(String location, long attributes){
        Log.d(TAG, "UnityLocationMgrDelegate::onClosed " + location);
        String jsonStr = "{ \"location\":\"" + location + "\", \"attributes\":" + attributes + "}";
        UnityUtils.psdkUnitySendMessage("OnClosed", jsonStr);
    }

    @Override
    public void onConfigurationLoaded(){
        Log.d(TAG, "onConfigurationLoaded ");
        // The location manager's configuration signal has its own message name, with an empty
        // payload.
        UnityUtils.psdkUnitySendMessage("OnLocMgrConfigurationLoaded", "");
    }
}
