/*
 * Runs interstitial ads by mediating across a list of ad provider services built from the fetched
 * "interstitial" configuration. It tries them in turn until one holds a loaded ad and reports
 * readiness to a single location delegate. Provider services call back into this class; a load
 * makes that service the cached ad, and a failure moves caching on to the next provider. Showing
 * consumes the cached ad, and closing the ad starts caching the next one. Caching work is posted
 * to the activity's UI thread, and timed retries wait while the app is in the background.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.os.Handler;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the location delegate for every provider service it creates, so the service callbacks
 * below arrive here before being forwarded to mDelegate.
 */
public class InterstitialsImpl extends Source implements ConfigurationFetcherDelegate, LocationInternalDelegate {
    /**
     * Location given to the last show call; the show, close, click and show-failure callbacks
     * forward this value rather than the location the provider reports.
     */
    private String mShownLocation;
    protected final ConfigurationFetcherHelper mConfigurationFetcher;
    /**
     * Service currently holding a loaded ad, or null when nothing is ready; isLocationReady and
     * show depend only on this field.
     */
    protected InterstitialsAdsService mCachedAd;

    private final LocationInternalDelegate mDelegate;
    private final PublishingSDKAppInfo mAppInfo;

    /**
     * Set by onStop and cleared by onResume, so a delayed retry that fires in the background can
     * be deferred.
     */
    private boolean mInBackground;
    /**
     * Marks a delayed retry that fired while in the background, so the next plain resume performs
     * it.
     */
    private boolean mResumeCaching;

    /**
     * Ad key from the first configured provider entry that has one, used for an "admob" provider
     * that arrives without a key.
     */
    private String mLocalAdMobKey;

    /**
     * Locations reported on in bulk; iteration in the notify methods and clearing hold
     * mLocationsLock.
     */
    private Set<String> mLocations;
    private final Object mLocationsLock = new Object();

    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDERS = "interstitialsProviders";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER = "provider";
    private static final String CONFIG_KEY_INTERSTITIAL_AD_KEY = "adKey";
    private static final String CONFIG_KEY_INTERSTITIAL_ATTRIBUTES = "attributes";

    protected static final String TAG = InterstitialsImpl.class.getSimpleName();
    protected List<InterstitialsAdsService> mAdsServices;
    /**
     * Position of the next provider to try in mAdsServices; it stays past the provider that last
     * accepted a request, so the next call continues down the list.
     */
    private int mIndex = 0;

    public InterstitialsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr,
                             String language, LocationInternalDelegate delegate) {
        super(appInfo);
        mDelegate = delegate;
        mAppInfo = appInfo;
        mLocations = new HashSet<>();
        // Must be created before initLocalAdMobKey below, which reads the providers array through
        // it.
        mConfigurationFetcher = new ConfigurationFetcherHelper(config, "interstitial", this);
        mResumeCaching = false;
        mInBackground = false;

        // With an audience mode of MIXED_UNKNOWN, no local key is read, and cacheAd refuses to
        // request ads.
        if (((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode() !=
                GlobalData.AudienceMode.MIXED_UNKNOWN) {
            initLocalAdMobKey(config);
        }

        appLifeCycleMgr.register(new AppLifeCycleDelegate() {
            @Override
            public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
                super.onResume(resumeState, caller);
                mInBackground = false;
                // A plain resume only retries caching when a background retry was deferred and no
                // ad is held; the check repeats on the UI thread because an ad may load in
                // between.
                if (resumeState == AppLifeCycleResumeState.ALCRS_RESUME) {
                    if (mCachedAd == null && mResumeCaching) {
                        mAppInfo.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mResumeCaching = false;
                                if (mCachedAd == null) {
                                    cacheAd();
                                }
                            }
                        });
                    }
                } else if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION
                        || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
                    // A new session or app restart drops the held ad and reports a failure for the
                    // fixed location name "sessionStart".
                    mCachedAd = null;
                    mDelegate.onLocationFailed("sessionStart", PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
                }
            }

            @Override
            public void onStop() {
                mInBackground = true;
                super.onStop();
            }
        });
    }

    @Override
    public void connectionRestored() {
        // The null check runs twice, once here and once on the UI thread, so a load that lands
        // before the post is not requested again.
        if (mCachedAd == null) {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCachedAd == null) {
                        cacheAd();
                    }
                }
            });
        }
    }

    /**
     * Tries providers in list order starting at mIndex; a provider that accepts the request ends
     * the call, and its result later arrives through onLocationLoaded or onLocationFailed.
     */
    public void cacheAd() {
        if (((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode() ==
            GlobalData.AudienceMode.MIXED_UNKNOWN) {
            return;
        }

        if (!isNetworkAvailable()) {
            return;
        }

        if (mCachedAd != null) {
            return;
        }

        // With services [A, B, C] and mIndex 0, A is tried and mIndex becomes 1; if A accepts and
        // later fails, onLocationFailed calls back in and B is tried next. When mIndex reaches 3
        // it resets to 0 and the loop ends.
        while (true) {
            if (mAdsServices == null || mIndex >= mAdsServices.size()) {
                mIndex = 0;
                break;
            }
            mIndex++;
            InterstitialsAdsService adsService = mAdsServices.get(mIndex - 1);
            boolean res = adsService.cacheAd();
            if (res) {
                logAnalytics("Ad Request", adsService.getName());
                return;
            }

        }

        // Reached when the list is null or no provider accepted a request in this pass: every
        // location is reported failed and a full retry is scheduled one minute later.
        notifyOnLocationFailedForAllLocations();
        cacheInterstitial(60000);
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        // The new list is built from scratch, but non-"admob" entries that match an existing
        // service reuse that instance through addProvider.
        List<InterstitialsAdsService> adsServices = new ArrayList<>();
        JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
        if (providers != null){
            try {
                for( int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    if (!provider.has(CONFIG_KEY_INTERSTITIAL_PROVIDER)) {
                        Log.e(TAG, "the provider at index: " + i + " is missing the key: provider");
                        continue;
                    }
                    String adKey = "";
                    if (provider.has(CONFIG_KEY_INTERSTITIAL_AD_KEY)) {
                        adKey = provider.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);
                    }
                    // An "admob" entry passes only its nested attributes object, which may be
                    // null; other providers receive the whole entry object as their attributes.
                    if (provider.optString(CONFIG_KEY_INTERSTITIAL_PROVIDER, "").equals("admob")) {
                        addProvider(adsServices, provider.getString(CONFIG_KEY_INTERSTITIAL_PROVIDER), adKey,
                                provider.optJSONObject(CONFIG_KEY_INTERSTITIAL_ATTRIBUTES));
                    } else {
                        addProvider(adsServices, provider.getString(CONFIG_KEY_INTERSTITIAL_PROVIDER), adKey, provider);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
            }

            List<InterstitialsAdsService> prevAdsServices = mAdsServices;
            mAdsServices = adsServices;

            // Old services are matched against the new list by ad key alone; unmatched ones are
            // stopped, the held ad is dropped if it was theirs, and the round restarts from the
            // first provider.
            if (prevAdsServices != null) {
                for (InterstitialsAdsService prevAdsService : prevAdsServices) {
                    if (!containsProvider(mAdsServices, prevAdsService)) {
                        prevAdsService.stopAds();
                        if (prevAdsService == mCachedAd) {
                            mCachedAd = null;
                        }
                        mIndex = 0;
                    }
                }
            }

            // Adopts the first service in the new list that reports a cached ad, so a reused
            // service keeps its loaded ad across refetches.
            for (int k = 0; k < mAdsServices.size(); k++) {
                InterstitialsAdsService adsService = mAdsServices.get(k);
                if (adsService != null && adsService.getCached()) {
                    mCachedAd = adsService;
                    break;
                }
            }

            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // As in ChartboostImpl, the first fetch reports no failure, since nothing could
                    // have been reported loaded yet; a later fetch with no ad held reports every
                    // location failed.
                    boolean reportFailed = !mFirstConfigurationFetched;
                    mFirstConfigurationFetched = false;

                    if (mCachedAd != null) {
                        notifyOnLocationLoadedForAllLocations();
                    } else if (reportFailed) {
                        notifyOnLocationFailedForAllLocations();
                    }
                }
            });

            // Runs immediately on the UI thread; cacheAd returns at once when an ad was adopted
            // above.
            cacheInterstitial(0);
        } else {
            // With no providers array, the current services and held ad are left untouched.
            Log.w(TAG, "no interstitial ads provider is configured");
        }
    }

    @Override
    public void onConnectivityChanged() {
    }

    /**
     * Two services count as the same provider when their ad keys compare equal, regardless of name
     * or attributes.
     */
    private boolean containsProvider(List<InterstitialsAdsService> list, InterstitialsAdsService service) {
        for (InterstitialsAdsService currentService : list) {
            if (currentService.getAdKey().compareTo(service.getAdKey()) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the key from the first entry that has both a provider and an adKey, whatever that
     * provider's type.
     */
    private void initLocalAdMobKey(Map<String, Object> config) {
        JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
        if (providers != null) {
            try {
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    if (!provider.has(CONFIG_KEY_INTERSTITIAL_PROVIDER)) {
                        Log.e(TAG, "the provider at index: " + i + " is missing the key: provider");
                        continue;
                    }

                    if (!provider.has(CONFIG_KEY_INTERSTITIAL_AD_KEY)) {
                        continue;
                    }
                    mLocalAdMobKey = provider.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);
                    break;
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
            }
        }
    }

    /**
     * Parses the string as a JSON array, throwing JSONException when it is not valid JSON.
     */
    protected JSONArray createJSONArray(String interstitialsProviders) throws JSONException {
        return new JSONArray(interstitialsProviders);
    }

    /**
     * Logs one internal analytics event whose parameters hold a single pair, the event type mapped
     * to the lower-cased provider name; it returns silently when any input or the analytics
     * service is missing.
     */
    public void logAnalytics(String type, String provider) {
        if(type == null || provider == null) {
            return;
        }

        if (ServiceManager.instance() == null) {
            return;
        }

        if (ServiceManager.instance().getAnalytics() == null) {
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put(type, provider.toLowerCase());
            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS,
                "TT Mediation Interstitial Ads", params, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends at most one service for the entry to adsServices; nothing is added when consent
     * blocks the provider, the name is unknown, or the provider's ad component was not created.
     */
    protected void addProvider(List<InterstitialsAdsService> adsServices, String provider, String adKey, JSONObject attributes) {
        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        if (consentInstructor.shouldBlock(provider)) {
            return;
        }

        // An "admob" entry always gets a fresh service; every other provider is first offered for
        // reuse when name, key and attributes string match an existing service.
        if (provider.equalsIgnoreCase("admob")) {
            if (adKey == null) {
                adKey = mLocalAdMobKey;
            }
        } else if (reuseObjectIfExist(adsServices, provider, adKey, attributes != null ? attributes.toString() : null)) {
            return;
        }
        if (provider.equalsIgnoreCase("admob")) {
            AdMobInterstitialsAdsService adMobInterstitialsAdsService =
                    new AdMobInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, provider, this, attributes);
            adsServices.add(adMobInterstitialsAdsService);
        } else if (provider.equalsIgnoreCase("aolone") || provider.equalsIgnoreCase("millennial")) {
            NativeInterstitialsAdsService service =
                    new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey,
                            "com.privotec.publishingsdk.adsproviders.millennial.MillennialInterstitialsAdsProviders", provider, this, attributes);
            // The native service is kept only when its provider object was created, which
            // NativeInterstitialsAdsService signals through mInterstitialsAdsProviders.
            if (service.mInterstitialsAdsProviders != null) {
                adsServices.add(service);
            }
        } else if (provider.equalsIgnoreCase("inmobi")) {
            try {
                NativeInterstitialsAdsService service =
                        new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey,
                                "com.privotec.publishingsdk.adsproviders.inmobi.InMobiInterstitialsAdsProviders", provider, this, attributes);
                //if inmobi failed to load, the service is not added
                if (service.mInterstitialsAdsProviders != null) {
                    adsServices.add(service);
                }
                else {
                    Log.e(TAG, "Inmobi interstitials were not initialized, service not created ! ");
                }
            } catch (Exception e) {
                Log.e(TAG, "Inmobi interstitials were not initialized " + e.getMessage());
            }
        } else if (provider.equalsIgnoreCase("applovin")) {
            NativeInterstitialsAdsService service =
                    new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey,
                            "com.privotec.publishingsdk.adsproviders.applovin.AppLovinInterstitialsAdsProviders", provider, this, attributes);
            if (service.mInterstitialsAdsProviders != null) {
                adsServices.add(service);
            }
        } else if (provider.equalsIgnoreCase("mopub")) {
            NativeInterstitialsAdsService service =
                    new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey,
                            "com.privotec.publishingsdk.adsproviders.mopub.MoPubInterstitialsAdsProviders", provider, this, attributes);
            if (service.mInterstitialsAdsProviders != null) {
                adsServices.add(service);
            }
        } else if (provider.equalsIgnoreCase("ironsource")) {
            NativeInterstitialsAdsService service =
                    new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey,
                            "com.privotec.publishingsdk.adsproviders.ironsourceadsproviders.IronSourceAdsProviders",
                            provider, this, attributes);
            if (service.mInterstitialsAdsProviders != null) {
                adsServices.add(service);
            }
        } else if (provider.equalsIgnoreCase("vungle")) {
            // A "vungle" entry is only added when its attributes hold a "placementid" whose value
            // is a string; other entries without it are dropped silently.
            if (attributes != null && attributes.has("placementid")) {
                try {
                    Object placementObj = attributes.get("placementid");
                    if (placementObj instanceof String) {
                        NativeInterstitialsAdsService service =
                                new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey,
                                        "com.privotec.publishingsdk.adsproviders.vungleadsproviders.VungleAdsProviders", provider, this, attributes);
                        if (service.mInterstitialsAdsProviders != null) {
                            adsServices.add(service);
                        }
                    } else {
                        Log.e(TAG, "failed parsing vungle placementID value, type is not a string.");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "vungle attributes exception - " + e.getMessage());
                }
            }
        } else {
            Log.e(TAG, "provider: "+provider+" is unknown");
        }
    }

    /**
     * Looks up the currently installed services, not the list being built, and on a match appends
     * that same instance to adsServices; adKey must be non-null here.
     */
    protected boolean reuseObjectIfExist(List<InterstitialsAdsService> adsServices, String provider, String adKey, String attributes) {
        if(mAdsServices == null) {
            return false;
        }
        for (InterstitialsAdsService adsService : mAdsServices) {
            if (provider.equalsIgnoreCase(adsService.getName()) && adKey.equals(adsService.getAdKey()) &&
                    compareAttributes(adsService.getAttributes(), attributes)) {
                adsServices.add(adsService);
                return true;
            }
        }
        return false;
    }

    /**
     * True when both strings are null or both are non-null and equal; one null and one non-null
     * never match.
     */
    private boolean compareAttributes(String attr1, String attr2) {
        return (attr1 == null && attr2 == null) || (attr1 != null && attr2 != null && attr1.equals(attr2));
    }

    @Override
    public void onLocationLoaded(String location, Object caller) {
        mCachedAd = (InterstitialsAdsService)caller;
        String name = mCachedAd.getName();
        notifyOnLocationLoadedForAllLocations();
        logAnalytics("Ad Received", name);
    }

    private void notifyOnLocationLoadedForAllLocations() {
        synchronized (mLocationsLock) {
            for (String location: mLocations) {
                mDelegate.onLocationLoaded(location, this);
            }
        }
    }

    private void notifyOnLocationFailedForAllLocations() {
        synchronized (mLocationsLock) {
            for (String location: mLocations) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
            }
        }
    }

    /**
     * A provider failure continues the waterfall: cacheAd on the UI thread tries the provider
     * after the one that failed.
     */
    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cacheAd();
            }
        });
    }

    @Override
    public void onShown(String location, Object caller) {
        // Once shown, the ad is consumed, so the shown location is also reported failed to mark it
        // as no longer ready.
        mDelegate.onShown(mShownLocation, this);
        mDelegate.onLocationFailed(mShownLocation, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        mDelegate.onShowFailed(mShownLocation, caller);
    }

    @Override
    public void onClosed(String location, Object caller) {
        mDelegate.onClosed(mShownLocation, this);
        // Even a 1 ms delay goes through the Handler path, so caching after a close is deferred
        // while the app is in the background.
        cacheInterstitial(1);
    }

    @Override
    public void onClicked(String location, Object caller) {
        if(caller != null) {
            logAnalytics( "Ad Click", ((InterstitialsAdsProviders)caller).getName());
        }
        mDelegate.onClicked(mShownLocation, this);
    }

    /**
     * A delay of zero or less caches immediately on the UI thread; a positive delay posts a retry
     * that either caches or, when in the background, sets mResumeCaching for onResume.
     */
    private void cacheInterstitial(final long delay) {
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   if(delay<=0) {
                       cacheAd();
                   } else {
                       // Created inside the UI-thread runnable, so the Handler is bound to the
                       // main thread's looper and the delayed retry also runs there.
                       Handler handler = new Handler();
                       handler.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               if(!mInBackground) {
                                   cacheAd();
                               } else {
                                   mResumeCaching = true;
                               }
                           }
                       }, delay);
                   }
               }
           });
    }

    /**
     * The location argument only appears in logs; every location is ready whenever the service is
     * enabled, the network is up and any ad is held.
     */
    @Override
    public boolean isLocationReady(String location) {
        boolean res = false;
        if(!mEnabled) {
            Log.d(TAG, "location " + location + " is not ready, interstitial is disabled");
        } else if(!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            Log.d(TAG, "location " + location + " is not ready, nework is not available");
        } else if(mCachedAd != null) {
            res = true;
        }
        return res;
    }

    @Override
    public boolean show(final String location) {
        System.out.println("InterstitialsImpl show.");
        boolean res = false;
        if(!mEnabled) {
            Log.d(TAG, "do not show location " + location + ", interstitial is disabled");
        } else if(!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            Log.d(TAG, "do not show location " + location + ", nework is not available");
        } else if (mCachedAd != null) {
            // True only means the show was queued; if the ad is gone by the time the UI thread
            // runs, onShowFailed is sent to the delegate instead.
            res = true;

            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Recorded before showing, so the provider callbacks triggered by the show
                    // forward this location.
                    mShownLocation = location;
                    if (mCachedAd != null) {
                        mCachedAd.show();

                        try {
                            final JSONObject adShowEvent = new JSONObject();
                            adShowEvent.put("platform", "ANDROID");
                            adShowEvent.put("adProvider", mCachedAd.getName().toLowerCase());
                            adShowEvent.put("adProviderVersion", "NA");
                            adShowEvent.put("adStatus", "SHOWN");
                            adShowEvent.put("adType", "INTERSTITIAL");
                            adShowEvent.put("rvShown", 0);
                            adShowEvent.put("interShown", 1);
                            adShowEvent.put("bannerShown", 0);
                            adShowEvent.put("location", location);
                            if (ServiceManager.instance().getAnalytics() != null) {
                                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA,
                                        "adShow", adShowEvent, false, true);
                            }
                        }catch (JSONException e) {
                            Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
                        }

                        logAnalytics( "Ad Impression", mCachedAd.getName() != null ? mCachedAd.getName() : "null");
                        // The ad is consumed and mIndex reset, so the next caching round starts
                        // again from the first provider.
                        mCachedAd = null;
                        mIndex = 0;
                    }
                    else if (mDelegate != null && location != null) {
                        mDelegate.onShowFailed(location, this);
                    }
                }
            });
        }
        return res;
    }

    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        Set<String> interLocations = locations.get("interstitial");
        if(interLocations != null) {
            for (String location: mLocations) {
                if (!interLocations.contains(location)) {
                    mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_INTERSTITIAL_SERVICE_OBSOLETE_ERROR, this);
                }
            }

            // mLocations then refers to the caller's set object, so a later clearLocations empties
            // that same set.
            mLocations = interLocations;
        }
    }

    @Override
    public void clearLocations() {
        synchronized (mLocationsLock) {
            mLocations.clear();
        }
    }

    /**
     * Always returns false, as does isClosedByBackButton.
     */
    @Override
    public boolean close() {
        return false;
    }

    @Override
    public boolean isClosedByBackButton() {
        return false;
    }

    /**
     * Used by cacheAd to skip requests while the activity reports no network.
     */
    protected boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(mAppInfo.getActivity());
    }
}
