/*
 * Combines the readiness of registered rewarded-ad providers into one ready/not-ready signal for
 * the app's RewardedAdsDelegate, forwards show, close and reward callbacks, and logs analytics.
 * The provider status map, the enabled map and the combined status are static, so all instances
 * share them; connectivity, ad ids and counters belong to each instance. registerProvider,
 * adIsReady, adIsNotReady and setProviderEnableState update the maps, and all but registerProvider
 * call notifyReady, which recomputes the combined status and notifies the app only when it
 * changes. A ready report stores a fresh ad id that later view, reward and close events carry.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsProviderDelegate {
    /**
     * Per-provider status codes. calculateStatus never returns StatusUnknown, so the first
     * notifyReady after startup always sees a change and notifies.
     */
    private static final Integer StatusUnknown = -1;
    private static final Integer StatusNotReady = 0;
    private static final Integer StatusReady = 1;

    /**
     * Static maps, created by the first constructor; their entries outlive any single instance.
     */
    private static Map<String, Integer> mProvidersStatus = null;
    private static Map<String, Boolean> mProviderEnabledState = null;

    /**
     * Combined status across providers, ignoring connectivity; static like the maps.
     */
    private static Integer mStatus = StatusUnknown;

    private RewardedAdsDelegate mRewardedAdsDelegate;
    private RewardedAdsServiceImpl mRewardedAdsServiceImpl;
    private static final String TAG = AdsProviderDelegate.class.getSimpleName();
    private boolean mConnectivity;
    private boolean mBannerWasShown;
    private int viewCounter = 0;
    private int rewardCounter = 0;
    /**
     * Latest unique ad id per provider, set on each ready report; events log "NA" when no id
     * exists.
     */
    private Map<String, String> mAdIds;
    private boolean isAdPlaying = false;

    /**
     * The assert runs only when assertions are enabled; otherwise a null delegate fails at its
     * first callback.
     */
    public AdsProviderDelegate(RewardedAdsServiceImpl service, RewardedAdsDelegate delegate, boolean isConnected) {
        assert(delegate != null);
        mRewardedAdsDelegate = delegate;
        mRewardedAdsServiceImpl = service;

        if (mProvidersStatus == null) {
            mProvidersStatus = new HashMap<>();
        }

        if (mProviderEnabledState == null) {
            mProviderEnabledState = new HashMap<>();
        }

        mConnectivity = isConnected;
        mBannerWasShown = false;

        mAdIds = new HashMap<>();
    }

    public void setProviderEnableState(boolean enable, String provider) {
        mProviderEnabledState.put(provider, enable);

        //Update the global state of the ad providers.
        notifyReady(provider);
    }

    public void updateConnectivityStatus(boolean isConnected) {
        mConnectivity = isConnected;

        // Connectivity matters only when providers are ready: the app's signal follows the new
        // connectivity, possibly repeating an earlier one, while mStatus stays unchanged.
        if (mStatus.intValue() == StatusReady.intValue()) {
            if (mConnectivity) {
                mRewardedAdsDelegate.adIsReady();
            } else {
                mRewardedAdsDelegate.adIsNotReady();
            }
        }
    }

    public void updateBannersWasShownStatus(boolean wasShown) { mBannerWasShown = wasShown; }

    public void registerProvider(String provider) {
        // Resets the provider to unknown without calling notifyReady, so the app is not notified
        // until the next status or enable change.
        mProvidersStatus.put(provider, StatusUnknown);
        Log.d(TAG, "Register provider : " + provider);
    }

    public void adIsReady(String provider) {
        // Logged before the status update so the new unique ad id exists for this provider's later
        // events.
        logAdIsReady(provider, true);
        mProvidersStatus.put(provider, StatusReady);
        notifyReady(provider);
    }

    public void adIsNotReady(String provider) {
        logAdIsReady(provider, false);
        mProvidersStatus.put(provider, StatusNotReady);
        notifyReady(provider);
    }

    public void adWillShow(String provider) {
        // Marks playback, ends the pending show on the service and counts one view for analytics.
        isAdPlaying = true;
        if (mRewardedAdsServiceImpl != null) {
            mRewardedAdsServiceImpl.setShowInProcess(false);
        }
        mRewardedAdsDelegate.adWillShow();
        logAnalyticsForProvider(provider, false);

        Log.d(TAG, provider + " notification : Ad will show");
    }

    public void adDidClose(String provider) {
        // On close: end the pending show, log the completed view and an adClosed event with fixed
        // placeholder values, notify the app, then re-show banners if they were visible.
        if (mRewardedAdsServiceImpl != null) {
            mRewardedAdsServiceImpl.setShowInProcess(false);
        }
        logAdEvent("Rewarded Ads Complete View", provider);

        try {
            JSONObject complexEvent = new JSONObject();
            complexEvent.put("adClicked", false);
            complexEvent.put("adEcpm", 0);
            complexEvent.put("adLeftApplication", false);
            complexEvent.put("adProvider", shortName(provider));
            complexEvent.put("adProviderVersion", "NA");
            complexEvent.put("adSdkVersion", "NA");
            complexEvent.put("adType", "REWARDED_VIDEO");
            complexEvent.put("adStatus", "NA");
            complexEvent.put("platform", "ANDROID");
            if (ServiceManager.instance().getAnalytics() != null) {
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adClosed", complexEvent, false, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
        }

        mRewardedAdsDelegate.adDidClose();
        isAdPlaying = false;
        Log.d(TAG, provider + " notification : Ad did close");

        // Restores banners only if updateBannersWasShownStatus(true) was called.
        if (mBannerWasShown && ServiceManager.instance().getBanners() != null) {
            ServiceManager.instance().getBanners().show();
        }
    }

    /**
     * Lowercases the name and cuts it at the first hyphen, e.g. "Provider-X" gives "provider"; a
     * name without a hyphen is only lowercased.
     */
    private String shortName(String fullName) {
        String name = fullName.toLowerCase();
        int pos = name.indexOf("-");
        if (pos != -1) {
            name = name.substring(0, pos);
        }
        return name;
    }

    public void adShouldReward(String provider) {
        mRewardedAdsDelegate.adShouldReward();
        logAnalyticsForProvider(provider, true);
        Log.d(TAG, provider + " notification : Ad should reward");
    }

    public void adShouldNotReward(String provider) {
        // Unlike adShouldReward, logs no analytics event and changes no counter.
        mRewardedAdsDelegate.adShouldNotReward();
        Log.d(TAG, provider + " notification : Ad should not reward");
    }

    public boolean isAdPlaying() {
        return isAdPlaying;
    }

    private void notifyReady(String provider) {
        // The app is told "ready" only if a provider is ready and connectivity is up, but mStatus
        // stores the provider-only status, so a later connectivity change alone never reaches this
        // branch.
        Integer newStatus = calculateStatus();
        if (newStatus.intValue() != mStatus.intValue()) {
            
            logAdIsReadyToApp((newStatus.intValue() == StatusReady.intValue() && mConnectivity));

            mStatus = newStatus;
            if (mStatus.intValue() == StatusReady.intValue() && mConnectivity) {
                mRewardedAdsDelegate.adIsReady();
            } else {
                mRewardedAdsDelegate.adIsNotReady();
            }
            Log.d(TAG, provider + " notification : Ad is " + ((mStatus.intValue() == StatusReady.intValue()) ? "" : "not ") + "Ready");
        }
    }

    private Integer calculateStatus() {
        // One enabled, ready provider is enough to make the combined status ready; with no
        // providers, or none ready and enabled, it stays not ready.
        Integer status = StatusNotReady;
        Set<String> keys = mProvidersStatus.keySet();
        for (String key : keys) {
            Integer currStatus = mProvidersStatus.get(key);
            Boolean enable = mProviderEnabledState.get(key);
            if (currStatus.intValue() == StatusReady.intValue() && enable) {
                status = StatusReady;
                break;
            }
        }
        return status;
    }

    private void logAnalyticsForProvider(String provider, boolean rewarded) {
            // Counters advance only when analytics exists, so views made without analytics are not
            // counted.
            if (ServiceManager.instance().getAnalytics() != null) {
                String eventName = "";
                if (rewarded) {
                    eventName = "Rewarded Ads Reward Achieved";
                } else {
                    eventName = "Rewarded Ads View";
                }

                int eventCounter = 0;
                if (rewarded) {
                    ++rewardCounter;
                    eventCounter = rewardCounter;
                } else {
                    ++viewCounter;
                    eventCounter = viewCounter;
                }

                String viewValue = "";

                // Caps the reported count: the 3rd view logs "3", the 12th logs "10+".
                if (eventCounter >= 10) {
                    viewValue = "10+";
                } else {
                    viewValue = Integer.toString(eventCounter);
                }

                try {
                    JSONObject event = new JSONObject();
                    event.put("Ad Provider", provider);
                    event.put("Times Per Session", viewValue);
                    event.put("Unique Ad ID", (mAdIds.get(provider) != null ? mAdIds.get(provider) : "NA"));

                    ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, eventName, event, false, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "Log Analytics Event :: " + eventName + " Ad Provider=" + provider + " Times Per Session=" + viewValue);
            }
    }

    private void logAdEvent(String eventName, String provider) {
        // Logs the event under the provider's current unique ad id, or "NA" if none exists.
        Analytics analytics = ServiceManager.instance().getAnalytics();
        try {
            if (analytics != null) {
                JSONObject event = new JSONObject();
                event.put("Ad Provider", provider);
                event.put("Unique Ad ID", (mAdIds.get(provider) != null ? mAdIds.get(provider) : "NA"));

                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, eventName, event, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logAdIsReady(String provider, boolean isReady) {
        if ((ServiceManager.instance() != null) && (ServiceManager.instance().getAnalytics() != null)) {

            try {
                JSONObject event = new JSONObject();
                if (isReady) {
                    // Each ready report replaces the provider's ad id; not-ready events carry no
                    // id.
                    String uniqueAdId = UUID.randomUUID().toString();
                    mAdIds.put(provider, uniqueAdId);

                    event.put("Unique Ad ID", uniqueAdId);
                }
                event.put("Ad Provider", provider);
                event.put("Ad Is Ready", isReady);

                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Rewarded Ads Ad Is Ready", event, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Event name is "Application ad is ready" or "Application ad is not ready", logged with no
     * payload.
     */
    private void logAdIsReadyToApp(boolean ready) {
        if (ServiceManager.instance().getAnalytics() != null) {
            String eventName = "Application ad is ";

            if (ready) {
                eventName += "ready";
            } else {
                eventName += "not ready";
            }

            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, eventName, null, false, true);
        }
    }
}
