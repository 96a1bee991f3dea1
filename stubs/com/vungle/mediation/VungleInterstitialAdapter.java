package com.vungle.mediation;

/**
 * Stand-in for the Vungle AdMob interstitial adapter, named as the key of its request extras.
 */
public class VungleInterstitialAdapter {
}
