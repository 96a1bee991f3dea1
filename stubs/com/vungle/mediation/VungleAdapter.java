package com.vungle.mediation;

/**
 * Stand-in for the Vungle AdMob rewarded adapter, named as the key of its request extras.
 */
public class VungleAdapter {
}
