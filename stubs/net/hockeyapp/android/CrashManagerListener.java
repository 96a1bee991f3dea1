package net.hockeyapp.android;

/**
 * Stand-in for HockeyApp's crash listener: what the app tells the crash reporter.
 */
public abstract class CrashManagerListener {
    public boolean includeDeviceData() {
        return false;
    }

    public boolean includeDeviceIdentifier() {
        return false;
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }

    public boolean onHandleAlertView() {
        return false;
    }

    public void onCrashesSent() {
    }

    public void onCrashesNotSent() {
    }

    public boolean includeThreadDetails() {
        return false;
    }

    public String getDescription() {
        return null;
    }

    public int getMaxRetryAttempts() {
        return 1;
    }
}
