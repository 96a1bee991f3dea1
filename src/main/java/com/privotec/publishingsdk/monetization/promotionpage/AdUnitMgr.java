/*
 * Caches ad units by their "adUnitId" and builds or refreshes them from JSON. getAdUnitForJson
 * first offers the new JSON to a cached unit; if there is none or its fromJson rejects the JSON,
 * it builds a fresh unit. The fresh unit is an in-app-purchase unit when the JSON carries a
 * productId or itemId, and a plain unit otherwise. A fresh unit enters the cache only after it
 * parses. The protected factory methods can be overridden, so a subclass can supply other unit
 * types.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.InAppDelegate;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdUnitMgr {

    protected static final String TAG = AdUnitMgr.class.getSimpleName();

    protected PublishingSDKAppInfo mAppInfo;
    /**
     * Keyed by adUnitId, and written only after a newly created unit's fromJson succeeds.
     */
    protected HashMap<String, AdUnit> mAdUnits;
    protected InAppDelegate mInAppDelegate;

    /**
     * Leaves every field null, so mAdUnits must be assigned before getAdUnitForJson is called.
     */
    @SuppressWarnings("unused")
    protected AdUnitMgr() {}

    public AdUnitMgr(PublishingSDKAppInfo appInfo, InAppDelegate inAppDelegate) {
        mAppInfo = appInfo;
        mAdUnits = new HashMap<String, AdUnit>();
        mInAppDelegate = inAppDelegate;
    }

    /**
     * Returns the cached or newly built unit, or null when the JSON is null, has no usable
     * adUnitId, or cannot be parsed into a new unit.
     */
    public AdUnit getAdUnitForJson(JSONObject adUnitJson) {
        AdUnit adUnit = null;

        if (adUnitJson == null) {
            Log.e(TAG, "Could not craete set for adUnit json is null");
        } else {
            String adUnitId = null;
            try {
                // getString throws when the key is missing, which leaves adUnitId null and leads
                // to the error branch below.
                adUnitId = adUnitJson.getString("adUnitId");
            } catch (JSONException ex) {
                Log.e(TAG, "failed to parse adUnitId in given json. exception - " + ex.getMessage());
            }

            if ((adUnitId != null) && (!adUnitId.isEmpty())) {
                adUnit = mAdUnits.get(adUnitId);
                // Short-circuit evaluation calls fromJson only on an existing unit; if it returns
                // true, that unit has been refreshed in place and is returned without creating
                // anything.
                if ((adUnit == null) || !adUnit.fromJson(adUnitJson)) {
                    Log.v(TAG, "adUnit: " + adUnitId + " does not exists, creating new.");
                    String productId = null;
                    // Checking isNull first means an explicit JSON null leaves productId null, the
                    // same as an absent key.
                    if(adUnitJson.has("productId") && !adUnitJson.isNull("productId")){
                        try {
                            productId = adUnitJson.getString("productId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    String itemId = null;
                    if(adUnitJson.has("itemId") && !adUnitJson.isNull("itemId")){
                        try {
                            itemId = adUnitJson.getString("itemId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    AdUnit au;
                    // Either id selects the purchase variant. For example,
                    // {"adUnitId":"a","itemId":"x"} yields an AdUnitIAP, while {"adUnitId":"a"}
                    // yields a plain AdUnit.
                    if( (productId != null && productId != JSONObject.NULL) || (itemId != null && itemId != JSONObject.NULL) ) {

                            au = createAdUnitIAP(mAppInfo, mInAppDelegate);

                    }else{
                        au = createAdUnit(mAppInfo);
                    }
                    if (!au.fromJson(adUnitJson)) {
                        Log.e(TAG, "Failed to create ad unit: " + adUnitId + " json: " + adUnitJson.toString());
                        // The cache is left untouched here, so a previously cached unit for this
                        // id stays in the map even though null is returned.
                        adUnit = null;
                    } else {
                        // Replaces any earlier unit stored under the same id.
                        mAdUnits.put(adUnitId, au);
                        adUnit = au;
                    }
                } else {
                    Log.v(TAG, "adUnit: " + adUnitId + " already exists.");
                }

            } else {
                Log.e(TAG, "Could not create ad unit since unitID is nil or empty");
                adUnit = null;
            }

        }

        return adUnit;
    }

    protected AdUnit createAdUnit(PublishingSDKAppInfo appInfo){
        return new AdUnit(appInfo);
    }

    protected AdUnitIAP createAdUnitIAP(PublishingSDKAppInfo appInfo, InAppDelegate delegate){
        return new AdUnitIAP(appInfo, delegate);
    }
}
