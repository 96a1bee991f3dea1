package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' ad request: the extras each mediation adapter gets, and whether
 * the request is for a child.
 */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> mExtras;
    private final boolean mChildDirected;

    private AdRequest(Builder builder) {
        mExtras = new HashMap<>(builder.mExtras);
        mChildDirected = builder.mChildDirected;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapter) {
        return mExtras.get(adapter);
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> mExtras = new HashMap<>();
        private boolean mChildDirected;

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            mExtras.put(adapter, extras);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            mChildDirected = childDirected;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
