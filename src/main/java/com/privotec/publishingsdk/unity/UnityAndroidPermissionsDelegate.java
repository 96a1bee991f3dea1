/*
 * Passes the permission request result string to Unity unchanged, as the
 * "OnPermissionsRequestResult" message.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.utils.permissions.AndroidPermissionsWrapperDelegate;

public class UnityAndroidPermissionsDelegate implements AndroidPermissionsWrapperDelegate {
    final private static String TAG = UnityAndroidPermissionsDelegate.class.getSimpleName();

    @Override
    public void onRequestPermissionsResult(String result){
        Log.d(TAG, "onRequestPermissionsResult");
        UnityUtils.psdkUnitySendMessage("OnPermissionsRequestResult", result);
    }
}
