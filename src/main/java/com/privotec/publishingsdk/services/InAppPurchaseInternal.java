/*
 * Adds analytics reporting to purchase completion. Parameters are stored in advance with
 * preLoadPurchaseParams and consumed by the next purchaseCampaignCompleteTransaction call, which
 * reports them only on success.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseInternal extends InAppPurchase {

    private static final String TAG = InAppPurchaseInternal.class.getSimpleName();

    /**
     * Set by preLoadPurchaseParams and cleared after every completion call, so each preload is
     * reported at most once.
     */
    protected JSONObject preloadedPurchaseEventParams;

    @Override
    public void purchaseCampaignCompleteTransaction(boolean success) {
        // Nothing is logged when analytics is unavailable, the purchase failed or no parameters
        // were preloaded; the parameters are still cleared afterwards.
        if (ServiceManager.instance().getAnalytics() != null && success && preloadedPurchaseEventParams != null) {
            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "purchaseCampaignCompleteTransaction", preloadedPurchaseEventParams, false, true);

            try {
                JSONObject flurryParams = new JSONObject();
                flurryParams.put("Ad Unit Name", preloadedPurchaseEventParams.optString("Ad Unit Name", "NA"));
                flurryParams.put("Promotion page impression ID", preloadedPurchaseEventParams.optString("Promotion page impression ID", "NA"));
                flurryParams.put("sceneName", preloadedPurchaseEventParams.optString("sceneName", "NA"));
                // Unlike the optional fields above, a missing currencyBalance throws, which skips
                // the Flurry event after the first event has already been sent.
                flurryParams.put("currencyBalance", preloadedPurchaseEventParams.getString("currencyBalance"));
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_FLURRY, "purchaseCampaignCompleteTransaction", flurryParams, false, true);

            } catch (JSONException e) {
                Log.e(TAG, "failed to create flurry event. Exception - " + e.getMessage());
            }
        }

        preloadedPurchaseEventParams = null;
    }

    public void preLoadPurchaseParams(JSONObject data) {
        preloadedPurchaseEventParams = data;
    }
}
