package com.privotec.publishingsdk.configurationfetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fetches the remote configuration, a JSON object of sections, from the address that the local
 * configuration gives, and tells every section helper and the configuration delegate when a fetch
 * ends. A failed fetch leaves the values as they were. It fetches again when the app restarts, on a
 * new session, and when the network comes back after a failed fetch.
 */
public class ConfigurationFetcher extends AppLifeCycleDelegate {
    private static final String TAG = ConfigurationFetcher.class.getSimpleName();
    private static final String CONFIG_URL = "url";

    private final PublishingSDKAppInfo mAppInfo;
    private final JSONObject mLocal;
    private final String mUrl;
    private final ConfigurationDelegate mDelegate;
    /**
     * Copy-on-write, so adding a helper while results are handed out is allowed. The loop sees the
     * list as it was when it started.
     */
    private final List<ConfigurationFetcherHelper> mHelpers = new CopyOnWriteArrayList<ConfigurationFetcherHelper>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read without the lock from any thread. It is only ever replaced whole.
     */
    private volatile JSONObject mRemote;
    /**
     * mFetching and mLastFetchFailed are guarded by this.
     */
    private boolean mFetching;
    private boolean mLastFetchFailed;
    private final BroadcastReceiver mConnectivityReceiver;

    /**
     * configuration is the whole local configuration; its "configurationFetcher" section gives the
     * address.
     */
    public ConfigurationFetcher(PublishingSDKAppInfo appInfo, JSONObject configuration, ConfigurationDelegate delegate) {
        mAppInfo = appInfo;
        mLocal = configuration;
        JSONObject fetcher = configuration.optJSONObject("configurationFetcher");
        // Null when the address is missing, and then every fetch fails.
        mUrl = fetcher != null ? fetcher.optString(CONFIG_URL, null) : null;
        mDelegate = delegate;
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged();
            }
        };
        // Unregistered in onDestroy. CONNECTIVITY_ACTION is sticky, so a first onReceive can come
        // soon after registering.
        mAppInfo.getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addHelper(ConfigurationFetcherHelper helper) {
        mHelpers.add(helper);
    }

    /**
     * The fetched values of a section, or null when none were fetched.
     */
    public JSONObject getRemoteSection(String section) {
        // A local copy, so the null check and the use see the same object.
        JSONObject remote = mRemote;
        return remote != null ? remote.optJSONObject(section) : null;
    }

    /**
     * Every Vungle placement the configuration names (an interstitial provider's "placementid", the
     * rewarded ads' "vunglePlacementId"), a section's fetched values standing for its local ones.
     */
    public String[] getVunglePlacements() {
        // Drops duplicates and keeps first-seen order.
        Set<String> placements = new LinkedHashSet<String>();
        for (Iterator<String> sections = mLocal.keys(); sections.hasNext();) {
            String section = sections.next();
            JSONObject remote = getRemoteSection(section);
            // A fetched section replaces its local one whole; the two are not merged.
            collectPlacements(remote != null ? remote : mLocal.opt(section), placements);
        }
        JSONObject remoteAll = mRemote;
        // Sections that exist only in the fetched configuration are counted too.
        for (Iterator<String> sections = remoteAll != null ? remoteAll.keys() : new JSONObject().keys(); sections.hasNext();) {
            String section = sections.next();
            if (!mLocal.has(section)) {
                collectPlacements(remoteAll.opt(section), placements);
            }
        }
        return placements.toArray(new String[0]);
    }

    private static void collectPlacements(Object value, Set<String> placements) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                Object child = object.opt(key);
                // A matching key with a string value is collected and not searched further. Any
                // other value is searched at every depth. For {"a":[{"placementid":"x"}]} this
                // gives "x".
                if ((key.equals("placementid") || key.equals("vunglePlacementId")) && child instanceof String) {
                    placements.add((String) child);
                } else {
                    collectPlacements(child, placements);
                }
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                collectPlacements(((JSONArray) value).opt(i), placements);
            }
        }
    }

    /**
     * Starts a fetch in the background unless one is running; the results arrive on the main
     * thread.
     */
    public synchronized void fetch() {
        // A request made while a fetch runs is dropped, not queued.
        if (mFetching) {
            return;
        }
        mFetching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject remote = null;
                if (mUrl != null) {
                    String body = new HttpConnector().startDownload(mUrl);
                    try {
                        // A null body, text that isn't JSON, or a JSON array all leave remote
                        // null, which counts as a failure.
                        remote = body != null ? new JSONObject(body) : null;
                    } catch (JSONException e) {
                        Log.e(TAG, "fetched configuration is not JSON: " + e.getMessage());
                    }
                }
                final JSONObject fetched = remote;
                // Posted to the main thread, so helpers and the delegate are always called there.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFetched(fetched);
                    }
                });
            }
        }, TAG).start();
    }

    private void onFetched(JSONObject remote) {
        boolean success = remote != null;
        // A failed fetch keeps the previous values.
        synchronized (this) {
            mFetching = false;
            mLastFetchFailed = !success;
            if (success) {
                mRemote = remote;
            }
        }
        Log.d(TAG, "configuration fetch " + (success ? "succeeded" : "failed"));
        // Every helper is told, on success or failure, before the delegate.
        for (ConfigurationFetcherHelper helper : mHelpers) {
            helper.getDelegate().onConfigurationFetched(success);
        }
        if (mDelegate != null) {
            mDelegate.onConfigurationLoaded();
        }
    }

    private void onConnectivityChanged() {
        // Helpers hear of every change, before the refetch decision.
        for (ConfigurationFetcherHelper helper : mHelpers) {
            helper.getDelegate().onConnectivityChanged();
        }
        boolean refetch;
        synchronized (this) {
            // Refetches only after a failed fetch, and only once the network is available.
            refetch = mLastFetchFailed && Utils.isNetworkAvailable(mAppInfo.getActivity());
        }
        if (refetch) {
            fetch();
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState state, Object data) {
        // Other resume states don't fetch.
        if (state == AppLifeCycleResumeState.ALCRS_RESTART_APP || state == AppLifeCycleResumeState.ALCRS_NEW_SESSION) {
            fetch();
        }
    }

    @Override
    public void onDestroy() {
        mAppInfo.getActivity().unregisterReceiver(mConnectivityReceiver);
    }
}
