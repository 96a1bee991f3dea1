/*
 * Turns a validation result into a JSON object with price, currency, productId and valid keys, and
 * sends it to Unity as "OnValidateResponse" through ServiceManager.
 */
package com.privotec.publishingsdk.unity;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.PurchaseValidationDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityPurchaseValidationDelegate implements PurchaseValidationDelegate {

    @Override
    public void validationResponse(String price, String currency, String productId, Boolean response){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("price", price);
        data.put("currency", currency);
        data.put("productId", productId);
        data.put("valid", response);
        JSONObject json = new JSONObject(data);
        ServiceManager.instance().unitySyncMessage("OnValidateResponse", json.toString());
    }
}
