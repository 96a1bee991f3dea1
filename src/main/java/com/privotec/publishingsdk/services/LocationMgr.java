package com.privotec.publishingsdk.services;

/**
 * The location manager the game asks whether an ad is ready at a location, and to show it there.
 */
public interface LocationMgr {
}
