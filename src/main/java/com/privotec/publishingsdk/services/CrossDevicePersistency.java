package com.privotec.publishingsdk.services;

/**
 * The game's values kept across the player's devices.
 */
public interface CrossDevicePersistency {
    Object objectForKey(String key);

    /**
     * True when stored; the value can be read back here at once, before any sync.
     */
    boolean setObject(String key, Object value);
}
