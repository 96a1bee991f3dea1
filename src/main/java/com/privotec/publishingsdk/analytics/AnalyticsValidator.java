/*
 * Checks event params against a count limit, a length limit and an allowed-character pattern, and
 * only logs warnings; params are never rejected or changed, so callers send them as they are. The
 * JSON overload flattens the object into a string map and hands it to the map overload.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsValidator {
    public static final String TAG = AnalyticsValidator.class.getSimpleName();

    /**
     * Exceeding it only warns: 11 params give one warning and all 11 are still checked.
     */
    private final int MAX_PARAMS = 10;
    private final int MAX_STRING_LENGTH = 256;
    private final String VALID_CHARACTERS = "^[a-zA-Z0-9-+_\\.,: -]+$";

    public AnalyticsValidator() {

    }

    public void validateParams( Map<String, String> params ){
        if(params == null){
            return;
        }
        if(MAX_PARAMS < params.size()) {
            Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " + MAX_PARAMS);
        }
        // This loop stops at the first over-long key or value, so each call gives at most one
        // length warning.
        for (String key : params.keySet()) {
            if(key.length() > MAX_STRING_LENGTH){
                Log.w(TAG, "At least one parameter's key length " + key.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                break;
            }
            String value = params.get(key);
            // A null value has no length to check.
            if(value != null && value.length() > MAX_STRING_LENGTH){
                Log.w(TAG, "At least one parameter's value length " + value.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                break;
            }
        }
        // This loop checks every entry, with one warning per bad key and one per bad value;
        // because the pattern needs at least one character, an empty key or value also warns.
        for (String key : params.keySet()) {
            if(!key.matches(VALID_CHARACTERS)){
                Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
            }
            String value = params.get(key);
            if(value != null && !value.matches(VALID_CHARACTERS)){
                Log.w(TAG, "The parameter's value name: " + value + " contain invalid character");
            }
        }
    }

    public void validateParams(JSONObject params) {
        HashMap<String, String> newParams = new HashMap<>();
        Iterator<String> itr = params.keys();
        // Entries that getString cannot read are left out of newParams, so they count toward
        // neither the size check nor the length and character checks.
        while (itr.hasNext()) {
            String k = itr.next();
            try {
                String v = params.getString(k);
                newParams.put(k, v);
            } catch (JSONException e) {
                Log.w(TAG, "At least one parameter in the given is either null or not a string");
            }
        }
        validateParams(newParams);
    }
}
