package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.privotec.publishingsdk.banners.BannersImpl;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rewarded ads for the game. The "rewardedAds" section lists the providers in the order they are
 * offered ("providers": provider, enabled) and holds every provider's credentials. A provider is
 * built once it is enabled, consent does not block it and its credentials are valid; the game hears
 * through its RewardedAdsDelegate when an ad is ready, and showing one hides the banner until the
 * ad closes.
 */
public class RewardedAdsServiceImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {
    private static final String TAG = RewardedAdsServiceImpl.class.getSimpleName();
    /**
     * Maps configured names to class names loaded by reflection, so only these four providers can
     * ever be built.
     */
    private static final Map<String, String> BRIDGES = new HashMap<String, String>();

    static {
        BRIDGES.put("adcolony", "com.privotec.rewardedads.providers.adcolony.AdColonyBridge");
        BRIDGES.put("admob-rv", "com.privotec.rewardedads.providers.admob.AdmobBridge");
        BRIDGES.put("unity-ads", "com.privotec.rewardedads.providers.unityads.UnityAdsBridge");
        BRIDGES.put("vungle", "com.privotec.rewardedads.providers.vungle.VungleBridge");
    }

    private final PublishingSDKAppInfo mAppInfo;
    private final AdsProviderDelegate mAdsProviderDelegate;
    private final ConfigurationFetcherHelper mKeys;
    /**
     * Built bridges are kept when disabled, so enabling them again reuses the same instance.
     */
    private final Map<String, AdsProviderBridgeImpl> mBridges = new LinkedHashMap<String, AdsProviderBridgeImpl>();
    /**
     * In configuration order; readyBridge asks in this order.
     */
    private List<String> mOffered = new ArrayList<String>();
    private boolean mShowInProcess;
    private final BroadcastReceiver mConnectivityReceiver;

    public RewardedAdsServiceImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr,
                                  RewardedAdsDelegate delegate) {
        mAppInfo = appInfo;
        final Activity activity = appInfo.getActivity();
        // Connectivity starts from the state at construction; the receiver below keeps it current.
        mAdsProviderDelegate = new AdsProviderDelegate(this, delegate, Utils.isNetworkAvailable(activity));
        mKeys = new ConfigurationFetcherHelper(config, "rewardedAds", this);
        appLifeCycleMgr.register(this);
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAdsProviderDelegate.updateConnectivityStatus(Utils.isNetworkAvailable(activity));
            }
        };
        // Registered on the activity and unregistered in onDestroy; unregistering twice throws.
        activity.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isAdReady() {
        // A ready ad also needs a network.
        return readyBridge() != null && Utils.isNetworkAvailable(mAppInfo.getActivity());
    }

    public boolean isAdPlaying() {
        return mAdsProviderDelegate.isAdPlaying();
    }

    /**
     * Shows the first ready provider's ad; the banner, when shown, hides until the ad closes.
     */
    public boolean showAd() {
        AdsProviderBridgeImpl bridge = readyBridge();
        // Refused while an earlier show is pending or an ad is playing.
        if (mShowInProcess || isAdPlaying() || bridge == null) {
            return false;
        }
        // Set before the banner is hidden so a nested call is refused. On success it stays true
        // until setShowInProcess(false) is called.
        setShowInProcess(true);
        BannersImpl banners = ServiceManager.instance().getBanners();
        boolean bannersShown = banners != null && banners.isShown();
        // Recorded so the banner can come back once the ad closes.
        mAdsProviderDelegate.updateBannersWasShownStatus(bannersShown);
        if (bannersShown) {
            banners.hide();
        }
        if (bridge.showAd()) {
            return true;
        }
        // A show that fails at once undoes both the flag and the hidden banner.
        setShowInProcess(false);
        if (bannersShown) {
            banners.show();
        }
        return false;
    }

    public void setShowInProcess(boolean inProcess) {
        mShowInProcess = inProcess;
    }

    private AdsProviderBridgeImpl readyBridge() {
        for (String name : mOffered) {
            AdsProviderBridgeImpl bridge = mBridges.get(name);
            // Never null: a name enters mOffered only once its bridge is in mBridges.
            if (bridge.isAdReady()) {
                return bridge;
            }
        }
        return null;
    }

    private void configure() {
        ConsentInstructor consent = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        JSONArray providers = mKeys.getJSONArray("providers");
        List<String> offered = new ArrayList<String>();
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject entry = providers.optJSONObject(i);
            // Entries that are not objects or have no "provider" are logged and skipped.
            String name = entry != null ? entry.optString("provider", null) : null;
            if (name == null || !BRIDGES.containsKey(name)) {
                Log.e(TAG, "unknown rewarded ads provider: " + name);
                continue;
            }
            // "enabled" defaults to true, and consent can still block the provider.
            boolean on = entry.optBoolean("enabled", true) && !consent.shouldBlock(name);
            AdsProviderBridgeImpl bridge = mBridges.get(name);
            // Built only the first time it is on. A failed build leaves it out of offered and is
            // tried again on the next fetch.
            if (bridge == null && on) {
                bridge = create(name);
                if (bridge == null) {
                    continue;
                }
                // Registered and enabled before init, so events raised during init already pass.
                mAdsProviderDelegate.registerProvider(name);
                mAdsProviderDelegate.setProviderEnableState(true, name);
                bridge.init(mAdsProviderDelegate, mKeys, mAppInfo.getActivity());
                mBridges.put(name, bridge);
            } else if (bridge != null) {
                enable(bridge, name, on);
            }
            // Offered only when it is on and built.
            if (on) {
                offered.add(name);
            }
        }
        // Providers no longer listed, or turned off, are disabled but kept.
        for (Map.Entry<String, AdsProviderBridgeImpl> bridge : mBridges.entrySet()) {
            if (!offered.contains(bridge.getKey())) {
                enable(bridge.getValue(), bridge.getKey(), false);
            }
        }
        mOffered = offered;
    }

    private AdsProviderBridgeImpl create(String name) {
        try {
            // Needs a public no-argument constructor. A class that is not an AdsProviderBridgeImpl
            // fails the cast, which is caught below.
            AdsProviderBridgeImpl bridge = (AdsProviderBridgeImpl) Class.forName(BRIDGES.get(name)).getConstructor().newInstance();
            if (bridge.validateCredentials(mKeys)) {
                return bridge;
            }
            Log.w(TAG, name + " has no valid credentials");
        } catch (Exception e) {
            Log.e(TAG, "failed to create " + name + ": " + e);
        }
        return null;
    }

    private void enable(AdsProviderBridgeImpl bridge, String name, boolean on) {
        // update is skipped while the bridge has no provider delegate, yet the enable state is
        // still recorded.
        if (bridge.mProviderDelegate != null) {
            bridge.update(on, name);
        }
        mAdsProviderDelegate.setProviderEnableState(on, name);
    }

    @Override
    public void onConfigurationFetched(boolean success) {
        // Runs after every fetch, failed ones too.
        configure();
    }

    @Override
    public void onConnectivityChanged() {
    }

    @Override
    public void onResume(AppLifeCycleResumeState state, Object data) {
        // Reaches every built bridge, disabled ones too.
        for (AdsProviderBridgeImpl bridge : mBridges.values()) {
            bridge.onResume(state);
        }
    }

    @Override
    public void onPaused() {
        for (AdsProviderBridgeImpl bridge : mBridges.values()) {
            bridge.onPaused();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in the constructor and uses the same activity.
        mAppInfo.getActivity().unregisterReceiver(mConnectivityReceiver);
    }
}
