/*
 * Keeps key-value game data in step across devices through a Google Drive agent, which the
 * constructor builds and registers with the app lifecycle manager. Reads and writes go straight to
 * the agent. When the agent reports a remote change, the delegate is told if one is set; otherwise
 * a dialog asks the user to keep local or take remote data. A resolution string given to
 * onStoreChangeResponse can choose a side or open the same dialog, and either choice is handed
 * back to the agent.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.CrossDevicePersistency;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.services.CrossDevicePersistencyInternal;

import org.json.JSONObject;

/**
 * The implementation of the Cross Device Persistency sdk.
 */
public class CrossDevicePersistencyImpl extends AppLifeCycleDelegate implements CrossDevicePersistency, CrossDevicePersistencyInternal {

    /**
     * Each default is used when config is null or lacks the matching key.
     */
    private static final String DEFAULT_CONFLICT_TITLE = "Game data cloud update";
    private final static String DEFAULT_CONFLICT_MESSAGE = "Data for this game was updated from another device. Would like to keep your local data, or update from the remote device?";
    private final static String DEFAULT_CONFLICT_LOCAL_BUTTON = "Local";
    private final static String DEFAULT_CONFLICT_REMOTE_BUTTON = "Remote";

    private final static String TAG = CrossDevicePersistencyImpl.class.getSimpleName();

    private final PublishingSDKAppInfo mAppInfo;
    private final String mConflictTitle;
    private final String mConflictMessage;
    private final String mLocalButton;
    private final String mRemoteButton;
    private final GoogleDriveAgent mGoogleDriveAgent;
    private CrossDevicePersistencyDelegate mDelegate;
    /**
     * Set while the conflict dialog is open, so a second dialog isn't stacked on it; cleared by
     * chooseLocal or chooseRemote, or when the dialog is dismissed.
     */
    private boolean mIsResolvingConflict;


    /**
     * config may be null, in which case every label takes its default and useRootFolder is false.
     */
    public CrossDevicePersistencyImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr appLifeCycleMgr, CrossDevicePersistencyDelegate delegate, JSONObject config) {
        mAppInfo = appInfo;

        // optString returns the fallback when the key is absent; for example, config
        // {"conflictTitle":"Sync"} gives the title "Sync" and default message and buttons.
        mConflictTitle = config != null ? config.optString("conflictTitle", DEFAULT_CONFLICT_TITLE) : DEFAULT_CONFLICT_TITLE;
        mConflictMessage = config != null ? config.optString("conflictMessage", DEFAULT_CONFLICT_MESSAGE) : DEFAULT_CONFLICT_MESSAGE;
        // The local label also still takes the earlier key "conflictLoclButton".
        mLocalButton = config != null ? config.optString("conflictLocalButton", config.optString("conflictLoclButton", DEFAULT_CONFLICT_LOCAL_BUTTON)) : DEFAULT_CONFLICT_LOCAL_BUTTON;
        mRemoteButton = config != null ? config.optString("conflictRemoteButton", DEFAULT_CONFLICT_REMOTE_BUTTON) : DEFAULT_CONFLICT_REMOTE_BUTTON;

        // The anonymous delegate reads mDelegate each time it is called, not when it is built.
        mGoogleDriveAgent = new GoogleDriveAgent(mAppInfo.getActivity(), new GoogleDriveAgentDelegate() {

            @Override
            public void onDiffDetected(GoogleDriveAgent.Reason reason, String[] keysChanged) {
                // Other reasons are ignored. The delegate receives the reason as its ordinal, so
                // reordering the enum changes the number it gets.
                if (reason == GoogleDriveAgent.Reason.REMOTE_CHANGED_DETECTED) {
                    // With a delegate set, the delegate handles the change and no dialog is shown
                    // here.
                    if (mDelegate != null) {
                        mDelegate.onStoreChangeReasonKey(keysChanged, reason.ordinal());
                    } else {
                        if (!mIsResolvingConflict) {
                            showDialog();
                        }
                    }
                }
            }

            @Override
            public void onUpdate(String[] keysChanged) {
                if (mDelegate != null) {
                    mDelegate.onUpdate(keysChanged);
                }
            }
        }, config != null && config.optBoolean("useRootFolder", false));

        // The agent is registered before mDelegate is assigned below, so a change reported in
        // between would take the dialog path.
        appLifeCycleMgr.register(mGoogleDriveAgent);

        // A null delegate sends every remote change to the built-in dialog.
        mDelegate = delegate;
    }

    //region CrossDevicePersistency Implementation

    @Override
    public Object objectForKey(String key) {
        return mGoogleDriveAgent.get(key);
    }

    @Override
    public synchronized boolean setObject(String key, Object value) {
        // The method returns true whatever the agent does with the value.
        mGoogleDriveAgent.put(key, value);

        return true;
    }

    /**
     * Simple alert dialog, pick one of 2.
     */
    private void showDialog() {
        // The flag is raised before the dialog is built, so a report that arrives while it is
        // showing is skipped.
        mIsResolvingConflict = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(mConflictMessage)
                .setTitle(mConflictTitle)
                .setPositiveButton(mLocalButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.v(TAG, "User chose local.");
                        chooseLocal();
                    }
                })
                .setNegativeButton(mRemoteButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.v(TAG, "User chose remote.");
                        chooseRemote();
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        // Dismissing it without a button press leaves the conflict open, so a later one shows it
        // again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mIsResolvingConflict = false;
            }
        });
        dialog.show();
    }

    /**
     * The choice goes to the agent first, then the flag is cleared so a later conflict can open a
     * new dialog.
     */
    private void chooseLocal() {
        mGoogleDriveAgent.chooseLocalJson();
        mIsResolvingConflict = false;
    }

    private void chooseRemote() {
        mGoogleDriveAgent.chooseRemoteJson();
        mIsResolvingConflict = false;
    }

    //endregion

    //region CrossDevicePersistencyInternal Implementation
    @Override
    public void onStoreChangeResponse(String resolution) {
        // Matching is against the enum constant names, exactly as written; for example, "REMOTE"
        // matches but "remote" does not. Strings that match no case are ignored, and a null
        // resolution throws NullPointerException.
        if (resolution.equals(ConflictResolutionResponse.REMOTE.name())) {
            Log.v(TAG, "PSDKCrossDevicePersistencyService::onStoreChangeResponse: remote.");
            chooseRemote();
        } else if (resolution.equals(ConflictResolutionResponse.LOCAL.name())) {
            Log.v(TAG, "PSDKCrossDevicePersistencyService::onStoreChangeResponse: local.");
            chooseLocal();
        } else if (resolution.equals("INTERNAL_PSDK") && !mIsResolvingConflict) {
            /* Don't show a second dialog while a conflict is already being resolved */
            showDialog();
        }
    }

    @Override
    public void onSignedInToGooglePlayServices(Object googleSignInAccount) {
        // The account is passed to the agent unchanged, typed only as Object here.
        mGoogleDriveAgent.onSignedInToGooglePlayServices(googleSignInAccount);
    }

    //endregion
}
