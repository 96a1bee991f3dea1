package com.privotec.publishingsdk.services;

/**
 * The location manager the game asks whether an ad is ready at a location (a named moment such as
 * "sessionStart"), and to show it there. A location's attributes are bit flags, 0 when nothing is
 * ready.
 */
public interface LocationMgr {
    long LOCATION_ATTRIBUTE_READY = 1L;
    /**
     * Bits combine: a ready video location reports 3, READY (1) | VIDEO (2).
     */
    long LOCATION_ATTRIBUTE_VIDEO = 1L << 1;

    long isLocationReady(String location);

    /**
     * True when a source started showing the location's ad; OnShown follows.
     */
    boolean show(String location);

    /**
     * Closes what is shown, where its source can.
     */
    boolean close();
}
