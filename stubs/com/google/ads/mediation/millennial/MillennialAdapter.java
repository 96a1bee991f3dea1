package com.google.ads.mediation.millennial;

/**
 * Stand-in for AdMob's Millennial mediation adapter, named as the key of its request extras.
 */
public class MillennialAdapter {
}
