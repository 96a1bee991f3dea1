/*
 * Relays cross-device storage change events to Unity. The changed keys are joined into one
 * semicolon-separated string and embedded in a JSON message; store changes also carry the numeric
 * reason.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;

public class UnityCrossDevicePersistencyDelegate implements CrossDevicePersistencyDelegate {

    final private static String TAG = UnityCrossDevicePersistencyDelegate.class.getSimpleName();

    /**
     * Appends ";" after every key, then drops the last one: {"a","b"} gives "a;b". An empty array
     * gives an empty string, returned before the substring step.
     */
    private String semicolonDelimitedString(String[] arr){
        StringBuilder sb = new StringBuilder();
        for ( String el: arr){
            sb.append(el).append(";");
        }
        String csv = sb.toString();
        if (csv.isEmpty()) {
            return csv;
        }
        csv = csv.substring(0, csv.length() - 1);
        return csv;
    }

    @Override
    public void onStoreChangeReasonKey(String[] keys, long reason)  {
        String keysNames = semicolonDelimitedString(keys);
        Log.d(TAG, "onStoreChangeReasonKey " + reason +  " keys: " + keysNames);
        // The reason goes in as a JSON number, and all keys as a single string value.
        String jsonStr = "{ \"reason\":" + reason + ", \"keysChanged\":\"" + keysNames + "\"}";
        UnityUtils.psdkUnitySendMessage("OnCDPStoreChange", jsonStr);
    }

    @Override
    public void onUpdate(String[] keys)  {
        String keysNames = semicolonDelimitedString(keys);
        Log.d(TAG, "onUpdate " + keysNames);
        String jsonStr = "{\"keysChanged\":\"" + keysNames + "\"}";
        UnityUtils.psdkUnitySendMessage("OnCDPUpdate", jsonStr);
    }
}
