/*
 * Tells Unity that configuration has loaded, sending an empty "OnConfigurationLoaded" message
 * through ServiceManager.unitySyncMessage rather than UnityUtils.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationDelegate;

public class UnityConfigurationDelegate implements ConfigurationDelegate {
    private static final String TAG = "UnityConfigDelegate";

    @Override
    public void onConfigurationLoaded(){
        Log.d(TAG, "onConfigurationLoaded");
        ServiceManager.instance().unitySyncMessage("OnConfigurationLoaded", "");
    }
}
