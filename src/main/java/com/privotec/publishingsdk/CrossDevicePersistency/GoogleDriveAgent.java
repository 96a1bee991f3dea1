package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the game's values on the device and, once the player is signed in, in one file of the
 * player's Drive (the app folder, or the root with useRootFolder). The file is read back after
 * sign-in and on each resume: when another device changed it, the keys that differ are reported,
 * and the local or the remote side is taken as the agent is then told; local changes are written
 * to the drive.
 */
public class GoogleDriveAgent extends AppLifeCycleDelegate {
    private static final String TAG = GoogleDriveAgent.class.getSimpleName();
    private static final String FILE_TITLE = "psdkCrossDevicePersistency.json";
    private static final String PREFERENCES = "psdkCrossDevicePersistency";
    private static final String KEY_LOCAL = "local";
    /**
     * Local holds the game's values; synced holds the drive's contents as last agreed. Both
     * survive restarts.
     */
    private static final String KEY_SYNCED = "synced";

    public enum Reason {
        REMOTE_CHANGED_DETECTED
    }

    private final Activity mActivity;
    private final GoogleDriveAgentDelegate mDelegate;
    private final boolean mUseRootFolder;
    private final SharedPreferences mPreferences;
    /**
     * A single thread, so reads and writes reach the drive in the order they were queued.
     */
    private final ExecutorService mDriveThread = Executors.newSingleThreadExecutor();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private JSONObject mLocal;
    /**
     * The drive's contents as this device last agreed with them.
     */
    private JSONObject mSynced;
    private JSONObject mRemote;
    private DriveResourceClient mClient;
    private boolean mSyncing;
    private boolean mSyncAgain;

    public GoogleDriveAgent(Activity activity, GoogleDriveAgentDelegate delegate, boolean useRootFolder) {
        mActivity = activity;
        mDelegate = delegate;
        mUseRootFolder = useRootFolder;
        mPreferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // An empty object when nothing is kept or the kept text does not parse.
        mLocal = read(KEY_LOCAL);
        mSynced = read(KEY_SYNCED);
    }

    private JSONObject read(String key) {
        return parse(mPreferences.getString(key, "{}"));
    }

    /**
     * A JSON object of its own, so that a change to one copy leaves the other as it was.
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void save() {
        mPreferences.edit().putString(KEY_LOCAL, mLocal.toString()).putString(KEY_SYNCED, mSynced.toString()).apply();
    }

    public synchronized Object get(String key) {
        Object value = mLocal.opt(key);
        // A key kept as null and a missing key both read as null.
        return value == JSONObject.NULL ? null : value;
    }

    public synchronized void put(String key, Object value) {
        try {
            // Null is kept as JSONObject.NULL, so the key stays and is written to the drive.
            mLocal.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // org.json rejects, for example, a non-finite number. Nothing is kept and nothing
            // syncs.
            Log.e(TAG, "can't keep " + key + ": " + e.getMessage());
            return;
        }
        save();
        // Every put saves and syncs. Puts made during a sync merge into one more sync.
        sync();
    }

    public void onSignedInToGooglePlayServices(Object googleSignInAccount) {
        mClient = Drive.getDriveResourceClient(mActivity, (GoogleSignInAccount) googleSignInAccount);
        sync();
    }

    @Override
    public void onResume(AppLifeCycleResumeState state, Object data) {
        sync();
    }

    private DriveFolder folder() {
        return mUseRootFolder ? mClient.getRootFolder() : mClient.getAppFolder();
    }

    /**
     * Reads the drive's file in the background and compares it on the main thread; a sync asked
     * for meanwhile runs once the current one ends.
     */
    private synchronized void sync() {
        // Captured so the background task uses the client that was current when the sync started.
        final DriveResourceClient client = mClient;
        // Before sign-in nothing syncs; values are still kept locally.
        if (client == null) {
            return;
        }
        if (mSyncing) {
            mSyncAgain = true;
            return;
        }
        mSyncing = true;
        mDriveThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String contents = client.readFile(folder(), FILE_TITLE);
                    // A missing file gives null, and decide then writes the local values.
                    final JSONObject remote = contents != null ? new JSONObject(contents) : null;
                    mMain.post(new Runnable() {
                        @Override
                        public void run() {
                            compare(remote);
                        }
                    });
                } catch (Exception e) {
                    // A failed read, including JSON that does not parse, ends the sync with no
                    // compare. A sync asked for meanwhile stays pending until the next sync
                    // starts.
                    Log.e(TAG, "can't read the drive: " + e);
                    synchronized (GoogleDriveAgent.this) {
                        mSyncing = false;
                    }
                }
            }
        });
    }

    private synchronized void compare(JSONObject remote) {
        // Cleared before decide, so that the queued sync below can start.
        mSyncing = false;
        decide(remote);
        if (mSyncAgain) {
            mSyncAgain = false;
            sync();
        }
    }

    private void decide(JSONObject remote) {
        // Compared as text, so the same values in another key order count as a change. When the
        // drive is unchanged since the last agreement, or has no file, the local side wins and is
        // written only if it differs. For example, synced {"a":1}, remote {"a":1} and local
        // {"a":2} write {"a":2}.
        if (remote == null || remote.toString().equals(mSynced.toString())) {
            if (remote == null || !remote.toString().equals(mLocal.toString())) {
                write();
            }
            return;
        }
        String[] keys = diff(mLocal, remote);
        // Another device changed the drive, but to the same values this device already has, so the
        // drive is adopted without asking.
        if (keys.length == 0) {
            mSynced = remote;
            save();
            return;
        }
        // Kept for chooseRemoteJson. The local values stay as they are until one side is chosen.
        mRemote = remote;
        // Called on the main thread while holding the agent's lock.
        mDelegate.onDiffDetected(Reason.REMOTE_CHANGED_DETECTED, keys);
    }

    private static String[] diff(JSONObject a, JSONObject b) {
        // Sorted and free of duplicates. For example, {"a":1,"b":2} against {"a":1,"c":2} gives
        // ["b","c"].
        Set<String> keys = new TreeSet<String>();
        for (Iterator<String> it = a.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        for (Iterator<String> it = b.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        List<String> changed = new ArrayList<String>();
        for (String key : keys) {
            Object x = a.opt(key);
            Object y = b.opt(key);
            // Values are compared as text. A key present on only one side counts as changed, and
            // so does a kept null against a missing key.
            if (x == null || y == null ? x != y : !x.toString().equals(y.toString())) {
                changed.add(key);
            }
        }
        return changed.toArray(new String[0]);
    }

    /**
     * Writes the local values to the drive, which this device then agrees with.
     */
    private void write() {
        final DriveResourceClient client = mClient;
        if (client == null) {
            return;
        }
        // Captured now, so puts made later go into a later write.
        final String contents = mLocal.toString();
        // Taken as agreed before the write finishes; a failed write is only logged. parse() makes
        // a separate copy, so later puts do not change it.
        mSynced = parse(contents);
        save();
        mDriveThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    client.writeFile(folder(), FILE_TITLE, contents);
                } catch (Exception e) {
                    Log.e(TAG, "can't write the drive: " + e);
                }
            }
        });
    }

    public synchronized void chooseLocalJson() {
        // The pending drive contents are dropped and the local values overwrite the drive.
        mRemote = null;
        write();
    }

    public synchronized void chooseRemoteJson() {
        // Does nothing unless a difference was reported and not yet settled.
        if (mRemote == null) {
            return;
        }
        // Computed before the local values are replaced, so onUpdate hears exactly the keys that
        // changed.
        String[] keys = diff(mLocal, mRemote);
        mLocal = mRemote;
        // A separate copy, because mLocal now shares the remote object and later puts must not
        // change the agreed contents.
        mSynced = parse(mRemote.toString());
        mRemote = null;
        save();
        // The drive is not written again, because it already holds these values.
        mDelegate.onUpdate(keys);
    }
}
