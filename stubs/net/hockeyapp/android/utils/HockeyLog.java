package net.hockeyapp.android.utils;

/**
 * Stand-in for HockeyApp's log settings.
 */
public class HockeyLog {
    public static void setLogLevel(int level) {
    }
}
