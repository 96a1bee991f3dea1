package com.privotec.publishingsdk.core.utils;

import android.os.SystemClock;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

/**
 * Measures the time the app has been in the foreground in this session. A resume after a pause
 * longer than NEW_SESSION_PAUSE_MS starts a new session.
 */
public class PSDKTimeManager extends AppLifeCycleDelegate {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes.
     */
    public static final long NEW_SESSION_PAUSE_MS = 30 * 60 * 1000;

    private long mSessionTime;
    /**
     * Counting starts at construction, as if the app were already in the foreground.
     */
    private long mForegroundSince = SystemClock.elapsedRealtime();
    /**
     * -1 marks the app as in the foreground.
     */
    private long mPausedAt = -1;

    /**
     * Foreground time of this session in ms.
     */
    public synchronized long getTotalSessionTime() {
        return mSessionTime + (mPausedAt == -1 ? SystemClock.elapsedRealtime() - mForegroundSince : 0);
    }

    @Override
    public synchronized void onPaused() {
        // A second pause without a resume between is ignored, so the same stretch is never added
        // twice.
        if (mPausedAt == -1) {
            mPausedAt = SystemClock.elapsedRealtime();
            mSessionTime += mPausedAt - mForegroundSince;
        }
    }

    /**
     * Called as the app comes back to the foreground; tells whether this is a new session.
     */
    public synchronized AppLifeCycleResumeState resumeState() {
        AppLifeCycleResumeState state = AppLifeCycleResumeState.ALCRS_RESUME;
        // A resume with no pause before it keeps counting and reports ALCRS_RESUME.
        if (mPausedAt != -1) {
            mForegroundSince = SystemClock.elapsedRealtime();
            // Strictly longer: a pause of exactly thirty minutes is still a resume.
            // elapsedRealtime keeps running through deep sleep, so sleep counts as pause.
            if (mForegroundSince - mPausedAt > NEW_SESSION_PAUSE_MS) {
                mSessionTime = 0;
                state = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
            }
            mPausedAt = -1;
        }
        return state;
    }
}
