/*
 * Lets a service be switched off through a single disable call.
 */
package com.privotec.publishingsdk.services;

public interface InternalDisableable {
    void disable();
}
