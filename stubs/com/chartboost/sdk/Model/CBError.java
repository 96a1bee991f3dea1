package com.chartboost.sdk.Model;

/**
 * Stand-in for Chartboost's errors.
 */
public class CBError {
    public enum CBImpressionError {
        INTERNAL,
        INTERNET_UNAVAILABLE,
        NO_AD_FOUND,
        ERROR_PLAYING_VIDEO,
        IMPRESSION_ALREADY_VISIBLE,
        WRONG_ORIENTATION
    }
}
