package com.google.android.gms.ads.mediation;

/**
 * Stand-in for what AdMob tells a mediation custom event of its request.
 */
public interface MediationAdRequest {
}
