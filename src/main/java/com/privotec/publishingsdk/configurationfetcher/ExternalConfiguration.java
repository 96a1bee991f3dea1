/*
 * Exposes game-facing settings read from the "externalConfiguration" section of the configuration
 * map through ConfigurationFetcherHelper, with defaults for missing keys. The experiment group is
 * read from the SDK's global data instead.
 */
package com.privotec.publishingsdk.configurationfetcher;

import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

import java.util.Map;

public class ExternalConfiguration implements ExternalConfigurationService {
    private final ConfigurationFetcherHelper mConfigurationFetcherHelper;

    public ExternalConfiguration(Map<String, Object> configuration) {
        this.mConfigurationFetcherHelper = new ConfigurationFetcherHelper(configuration, "externalConfiguration", null);
    }

    public boolean isRateMePopupEnabled() {
        // Both popup flags default to enabled when their key is absent.
        return this.mConfigurationFetcherHelper.getBool("rateMePopupEnabled", true);
    }

    public boolean isBuyMePopupEnabled() {
        return this.mConfigurationFetcherHelper.getBool("buyMePopupEnabled", true);
    }

    public String getGooglePlayLicenceKey() {
        // Returns null when no key is configured.
        return this.mConfigurationFetcherHelper.getString("googlePlayLicenceKey", null);
    }

    public String getExperimentGroup() {
        String result = ((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getGroup();
        // A missing group is reported as "NA", the same text as
        // Analytics.ANALYTICS_VALUE_NOT_AVAILABLE.
        if(result == null) {
            result = "NA";
        }

        return result;
    }
}
