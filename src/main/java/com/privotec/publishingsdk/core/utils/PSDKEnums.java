package com.privotec.publishingsdk.core.utils;

public class PSDKEnums {
    /**
     * Outcome of a download; ALREADY_EXISTS is its own value, not a kind of SUCCEEDED.
     */
    public enum DownloadStatus {
        SUCCEEDED,
        FAILED,
        ALREADY_EXISTS
    }
}
