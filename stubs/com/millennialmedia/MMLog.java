package com.millennialmedia;

/**
 * Stand-in for Millennial Media's log settings.
 */
public class MMLog {
    /**
     * This does nothing here, unlike the real SDK, which sets its log level.
     */
    public static void setLogLevel(int level) {
    }
}
