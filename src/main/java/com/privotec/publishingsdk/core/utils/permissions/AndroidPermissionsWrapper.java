/*
 * Wraps the support-library permission calls for one Activity. Constructing it registers the
 * delegate statically. requestPermissions tags each request with PERMISSION_ID so that its results
 * pass the code check in AndroidPermissionWrapperActivty.onRequestPermissionsResult.
 */
package com.privotec.publishingsdk.core.utils.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class AndroidPermissionsWrapper {
    public static final int PERMISSION_ID = 1337;

    private final Activity mActivity;


    public AndroidPermissionsWrapper(Activity activity, AndroidPermissionsWrapperDelegate delegate) {
        mActivity = activity;
        AndroidPermissionWrapperActivty.setDelegate(delegate);
    }

    public boolean checkSelfPermission(String permission){
        int selfPermission = ContextCompat.checkSelfPermission(mActivity, permission);
        return selfPermission == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowRequestPermissionRationale(String permission){
        return ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
    }

    /**
     * The argument is one semicolon-separated list, so "A;B" becomes {"A","B"}. A null argument
     * sends no request.
     */
    public void requestPermissions(String permissions){
        if (permissions != null){
            String[] permissionsArr = permissions.split(";");
            ActivityCompat.requestPermissions(mActivity, permissionsArr, PERMISSION_ID);
        }
    }
}
