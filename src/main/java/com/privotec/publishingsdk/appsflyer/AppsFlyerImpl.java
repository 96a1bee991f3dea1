/*
 * Connects the AppsFlyer SDK to the publishing SDK, driven by a configuration fetch and app
 * life-cycle events. The constructor registers with the life-cycle manager and hands the given key
 * and purchase flag to a configuration fetcher. When the fetcher calls back, the fetched key
 * starts AppsFlyer on the UI thread, at most once until a new session or app restart resets the
 * guard in onResume. The same callback sets the flag that lets reportPurchase send af_purchase
 * events. Non-empty install conversion data is forwarded to the ServiceManager's analytics
 * extension.
 */
package com.privotec.publishingsdk.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AppsFlyerImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, AppsFlyer {
    /**
     * Keys and section name used for the configuration fetcher; the constructor places its
     * arguments under the first and last of these.
     */
    private static final String APPSFLYER_DEVKEY = "appsFlyerKey";
    private static final String APPSFLYER = "appsFlyer";
    private static final String TAG = AppsFlyerImpl.class.getSimpleName();
    private static final String GCM_PROJECT_NUMBER = "gcmProjectNumber";
    private static final String ENABLE_PURCHASE_TRACKING = "enablePurchaseTracking";

    private final ConfigurationFetcherHelper mConfigurationFetcher;
    private final PublishingSDKAppInfo mAppInfo;
    /**
     * Stays false until a configuration with a non-empty key has been fetched, so purchases made
     * before that are dropped.
     */
    private boolean mEnablePurchaseTracking = false;
    /**
     * Set once tracking has been started; only onResume clears it.
     */
    private boolean mReported;
    
    public AppsFlyerImpl(PublishingSDKAppInfo appInfo, final String appsFlyerKey, final boolean enablePurchaseTracking, AppLifeCycleMgr appLifeCycleMgr) {
        super();

        appLifeCycleMgr.register(this);
        mAppInfo = appInfo;

        Map <String, Object> keys = new HashMap<String, Object>();
        // With a null key the map stays empty, so the purchase flag is not passed on either.
        if (appsFlyerKey != null) {
            keys.put(APPSFLYER_DEVKEY, appsFlyerKey);
            keys.put(ENABLE_PURCHASE_TRACKING, enablePurchaseTracking);
        }

        mConfigurationFetcher = new ConfigurationFetcherHelper(keys, APPSFLYER, this);
        mReported = false;

        Log.d(TAG, "4.10.0.1.2");
    }

    /***
     *    reportPurchase will report af_purchase to appsFlyer, using the given price and currency
     *    if enablePurchaseTracking was configured
     *
     *    param: priceStr - price of purchase
     *    param: currency - currency of appStore
     */
    @Override
    public void reportPurchase(final String priceStr, final String currency) {
        if (mEnablePurchaseTracking) {
            // Price stays 0 for a null or unparsable string, so "abc" is logged and then takes the
            // zero-price branch below instead of being reported.
            float price = 0;
            if (priceStr != null) {
                try {
                    price = Float.parseFloat(priceStr);
                } catch (NumberFormatException exception) {
                    Log.d(TAG, "PSDKAppsFlyer Exception: " + exception.getLocalizedMessage());
                }
            } 
            
            if (price == 0){
                ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called with price zero", 1);
            } else if (currency == null || currency.isEmpty()) {
                ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called without currency", 1);
            } else {
                // The event is sent on the UI thread, as tracking is started in
                // onConfigurationFetched.
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        // Revenue is the caller's original string, e.g. "1.99", not the parsed
                        // float.
                        eventValue.put("af_revenue", priceStr);
                        eventValue.put("af_currency", currency);

                        AppsFlyerLib.getInstance().trackEvent(mAppInfo.getActivity().getApplicationContext(), "af_purchase", eventValue);
                        Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
                    }
                });
            }
        }
    }
    /***
     *    Configuration "appsFlyerKey" received, activate trackAppLaunch
     */
    @Override
    public void onConfigurationFetched(boolean succeed) {
        final String appsFlyerKey = mConfigurationFetcher.getString(APPSFLYER_DEVKEY);
        final String gcmProjectNumber = mConfigurationFetcher.getString(GCM_PROJECT_NUMBER);

        // Without a key, purchase reporting is switched off and AppsFlyer is never started; the
        // early return also skips the flag read at the end.
        if (appsFlyerKey == null || appsFlyerKey.length() == 0) {
            mEnablePurchaseTracking = false;
            return;
        }

        if (!mReported) {
            // Set before posting, so a second fetch arriving before the runnable runs does not
            // start AppsFlyer twice.
            mReported = true;
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Uninstall tracking is enabled before init, and only when a project number
                    // was fetched.
                    if (gcmProjectNumber != null) {
                        AppsFlyerLib.getInstance().enableUninstallTracking(gcmProjectNumber);
                    }
                    AppsFlyerLib.getInstance().init(appsFlyerKey, new AppsFlyerConversionListener() {
                        public void onInstallConversionDataLoaded(Map<String, String> data) {
                            // Null or empty conversion data is ignored.
                            if (data != null && !data.isEmpty()) {
                                // When no ServiceManager exists yet, the attribution report is
                                // retried once after 2000 ms, if the manager and its analytics
                                // extension exist by then; the timer ends with that try.
                                if (ServiceManager.instance() == null) {
                                    final Timer timer = new Timer();
                                    timer.schedule(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                timer.cancel();
                                                if (ServiceManager.instance() != null && ServiceManager.instance().getAnalyticsExt() != null) {
                                                    ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(data);
                                                }
                                            }
                                        }, 2000
                                    );
                                } else if (ServiceManager.instance().getAnalyticsExt() != null){
                                    ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(data);
                                }
                            }
                        }
                        public void onInstallConversionFailure(String errMsg) {}

                        public void onAppOpenAttribution(Map<String, String> data) {}
                        public void onAttributionFailure(String errMsg) {}
                    }, mAppInfo.getActivity());

                    // Tracking starts only after init has received the key and listener.
                    AppsFlyerLib.getInstance().startTracking(mAppInfo.getActivity().getApplication());
                    Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
                }
            });
        }

        // Reading with a default of true means a missing flag enables purchase reporting once a
        // key exists.
        mEnablePurchaseTracking = mConfigurationFetcher.getBool(ENABLE_PURCHASE_TRACKING, true);
    }

    @Override public void onConnectivityChanged() {}

    @Override
    public void onResume(AppLifeCycleResumeState state, Object result) {
        // Other resume states keep the guard, so ordinary resumes do not start AppsFlyer again.
        if (state == AppLifeCycleResumeState.ALCRS_NEW_SESSION || state == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            mReported = false;
        }
    }

}
