package com.privotec.publishingsdk.core;

public interface StartupDelegate {
	/**
	 * Called once every service is built on the local configuration, before the remote fetch
	 * starts.
	 */
	void onConfigurationReady();

	/**
	 * Called at most once, and held back while the audience is MIXED_UNKNOWN.
	 */
	void onPSDKReady();
}
