package com.privotec.publishingsdk.banners;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.Map;

/**
 * The configuration's "banners" section.
 */
public class BannersConfiguration extends ConfigurationFetcherHelper {
	/**
	 * The delegate is told whenever a fetch of the configuration ends.
	 */
	public BannersConfiguration(Map<String, Object> localValues, ConfigurationFetcherDelegate delegate) {
		super(localValues, "banners", delegate);
	}
}
