package com.chartboost.sdk.Libraries;

/**
 * Stand-in for Chartboost's log levels.
 */
public class CBLogging {
    public enum Level {
        NONE,
        INTEGRATION,
        ALL
    }
}
