package com.privotec.publishingsdk.core.utils.permissions;

/**
 * Listener for the answer to a permissions request, given as one flat string.
 */
public interface AndroidPermissionsWrapperDelegate {
    /**
     * result is "perm;True;perm2;False", a name and its grant for each permission asked.
     */
    void onRequestPermissionsResult(String result);
}
