/*
 * Sets up HockeyApp crash reporting and keeps a rolling breadcrumb log that is attached to crash
 * reports. The constructor builds two file paths under the cache directory, starts a background
 * consumer thread and tries to initialise. If the "hockeyAppKey" setting is absent at that point,
 * initialisation is retried when the configuration fetch completes. addBreadCrumb only queues
 * messages, and the consumer thread timestamps them and appends them to the current file. A lock
 * on this instance guards rotation and reading: the current file replaces the previous one when it
 * grows too large or after crashes are sent, and the report description joins both files.
 */
package com.privotec.publishingsdk.crashTool;

import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.CrashTool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;
import net.hockeyapp.android.utils.HockeyLog;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrashToolImpl implements CrashTool, ConfigurationFetcherDelegate {
    private final static String TAG = CrashToolImpl.class.getSimpleName();
    private static final String CONFIG_HOCKEY_KEY = "hockeyAppKey";
    private static final String PSDK_HOCKEY_BREADCRUMBS_FILE = "breadCrumbs.data";
    private static final String PSDK_HOCKEY_BREADCRUMBS_FILE_PREV = "breadCrumbsPrev.data";
    /**
     * Rotation threshold compared against getFileSize: 1024 * 1024 = 1,048,576.
     */
    private static final int PSDK_MAX_LOG_FILE_SIZE = 1024 * 1024;

    private final PublishingSDKAppInfo mAppInfo;
    private boolean mInitialized;
    private final String mBreadcrumbFilePath;
    private final String mBreadcrumbFilePrevPath;
    private final PublishingSDKFileUtils mFileUtils;
    private boolean mFolderCreated;
    private final ConfigurationFetcherHelper mConfigurationFetcherHelper;
    /**
     * Unbounded, so put in addBreadCrumb does not wait for the consumer thread.
     */
    private final LinkedBlockingQueue<String> mQueue;
    private final Thread mRemConsumerThread;

    public CrashToolImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, String psdkServiceName) {
        mAppInfo = appInfo;
        mInitialized = false;
        mFileUtils = new PublishingSDKFileUtils();
        // Both files share one folder, which is created below before the consumer thread can
        // append to it.
        mBreadcrumbFilePath = mAppInfo.getCacheDir() + "/ttpsdk/crashTool/" + PSDK_HOCKEY_BREADCRUMBS_FILE;
        mBreadcrumbFilePrevPath = mAppInfo.getCacheDir() + "/ttpsdk/crashTool/" + PSDK_HOCKEY_BREADCRUMBS_FILE_PREV;
        mFolderCreated = false;
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(config, psdkServiceName, this);
        if (!mFolderCreated) {
            mFileUtils.makeDir(new File(mBreadcrumbFilePath).getParent());
            mFolderCreated = true;
        }
        mQueue = new LinkedBlockingQueue<>();
        // Started before initCrashTool, so breadcrumbs are written even when crash reporting stays
        // disabled.
        mRemConsumerThread = new Thread(new RemovingConsumer());
        mRemConsumerThread.start();
        initCrashTool();
        Log.d(TAG, "PSDK FULL VERSION 4.10.0.1.2");
    }

    protected boolean alreadyInitializedOrNotEnabled(String appId) {
        // A null or empty key means crash reporting is disabled in the configuration.
        return mInitialized || appId == null || appId.equals("");
    }

    protected void initCrashTool() {
        final String hockeyKey = mConfigurationFetcherHelper.getString(CONFIG_HOCKEY_KEY);
        if (!alreadyInitializedOrNotEnabled(hockeyKey)) {
            // Registration runs on the main thread: directly when the caller is already there,
            // otherwise posted to the activity's UI thread, in which case this method returns
            // before registration happens.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                initHockeyAppSDK(hockeyKey);
            } else {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        initHockeyAppSDK(hockeyKey);
                    }
                });
            }
        }
    }

    protected void initHockeyAppSDK(final String hockeyAppId)
    {
        if (!alreadyInitializedOrNotEnabled(hockeyAppId)) {
            synchronized (this) {
                // Checked again inside the lock because initialisation can be triggered from both
                // the constructor and onConfigurationFetched. Only the first call that passes
                // registers.
                if (!alreadyInitializedOrNotEnabled(hockeyAppId)) {
                    try {
                        // Set before registering and reset in the catch block, so a failed attempt
                        // can be retried after a later configuration fetch.
                        mInitialized = true;
                        Log.d(TAG, "CrashToolImpl init HockeyApp SDK with key " + hockeyAppId);
                        HockeyLog.setLogLevel(Log.VERBOSE);
                        CrashManager.resetAlwaysSend(new WeakReference<>(mAppInfo.getActivity()));
                        CrashManager.register(mAppInfo.getActivity(), hockeyAppId, new CrashManagerListener() {
                            @Override
                            public boolean includeDeviceData() { return true; }
                            @Override
                            public boolean includeDeviceIdentifier() { return true; }
                            @Override
                            public boolean shouldAutoUploadCrashes() { return true; }
                            @Override
                            public boolean onHandleAlertView() { return false; }
                            // After a successful send the just-sent crumbs move into the previous
                            // file, so they also open the next report's description until another
                            // rotation.
                            @Override
                            public void onCrashesSent() { clearAllBreadCrumbs();}
                            @Override
                            public void onCrashesNotSent() { }
                            @Override
                            public boolean includeThreadDetails() { return true; }
                            @Override
                            public String getDescription() { return getAllBreadCrumbs(); }
                            @Override
                            public int getMaxRetryAttempts() { return 5; }
                        });
                        MetricsManager.register(mAppInfo.getActivity().getApplication(), hockeyAppId);
                    } catch (Exception e){
                        Log.e(TAG, "ERROR: The app identifier is invalid! Please use the HockeyApp app identifier you find on the apps website on HockeyApp! The SDK is disabled!");
                        mInitialized = false;
                    }
                }
            }
        }
    }

    @Override
    public void addBreadCrumb(String msg) {
        try {
            if(msg != null && mQueue != null) {
                mQueue.put(msg);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearAllBreadCrumbs() {
        synchronized (this) {
            if (mFileUtils != null) {
                mFileUtils.removeFile(mBreadcrumbFilePrevPath);
                mFileUtils.rename(mBreadcrumbFilePath, mBreadcrumbFilePrevPath);
            }
        }
    }

    private String getAllBreadCrumbs(){
        String breadCrumbs = "";
        synchronized (this) {
            try {
                if (mFileUtils != null) {
                    // The previous file is read first, then the current one, so the text runs
                    // oldest to newest. A read error is logged and whatever was gathered so far is
                    // returned.
                    if (mFileUtils.isFileExist(mBreadcrumbFilePrevPath)) {
                        breadCrumbs = breadCrumbs + mFileUtils.getStringFromFile(mBreadcrumbFilePrevPath);
                    }
                    if (mFileUtils.isFileExist(mBreadcrumbFilePath)) {
                        breadCrumbs = breadCrumbs + mFileUtils.getStringFromFile(mBreadcrumbFilePath);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "get exception " + e.toString());
            }
        }
        return breadCrumbs;
    }

    private class RemovingConsumer implements Runnable{

        @Override
        public void run() {
            try {
                String crumb;
                // take blocks until a crumb arrives, and the loop ends only when the thread is
                // interrupted.
                while((crumb = mQueue.take()) != null) {
                    synchronized (CrashToolImpl.this) {
                        // Checked before each append, so the current file can pass the limit by at
                        // most one line before it is rotated.
                        if (mFileUtils.getFileSize(mBreadcrumbFilePath) > PSDK_MAX_LOG_FILE_SIZE) {
                            clearAllBreadCrumbs();
                        }
                    }
                    DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US);
                    String timeStamp = new DateTime().toString(df);
                    // The timestamp, with milliseconds and zone offset in US locale, is placed
                    // directly before the crumb with no separator.
                    mFileUtils.appendLine(mBreadcrumbFilePath, timeStamp + crumb);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationFetched(boolean fetchSucceeded)
    {
        // Retries initialisation now that the configuration may hold the key.
        initCrashTool();
    }

    @Override
    public void onConnectivityChanged()
    {

    }
}
