/*
 * Receives permission request results through a static entry point and passes them on, flattened
 * into one string, to the delegate that AndroidPermissionsWrapper registers. Only results carrying
 * AndroidPermissionsWrapper.PERMISSION_ID are passed on; other results are logged and dropped.
 */
package com.privotec.publishingsdk.core.utils.permissions;

import android.content.pm.PackageManager;
import android.util.Log;

public class AndroidPermissionWrapperActivty{

    public static final String TAG = AndroidPermissionWrapperActivty.class.getSimpleName();

    /**
     * Static, so all wrappers share it and the most recently constructed wrapper's delegate
     * receives every result.
     */
    private static AndroidPermissionsWrapperDelegate mDelegate;


    public static void setDelegate(AndroidPermissionsWrapperDelegate delegate){
        mDelegate = delegate;
    }
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        if (requestCode == AndroidPermissionsWrapper.PERMISSION_ID) {
            StringBuilder result = new StringBuilder();
            // ["CAMERA","RECORD_AUDIO"] with grants [GRANTED, DENIED] gives
            // "CAMERA;True;RECORD_AUDIO;False" once the trailing ";" is cut. With arrays of
            // different lengths only the shorter count of pairs is used, and empty input yields
            // "".
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                result.append(permissions[i]).append(";").append((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "True" : "False").append(";");
            }

            if (result.toString().endsWith(";")){
                result = new StringBuilder(result.substring(0, result.length() - 1));
            }

            if (mDelegate != null) {
                mDelegate.onRequestPermissionsResult(result.toString());
            } else {
                Log.e(TAG, "onRequestPermissionsResult: delegate was not initialized.");
            }
        } else {
            Log.e(TAG, "onRequestPermissionsResult: request code - " + requestCode + " - is not the expected request code.");
        }
    }
}
