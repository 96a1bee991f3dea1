/*
 * A Unity native activity that passes Android lifecycle, input, state, memory and permission
 * callbacks to a proxy helper built in onCreate. For some of these it also notifies the SDK's
 * lifecycle manager or sends a Unity message, both through the ServiceManager singleton. Most
 * overrides call the superclass first. Pause, stop and destroy notify the lifecycle manager before
 * the superclass, and save-state and key events reach the helper before the superclass. The public
 * methods at the end give callers a store licence key, a log switch, debug logging and a message
 * box shown on the UI thread.
 */
package com.privotec.publishing.ttunity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.unity3d.player.UnityPlayerNativeActivity;

public class TTUnityPlayerNativeActivity extends UnityPlayerNativeActivity {
	/**
	 * Created in onCreate; every later override forwards to it without a null check.
	 */
	private ActivityProxyObjectHelper _proxyHelper;
	private static final String      TAG = "TTUnityPlayerNativeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception from building the helper or from its onCreate is caught and logged at info
        // level, so the activity still finishes creating.
        try{
            _proxyHelper = new ActivityProxyObjectHelper(this);
            this._proxyHelper.onCreate(savedInstanceState);
        }catch (Exception e){
            Log.i(TAG, "Failed to create proxyHelper: " + e.getMessage());
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    this._proxyHelper.onActivityResult(requestCode, resultCode, data);
		// The result goes to the lifecycle manager only when both the ServiceManager instance and
		// its lifecycle manager are non-null; otherwise only the superclass and the helper see it.
		if(ServiceManager.instance() != null && ServiceManager.instance().getAppLifeCycleMgr() != null)
			ServiceManager.instance().getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // setIntent replaces the stored intent, so later getIntent calls return this one rather
        // than the intent that started the activity.
        this.setIntent(intent);
        this._proxyHelper.onNewIntent(intent);
	}

    @Override
    protected void onResume() {
        super.onResume();
	    // Unity hears of the resume before the helper's onResume runs.
	    this.unitySendMessage("OnNativeAndroidResume", "");
	    this._proxyHelper.invokeZeroParameterMethod("onResume");
    }
    
    @Override
    protected void onPause() {
		// The lifecycle manager hears of the pause before the superclass and the helper do.
		if(ServiceManager.instance() != null)
	        ServiceManager.instance().getAppLifeCycleMgr().onPaused();
		
    	super.onPause();
        this._proxyHelper.invokeZeroParameterMethod("onPause");
    }

    @Override
    protected void onStart() {
    	super.onStart();
        this.unitySendMessage("OnNativeAndroidStart", "");
        this._proxyHelper.invokeZeroParameterMethod("onStart");
    }
    
    @Override
    protected void onDestroy() {
    	// As in onPause, the lifecycle manager is notified before the superclass tears down, and
    	// the helper is notified last.
    	if (ServiceManager.instance() != null) {
			ServiceManager.instance().getAppLifeCycleMgr().onDestroy();
		}

    	super.onDestroy();
        this._proxyHelper.invokeZeroParameterMethod("onDestroy");
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
        this._proxyHelper.invokeZeroParameterMethod("onRestart");
    }
    
    @Override
    public void onBackPressed(){
		super.onBackPressed();
        this.unitySendMessage("OnNativeAndroidBackPressed", "");
		this._proxyHelper.invokeZeroParameterMethod("onBackPressed");
	}

	@Override
	protected void onStop() {
		// Same order as onPause and onDestroy: lifecycle manager, then superclass, then helper.
		if (ServiceManager.instance() != null) {
			ServiceManager.instance().getAppLifeCycleMgr().onStop();
		}

		super.onStop();
        this._proxyHelper.invokeZeroParameterMethod("onStop");
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The helper gets the bundle before the superclass saves it, the reverse of the order in
        // onRestoreInstanceState.
        this._proxyHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        this._proxyHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this._proxyHelper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this._proxyHelper.onWindowFocusChanged(hasFocus);
	}
	
	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event){
	 	 // Only the superclass result decides whether the key counts as handled; the helper just
	 	 // sees the event first.
	 	 this._proxyHelper.onKeyDown(keyCode, event);
     	 return super.onKeyDown(keyCode, event);
     }
	
	 @Override
     public boolean onKeyUp(int keyCode, KeyEvent event){
	 	 this._proxyHelper.onKeyUp(keyCode, event);
     	 return super.onKeyUp(keyCode, event);
     }
	 
	 @Override
	 public void onTrimMemory(int level){
		super.onTrimMemory(level);
		this._proxyHelper.onTrimMemory(level);
	 }

    @Override
    public void onRequestPermissionsResult(int requestCode,
	    String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, 
			grantResults);
		this._proxyHelper.onRequestPermissionsResult(requestCode, 
			permissions, grantResults);
    }

	/**
	 * Each call is logged at debug level with method and payload; if no ServiceManager exists yet,
	 * the message is dropped and an error is logged.
	 */
	private void unitySendMessage(String method, String msg){
		Log.d(TAG,"unitySendMessage:" + method + ":" + msg);
  		if(ServiceManager.instance() != null){
  			ServiceManager.instance().unitySyncMessage(method, msg);
  		}
		else{
			Log.e(TAG,"unitySendMessage will not work until the psdk service manager is initiated");
		}
    }

	/**
	 * The store's licence key for purchases, from the configuration; null for the built-in one.
	 */
	public String getInAppKey() {
		// Null when there is no ServiceManager or no external configuration; otherwise whatever
		// the configuration returns as its licence key.
		return ServiceManager.instance() != null && ServiceManager.instance().getExternalConfiguration() != null
				? ServiceManager.instance().getExternalConfiguration().getGooglePlayLicenceKey() : null;
	}

	/**
	 * The store services log their details in test mode.
	 */
	public boolean isLogEnable() {
		// False when no ServiceManager exists; otherwise the global data's test-mode flag, which
		// requires getGlobalData to return a GlobalData.
		return ServiceManager.instance() != null && ((GlobalData) ServiceManager.instance().getGlobalData()).getTestMode();
	}

	public void log(String message) {
		Log.d(TAG, message);
	}

	public void showMessageBox(final String title, final String message) {
		// Posting to the UI thread lets this be called from any thread; the OK button has no
		// listener, so it only dismisses the dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(TTUnityPlayerNativeActivity.this).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
