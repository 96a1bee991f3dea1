package com.privotec.publishingsdk.services;

/**
 * Marks the services that the SDK keeps for itself.
 */
public interface InternalService {
}
