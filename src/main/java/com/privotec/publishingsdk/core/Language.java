package com.privotec.publishingsdk.core;

public interface Language {
	/**
	 * AnalyticsImpl implements this; the game reaches it through ServiceManager.getLanguage.
	 */
	void setLanguage(String language);
}
