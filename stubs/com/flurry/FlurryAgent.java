package com.flurry;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics service, which is not served here: it keeps the events it is
 * given, each as "name {params}", once started with an API key.
 */
public class FlurryAgent {
    private static String sApiKey;
    private static final List<String> sEvents = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static boolean logEvent(String name, Map<String, String> params) {
        if (sApiKey == null) {
            return false;
        }
        sEvents.add(name + " " + new java.util.TreeMap<>(params));
        return true;
    }

    public static List<String> getEvents() {
        return sEvents;
    }
}
