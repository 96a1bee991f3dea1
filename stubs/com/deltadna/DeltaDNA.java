package com.deltadna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the DeltaDNA analytics service, which is not served here. It keeps the events it
 * is given, each as "name {params}", and answers an engagement on the main thread with the
 * parameters it was asked with, plus the decision point.
 */
public class DeltaDNA {
    public interface EngagementListener {
        void onCompleted(JSONObject parameters);
    }

    private static String sEnvironmentKey;
    private static String sUserId;
    private static final List<String> sEvents = Collections.synchronizedList(new ArrayList<String>());

    public static void start(Context context, String environmentKey) {
        sEnvironmentKey = environmentKey;
        if (sUserId == null) {
            sUserId = UUID.randomUUID().toString();
        }
    }

    public static boolean recordEvent(String name, JSONObject params) {
        if (sEnvironmentKey == null) {
            return false;
        }
        sEvents.add(name + " " + params);
        return true;
    }

    public static void requestEngagement(final String decisionPoint, JSONObject params, final EngagementListener listener) {
        final JSONObject answer;
        try {
            answer = new JSONObject(params.toString()).put("decisionPoint", decisionPoint);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(answer);
            }
        });
    }

    public static String getUserId() {
        return sUserId;
    }

    public static List<String> getEvents() {
        return sEvents;
    }
}
