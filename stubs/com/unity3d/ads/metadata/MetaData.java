package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Unity Ads' metadata: committed values are kept for the SDK.
 */
public class MetaData {
    private static final Map<String, Object> sCommitted = new HashMap<>();
    private final Map<String, Object> mValues = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        mValues.put(key, value);
        return true;
    }

    public void commit() {
        sCommitted.putAll(mValues);
    }
}
