package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' ad request: the extras each mediation adapter gets, and whether
 * the request is for a child. It is also what a mediation custom event is told of the request.
 */
public class AdRequest implements MediationAdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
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

    /**
     * The custom event class and server parameter that AdMob's mediation of the ad unit names, set
     * up here as the system property "admob.mediation.AD_UNIT_ID" holding "class:parameter"; null
     * where none is set and AdMob answers itself.
     */
    static String[] mediationOf(String adUnitId) {
        String setting = System.getProperty("admob.mediation." + adUnitId);
        return setting == null ? null : Arrays.copyOf(setting.split(":", 2), 2);
    }

    /**
     * A new instance of the custom event class, built by name as AdMob builds it.
     */
    static <T> T customEvent(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no custom event " + className, e);
        }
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
