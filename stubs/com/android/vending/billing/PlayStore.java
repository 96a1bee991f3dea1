package com.android.vending.billing;

import android.content.Intent;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service, which can't be had here. It lists the products
 * it is given and keeps the purchases per app. It answers unpaid: nothing is owned and a purchase
 * is cancelled, unless a test's own call makes it pay (setPaying, with the key it signs purchases
 * with); a test may also refund an owned product.
 */
public class PlayStore {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final Map<String, JSONObject> sProducts = new LinkedHashMap<>();
    private static final Map<String, String[]> sOwned = new LinkedHashMap<>();
    private static PrivateKey sSigningKey;

    public static synchronized void addProduct(String sku, String type, long priceAmountMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        try {
            sProducts.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", format.format(priceAmountMicros / 1e6))
                    .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A test's own call: purchases go through, signed with the key; null makes the store unpaid
     * again.
     */
    public static synchronized void setPaying(PrivateKey signingKey) {
        sSigningKey = signingKey;
    }

    /**
     * A test's own call: the owned product is refunded.
     */
    public static synchronized void refund(String packageName, String sku) {
        sOwned.remove(packageName + "/" + sku);
    }

    public static synchronized void reset() {
        sProducts.clear();
        sOwned.clear();
        sSigningKey = null;
    }

    /**
     * Always 0 for any package or type, unlike Play's service, which refuses unsupported types.
     */
    public static int isBillingSupported(String packageName, String type) {
        return 0;
    }

    /**
     * Returns the JSON strings themselves; Play's getSkuDetails returns them in a Bundle under
     * DETAILS_LIST.
     */
    public static synchronized List<String> getSkuDetails(String packageName, String type, List<String> skus) {
        List<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject product = sProducts.get(sku);
            if (product != null && product.optString("type").equals(type)) {
                details.add(product.toString());
            }
        }
        return details;
    }

    /**
     * The app's owned purchases of the type, each as {purchase JSON, signature}.
     */
    public static synchronized List<String[]> getPurchases(String packageName, String type) {
        // Everything comes at once; Play's getPurchases returns a Bundle of parallel lists and may
        // need a continuation token.
        List<String[]> owned = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : sOwned.entrySet()) {
            JSONObject product = sProducts.get(purchase.getKey().substring(packageName.length() + 1));
            if (purchase.getKey().startsWith(packageName + "/") && product != null && product.optString("type").equals(type)) {
                owned.add(purchase.getValue());
            }
        }
        return owned;
    }

    /**
     * The store's purchase screen for the product.
     */
    public static Intent getBuyIntent(String packageName, String sku, String type) {
        return new Intent(ACTION_PURCHASE).putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type);
    }

    /**
     * What the purchase screen answers: RESPONSE_CODE 0 with the signed purchase, 1 when the player
     * doesn't pay, 4 for an unknown product, 7 when it is owned already.
     */
    public static synchronized Intent completePurchase(Intent buyIntent) {
        String packageName = buyIntent.getStringExtra("packageName");
        String sku = buyIntent.getStringExtra("sku");
        Intent result = new Intent();
        if (!sProducts.containsKey(sku)) {
            return result.putExtra("RESPONSE_CODE", 4);
        }
        if (sOwned.containsKey(packageName + "/" + sku)) {
            return result.putExtra("RESPONSE_CODE", 7);
        }
        if (sSigningKey == null) {
            return result.putExtra("RESPONSE_CODE", 1);
        }
        try {
            String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString()).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(sSigningKey);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            sOwned.put(packageName + "/" + sku, new String[] {json, signature});
            return result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (Exception e) {
            return result.putExtra("RESPONSE_CODE", 6);
        }
    }

    public static synchronized int consumePurchase(String packageName, String token) {
        for (Map.Entry<String, String[]> purchase : sOwned.entrySet()) {
            if (purchase.getKey().startsWith(packageName + "/") && purchase.getValue()[0].contains("\"purchaseToken\":\"" + token + "\"")) {
                sOwned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }
}
