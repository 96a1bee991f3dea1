package com.privotec.publishingsdk.core;

/**
 * Why the app resumed: a plain resume, a new session after a long pause, or a restart that asks
 * the services to start over (the configuration is fetched again).
 */
public enum AppLifeCycleResumeState {
	ALCRS_RESUME,
	ALCRS_NEW_SESSION,
	/**
	 * The billing delegate also tells the AppRestartProxy observers of this state.
	 */
	ALCRS_RESTART_APP
}
