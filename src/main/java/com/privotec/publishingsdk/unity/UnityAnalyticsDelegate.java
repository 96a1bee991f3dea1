package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.AnalyticsDelegate;

import org.json.JSONObject;

public class UnityAnalyticsDelegate implements AnalyticsDelegate {
    final private static String TAG = UnityAnalyticsDelegate.class.getSimpleName();

    @Override
    public void onRequestEngagementComplete(String ad, JSONObject parameters){
        Log.d(TAG, "onRequestEngagementComplete " + ad);
        String jsonStr = "{ \"decisionPoint\":\"" + ad + "\", \"parameters\":" + (parameters != null? parameters.toString() : "{}") + "}";
        UnityUtils.psdkUnitySendMessage("OnRequestEngagementComplete", jsonStr);
    }
}
