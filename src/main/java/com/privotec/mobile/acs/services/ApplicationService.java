package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;

/**
 * The application-wide service that the ACS facades are injected with.
 */
@Singleton
public class ApplicationService {
}
