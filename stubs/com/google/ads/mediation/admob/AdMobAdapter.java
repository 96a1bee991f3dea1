package com.google.ads.mediation.admob;

/**
 * Stand-in for AdMob's own mediation adapter, named as the key of its request extras.
 */
public class AdMobAdapter {
}
