package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each agent's events while the agent can't send them, one JSON line an event in a file of
 * the agent's name under the cache folder, so they survive a restart.
 */
public class StorageManager extends AppLifeCycleDelegate {
    private static final String TAG = StorageManager.class.getSimpleName();
    private final String mDir;
    private final PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();

    public StorageManager(PublishingSDKAppInfo appInfo) {
        // The folder is made once, here, so storeEvent can create files in it later.
        mDir = appInfo.getCacheDir() + "/ttpsdk/analytics";
        mFileUtils.makeDir(mDir);
    }

    /**
     * Agents are kept apart by name only, so two agents of one name share a file.
     */
    private String file(String agentName) {
        return mDir + "/" + agentName + ".events";
    }

    public synchronized void storeEvent(String agentName, String event, JSONObject params) {
        try {
            // Null params are stored as an empty object so that getJSONObject("params") in flush
            // succeeds on every line.
            String line = new JSONObject().put("event", event).put("params", params != null ? params : new JSONObject()).toString();
            // When the file can't be created, the append is never tried.
            if (!mFileUtils.createNewFileIfNotExist(file(agentName)) || !mFileUtils.appendLine(file(agentName), line)) {
                Log.e(TAG, "failed to store event " + event + " of " + agentName);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to store event " + event + ": " + e.getMessage());
        }
    }

    public synchronized void clean(String agentName) {
        mFileUtils.removeFile(file(agentName));
    }

    /**
     * Sends the stored events through the agent, in the order they came; those it fails to send
     * stay stored.
     */
    public void flush(AnalyticsAgent agent) {
        String stored;
        // Reading and deleting under one lock means events stored while sending go to a new file
        // and are not deleted. A resent failure lands after them.
        synchronized (this) {
            stored = mFileUtils.isFileExist(file(agent.getName())) ? mFileUtils.getStringFromFile(file(agent.getName())) : null;
            clean(agent.getName());
        }
        if (stored != null) {
            for (String line : stored.split("\n")) {
                // Skips blank lines, such as the one after a trailing newline.
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    JSONObject entry = new JSONObject(line);
                    String event = entry.getString("event");
                    JSONObject params = entry.getJSONObject("params");
                    if (!agent.agentLogEvent(event, params)) {
                        storeEvent(agent.getName(), event, params);
                    }
                } catch (JSONException e) {
                    // A line that doesn't parse is not stored again.
                    Log.e(TAG, "dropping a stored event that does not parse: " + line);
                }
            }
        }
        // Called even when nothing was stored.
        agent.flushIsDone();
    }
}
