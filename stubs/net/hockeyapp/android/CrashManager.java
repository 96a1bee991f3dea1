package net.hockeyapp.android;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for HockeyApp's crash reporting, whose service can't be reached: once registered it
 * catches the app's uncaught exceptions and keeps each crash report (the app id, the stack trace
 * and the listener's description) where HockeyApp would upload it, then tells the listener the
 * crashes were sent when it asks for automatic upload, and hands the crash on.
 */
public class CrashManager {
    public static class CrashReport {
        public final String appId;
        public final String stackTrace;
        public final String description;

        CrashReport(String appId, String stackTrace, String description) {
            this.appId = appId;
            this.stackTrace = stackTrace;
            this.description = description;
        }
    }

    private static final List<CrashReport> sReports = Collections.synchronizedList(new ArrayList<CrashReport>());

    public static void resetAlwaysSend(WeakReference<Context> context) {
    }

    public static void register(Context context, final String appId, final CrashManagerListener listener) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                sReports.add(new CrashReport(appId, trace.toString(), listener.getDescription()));
                if (listener.shouldAutoUploadCrashes()) {
                    listener.onCrashesSent();
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    public static List<CrashReport> getReports() {
        return sReports;
    }
}
