package com.privotec.publishingsdk.services;

import org.json.JSONObject;

/**
 * Hears the answer to an engagement request made at a decision point.
 */
public interface AnalyticsDelegate {
    void onRequestEngagementComplete(String decisionPoint, JSONObject parameters);
}
