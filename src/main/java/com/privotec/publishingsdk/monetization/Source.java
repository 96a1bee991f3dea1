/*
 * Base type for ad sources. Subclasses implement showing, readiness and closing per location,
 * while the base keeps an enabled flag, a name and an appearance counter. The app-info constructor
 * registers a connectivity broadcast receiver on the activity and registers the object with the
 * app life-cycle manager, and onDestroy later unregisters that receiver. Network changes reach
 * subclasses through the connectionRestored and connectionLost hooks, which do nothing here. The
 * location defaults are empty: setLocations and clearLocations do nothing, and getLocations
 * returns null.
 */
package com.privotec.publishingsdk.monetization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.Map;
import java.util.Set;

public abstract class Source extends AppLifeCycleDelegate {



	/**
	 * Leaves mAppInfo and the receiver unset; only the app-info constructor registers the receiver
	 * that onDestroy unregisters.
	 */
	protected Source() {

	}

	//==============================================================================
	//
	//		public methods
	//
	//==============================================================================

	public Source(PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
		mTotalNumOfAppearancesInSession = 0;
		// Starts true so a subclass can tell its first configuration fetch apart; ChartboostImpl
		// clears it after that fetch.
		mFirstConfigurationFetched = true;
		initConnectivityManager();

		
	}

	private void initConnectivityManager() {
		// The receiver is registered on every construction, each instance keeps its own, and it
		// is unregistered when the activity is destroyed.
		mConnectivityReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
            	// Stores the fresh availability in the shared one-element array before calling the
            	// hook, so a subclass reading mConnectivity inside the hook sees the new state.
            	mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
                if (mConnectivity[0]) {
                    connectionRestored();
                } else {
                    connectionLost();
                }
            }
        };
		mAppInfo.getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Registering here is how this object is handed to the life-cycle manager, which is where
		// the onDestroy below is expected to come from.
		ServiceManager.instance().getAppLifeCycleMgr().register(this);
	}

	@Override
	public void onDestroy() {
		mAppInfo.getActivity().unregisterReceiver(mConnectivityReceiver);
	}

	protected void connectionRestored() {
	}

	protected void connectionLost() {
	}

	public abstract boolean show(String location);
	public abstract boolean isLocationReady(String location);
	public abstract boolean close();
	public abstract boolean isClosedByBackButton();

	/**
	 * The location argument is ignored: one counter covers all locations, so an increment for one
	 * location raises the count returned for every other.
	 */
	public int getTotalNumOfAppearancesInSession(String location) {
		return mTotalNumOfAppearancesInSession;
	}

	public void incrementTotalNumOfAppearancesInSession(String location) {
		mTotalNumOfAppearancesInSession++;
	}
	
	public void resetTotalNumOfAppearancesInSession(String location) {
		mTotalNumOfAppearancesInSession = 0;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setLocations(Map<String, Set<String>> locations) {

	}

	public Set<String> getLocations() {
		return null;
	}

	public void clearLocations() {
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getName() {
		return mName;
	}
	
	/**
	 * Returns true for every location unless a subclass overrides it.
	 */
	public boolean isVideo(String location) {
		return true;
	}

	/**
	 * Holds the latest result written by the base receiver; it stays false until the first
	 * connectivity broadcast arrives.
	 */
	protected final boolean mConnectivity[] = {false};
	protected boolean mEnabled = true;
    protected Boolean mFirstConfigurationFetched;
    protected String mName;
    
	public int mTotalNumOfAppearancesInSession;
	
	
    private PublishingSDKAppInfo mAppInfo;
	private BroadcastReceiver mConnectivityReceiver;

}
