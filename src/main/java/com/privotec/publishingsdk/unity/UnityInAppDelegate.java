/*
 * Answers store queries for the in-app service from ServiceManager's purchase service and global
 * data, and turns purchase requests into "OnPurchase" messages for Unity.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.InAppDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityInAppDelegate implements InAppDelegate {
    final private static String TAG = UnityInAppDelegate.class.getSimpleName();

    @Override
    public String getSceneName() {
        Log.d(TAG, "getSceneName");
        return ((GlobalData)ServiceManager.instance().getGlobalData()).getSceneName();
    }

    /**
     * Always reports a balance of 0, whatever the currency.
     */
    @Override
    public int getCurrencyBalance(String currencyId) {
        return 0;
    }

    @Override
    public boolean isReadyForSale(String productId) {
        Log.d(TAG, "isReadyForSale");
        // False when no purchase service is registered; otherwise availability comes from the
        // service.
        return ServiceManager.instance().getInAppPurchase() != null && ServiceManager.instance().getInAppPurchase().isItemAvailable(productId);
    }

    @Override
    public boolean isReadyForSale(String itemId, int amount, String currencyId) {
        Log.d(TAG, "isReadyForSale");
        return ServiceManager.instance().getInAppPurchase() != null && ServiceManager.instance().getInAppPurchase().isItemAvailable(itemId);
    }

    @Override
    public String getPriceString(String productId) {
        Log.d(TAG, "getPriceString");
        // Null when no purchase service is registered.
        return ServiceManager.instance().getInAppPurchase() != null ? ServiceManager.instance().getInAppPurchase().getPrice(productId) : null;
    }

    @Override
    public void purchase(String productId) {
        Log.d(TAG, "purchase");
        try {
            JSONObject json = new JSONObject();
            json.put("productId", productId);
            ServiceManager.instance().unitySyncMessage("OnPurchase", json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "json failure. exception - "+e.getMessage());
        }
    }

    /**
     * Uses the same "OnPurchase" message as the product overload. Unity tells them apart by the
     * keys: itemId, currencyId and amount here, productId there. The amount is sent as a string.
     */
    @Override
    public void purchase(String itemId, int amount, String currencyId) {
        Log.d(TAG, "purchase");
        try {
            JSONObject json = new JSONObject();
            json.put("itemId", itemId);
            json.put("currencyId", currencyId);
            json.put("amount", String.valueOf(amount));
            ServiceManager.instance().unitySyncMessage("OnPurchase", json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "json failure. exception - "+e.getMessage());
        }
    }
}
