package com.privotec.publishingsdk.services;

/**
 * The player's id, and which app bundles count as local.
 */
public interface UserData {
    String getUserId();

    boolean isLocalApp(String bundle);
}
