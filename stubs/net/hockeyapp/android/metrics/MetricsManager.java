package net.hockeyapp.android.metrics;

import android.app.Application;

/**
 * Stand-in for HockeyApp's usage metrics, whose service can't be reached: registering does
 * nothing.
 */
public class MetricsManager {
    public static void register(Application application, String appId) {
    }
}
