/*
 * Forwards an analytics engagement result to Unity as an "OnRequestEngagementComplete" message.
 * The JSON string holds the decision point and the parameters, with null parameters sent as an
 * empty object.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.AnalyticsDelegate;

import org.json.JSONObject;

public class UnityAnalyticsDelegate implements AnalyticsDelegate {
    final private static String TAG = UnityAnalyticsDelegate.class.getSimpleName();

    @Override
    public void onRequestEngagementComplete(String decisionPoint, JSONObject parameters){
        Log.d(TAG, "onRequestEngagementComplete " + decisionPoint);
        String jsonStr = "{ \"decisionPoint\":\"" + decisionPoint + "\", \"parameters\":" + (parameters != null? parameters.toString() : "{}") + "}";
        UnityUtils.psdkUnitySendMessage("OnRequestEngagementComplete", jsonStr);
    }
}
