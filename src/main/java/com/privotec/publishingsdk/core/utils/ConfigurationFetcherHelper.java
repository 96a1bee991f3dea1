package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Reads one section of the configuration: a key's fetched remote value first, then the local
 * value given here, then the caller's default. With a section and a delegate it is told of each
 * fetch; without them it only reads the JSON it was given.
 */
public class ConfigurationFetcherHelper {
    private final JSONObject mLocal;
    private final String mSection;
    private final ConfigurationFetcherDelegate mDelegate;

    public ConfigurationFetcherHelper(JSONObject localValues, String section, ConfigurationFetcherDelegate delegate) {
        // A null local section is treated as empty, so every read falls through to the caller's
        // default.
        mLocal = localValues != null ? localValues : new JSONObject();
        mSection = section;
        mDelegate = delegate;
        // A helper registers only when the ServiceManager and its fetcher already exist and both a
        // section and a delegate are given. One built before init never hears of fetches.
        ConfigurationFetcher fetcher = fetcher();
        if (fetcher != null && section != null && delegate != null) {
            fetcher.addHelper(this);
        }
    }

    public ConfigurationFetcherHelper(Map<String, Object> localValues, String section, ConfigurationFetcherDelegate delegate) {
        this(localValues != null ? new JSONObject(localValues) : null, section, delegate);
    }

    private static ConfigurationFetcher fetcher() {
        return ServiceManager.instance() != null ? ServiceManager.instance().getConfigurationFetcher() : null;
    }

    public ConfigurationFetcherDelegate getDelegate() {
        return mDelegate;
    }

    private Object get(String key) {
        // The remote section is looked up on every read, so a later fetch changes the answers
        // without a new helper.
        ConfigurationFetcher fetcher = mSection != null ? fetcher() : null;
        JSONObject remote = fetcher != null ? fetcher.getRemoteSection(mSection) : null;
        Object value = remote != null ? remote.opt(key) : null;
        // A remote JSON null falls back to the local value, like a missing key. A local JSON null
        // becomes null, so the caller's default applies.
        if (value == null || value == JSONObject.NULL) {
            value = mLocal.opt(key);
        }
        return value == JSONObject.NULL ? null : value;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = get(key);
        return value != null ? value.toString() : defaultValue;
    }

    public boolean getBool(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only "true" or "false" in any case is accepted; "yes" or "1" gives the default.
        if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        try {
            // Numbers are truncated, so 2.9 gives 2. The string "2.9" or a Boolean fails to parse
            // and gives the default.
            return value instanceof Number ? ((Number) value).intValue() : value != null ? Integer.parseInt(value.toString()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        Object value = get(key);
        try {
            return value instanceof Number ? ((Number) value).floatValue() : value != null ? Float.parseFloat(value.toString()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        // A value of another type gives null, not a default.
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }
}
