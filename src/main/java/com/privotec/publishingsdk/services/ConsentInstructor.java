/*
 * Decides, per ad provider, whether ads should be blocked and whether personalized-ads consent is
 * given, based on a single current consent mode. The mode starts from the audience mode and is
 * replaced each time the remote configuration is fetched. getAction looks the provider up in a
 * table that maps each mode to an action; shouldBlock and shouldConsent read that table, and
 * shouldConsent also reports its decision to analytics. setConsentToAllProviders pushes consent to
 * provider classes found by reflection, once per configuration fetch.
 */
package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentInstructor implements InternalService {

    private static final String TAG = ConsentInstructor.class.getSimpleName();
    /**
     * Null until the audience switch in the constructor or the configuration callback assigns it;
     * every lookup and log line reads it.
     */
    private ConsentType mCurrentConsent;
    private ConfigurationFetcherHelper mConfig;
    /**
     * One-shot gate for setConsentToAllProviders: that method clears it and each configuration
     * callback sets it again, so consent is redistributed once per fetch.
     */
    private boolean mShouldDistributeConsent = true;
    /**
     * Fully qualified names looked up by reflection; a class not present at runtime is skipped
     * with a printed stack trace.
     */
    private static final String[] PROVIDER_CLASS_LIST = {
            "com.privotec.rewardedads.providers.adcolony.AdColonyBridge",
            "com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders",
            "com.privotec.rewardedads.providers.applovin.ApplovinBridge",
            "com.privotec.publishingsdk.adsproviders.inmobi.InMobiInitializer",
            "com.privotec.publishingsdk.adsproviders.ironsourceadsproviders.IronSourceAdsProviders",
            "com.privotec.publishingsdk.adsproviders.millennial.MillennialAdsProviders",
            "com.privotec.publishingsdk.adsproviders.mopub.MoPubAdsProviders",
            "com.privotec.rewardedads.providers.mopub.MoPubBridge",
            "com.privotec.rewardedads.providers.unityads.UnityAdsBridge",
            "com.privotec.wrappers.vungle.VungleWrapper"
    };

    /**
     * BLOCK means the provider must not be used; CONSENT and DO_NOT_CONSENT both let it run and
     * differ only in what shouldConsent returns.
     */
    public enum Action {
        BLOCK,
        CONSENT,
        DO_NOT_CONSENT
    }

    public enum ConsentType {
        NPA("npa"),
        PA("pa"),
        UA("ua"),
        NE("ne");

        private final String text;

        ConsentType(String text) {
            this.text = text;
        }

        /**
         * Case-insensitive match on the short code; null or an unmatched string falls back to UA,
         * e.g. "Pa" gives PA and "x" gives UA.
         */
        public static ConsentType fromString(String text) {
            if (text != null) {
                for (ConsentType type : ConsentType.values()) {
                    if (text.equalsIgnoreCase(type.text)) {
                        return type;
                    }
                }
            }
            return UA;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    public ConsentType getCurrentConsent() {
        return mCurrentConsent;
    }

    private PublishingSDKAppInfo mAppInfo;
    /**
     * Keys are lower-case provider names, matching the lower-casing done in getAction.
     */
    private HashMap<String, Map<ConsentType, Action>> mConsentTable;

    public ConsentInstructor(JSONObject config, PublishingSDKAppInfo appInfo) {
        // Children and mixed-children audiences start in UA, non-children audiences in NPA; any
        // other mode leaves the consent null until the configuration callback sets it.
        switch (((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode()) {
            case CHILDREN:
            case MIXED_CHILDREN:
                mCurrentConsent = ConsentType.UA;
                break;
            case NON_CHILDREN:
            case MIXED_NON_CHILDREN:
                mCurrentConsent = ConsentType.NPA;
                break;
            default:
                break;
        }

        mAppInfo = appInfo;
        setupConsentTable();

        // Reads the "global" section of the configuration; the callback below overwrites whatever
        // mode the audience switch chose.
        mConfig = new ConfigurationFetcherHelper(config, "global", new ConfigurationFetcherDelegate() {
            @Override
            public void onConfigurationFetched(boolean succeed) {
                mShouldDistributeConsent = true;
                String consentModeString = mConfig.getString("remoteConsentMode");
                // Resets to UA on every fetch, whether or not it succeeded, so a missing
                // remoteConsentMode key yields UA rather than keeping the previous mode.
                mCurrentConsent = ConsentType.UA;
                if (consentModeString != null) {
                    mCurrentConsent = ConsentType.fromString(consentModeString);
                }
            }

            @Override
            public void onConnectivityChanged() {
            }
        });
    }

    /**
     * Matches case-insensitively by lower-casing the name, and a provider missing from the table
     * yields BLOCK, so only listed providers can run; e.g. "AdColony" in PA mode finds "adcolony"
     * and returns CONSENT.
     */
    private Action getAction(String providerName) {
        String providerNameLowerCase = providerName.toLowerCase();
        if (mConsentTable.containsKey(providerNameLowerCase)) {
            Map<ConsentType, Action> innerMap = mConsentTable.get(providerNameLowerCase);
            return innerMap.get(mCurrentConsent);
        }
        return Action.BLOCK;
    }

    private void setupConsentTable() {
        mConsentTable = new HashMap<>();

        // Arguments follow the NE, PA, NPA, UA order, so every provider registered with mapAll
        // consents in NE and PA modes and runs without consent in NPA and UA modes.
        Map<ConsentType, Action> mapAll = makeConsentMap(Action.CONSENT, Action.CONSENT, Action.DO_NOT_CONSENT, Action.DO_NOT_CONSENT);
        Map<ConsentType, Action> mapNoIronSource = makeConsentMap(Action.CONSENT, Action.BLOCK, Action.BLOCK, Action.BLOCK);

        mConsentTable.put(PSDKConstants.Providers.ADCOLONY, mapAll);
        mConsentTable.put(PSDKConstants.Providers.VUNGLE, mapAll);

        mConsentTable.put(PSDKConstants.Providers.AOL_ONE, mapAll);
        mConsentTable.put(PSDKConstants.Providers.MOPUB_RV, mapAll);
        mConsentTable.put(PSDKConstants.Providers.MOPUB, mapAll);
        mConsentTable.put(PSDKConstants.Providers.ADMOB, mapAll);
        mConsentTable.put(PSDKConstants.Providers.ADMOB_RV, mapAll);
        mConsentTable.put(PSDKConstants.Providers.APPLOVIN, mapAll);
        mConsentTable.put(PSDKConstants.Providers.APPLOVIN_RV, mapAll);
        mConsentTable.put(PSDKConstants.Providers.IRON_SOURCE, mapAll);
        mConsentTable.put(PSDKConstants.Providers.MILLENNIAL, mapAll);
        mConsentTable.put(PSDKConstants.Providers.UNITYADS, mapAll);
        mConsentTable.put(PSDKConstants.Providers.INMOBI, mapAll);

    }

    /**
     * Pairs each argument with the mode at the same index in types, so the two arrays must keep
     * the same order.
     */
    private Map<ConsentType, Action> makeConsentMap(Action ne, Action pa, Action npa, Action ua) {
        Map<ConsentType, Action> inner = new HashMap<>();
        ConsentType[] types = {ConsentType.NE, ConsentType.PA, ConsentType.NPA, ConsentType.UA};
        Action[] actions = {ne, pa, npa, ua};
        int i = 0;
        for (Action a : actions) {
            inner.put(types[i++], a);
        }
        return inner;
    }

    public boolean shouldBlock(String adProviderName) {
        boolean shouldBlock = getAction(adProviderName) == Action.BLOCK;

        Log.v(TAG, "shouldBlock for provider: " + adProviderName +
                " shouldBlock: " + shouldBlock +
                " consent mode: " + mCurrentConsent.toString());

        return shouldBlock;
    }

    /**
     * True only when the provider's action in the current mode is CONSENT; the result is also sent
     * as a forwardConsentMode analytics event, and a JSON failure skips the event but still
     * returns the decision.
     */
    public boolean shouldConsent(String provider) {
        boolean consent = getAction(provider) == Action.CONSENT;

        Log.v(TAG, "getConsent for provider: " + provider +
                " consent: " + consent +
                " consent mode: " + mCurrentConsent.toString());

        try {
            JSONObject data = new JSONObject();
            data.put("adNetwork", provider);
            // Example: in UA mode a listed provider produces isConsentRequired true, isUnderAge
            // true and requestPersonalizedAds false.
            data.put("isConsentRequired", mCurrentConsent != ConsentType.NE);
            data.put("isUnderAge", mCurrentConsent == ConsentType.UA);
            data.put("requestPersonalizedAds", consent);

            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "forwardConsentMode", data, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return consent;
    }

    public boolean isUAMode() {
        return mCurrentConsent == ConsentType.UA;
    }


    /**
     * Calls the static setConsent(Activity) of each listed class with the app's activity; the flag
     * is cleared before the loop, so repeat calls do nothing until the next configuration fetch
     * sets it again.
     */
    public void setConsentToAllProviders() {
        if (mShouldDistributeConsent) {
            mShouldDistributeConsent = false;
            for (String providerClassName : PROVIDER_CLASS_LIST) {
                try {

                    Class<?> providerClass = Class.forName(providerClassName);
                    if (providerClass != null) {
                        // Failures are caught per class, so one missing class or method does not
                        // stop the remaining providers.
                        Method setConsent = providerClass.getMethod("setConsent", Activity.class);
                        setConsent.invoke(null, mAppInfo.getActivity());
                    }
                } catch (ClassNotFoundException e) { e.printStackTrace(); }
                catch (NoSuchMethodException e) { e.printStackTrace(); }
                catch (IllegalAccessException e) { e.printStackTrace(); }
                catch (InvocationTargetException e) { e.printStackTrace(); }
            }
        }
    }
}
