package com.adcolony.sdk;

/**
 * Stand-in for an AdColony zone.
 */
public class AdColonyZone {
    private final String mZoneId;

    AdColonyZone(String zoneId) {
        mZoneId = zoneId;
    }
}
