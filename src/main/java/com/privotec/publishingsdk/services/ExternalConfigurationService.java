package com.privotec.publishingsdk.services;

public interface ExternalConfigurationService {
    boolean isRateMePopupEnabled();

    boolean isBuyMePopupEnabled();

    /**
     * The store's public key, Base64 encoded, against which purchase signatures are checked.
     */
    String getGooglePlayLicenceKey();

    String getExperimentGroup();
}
