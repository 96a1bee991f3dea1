/*
 * Static wrapper that starts the Chartboost SDK at most once per process and fans its callbacks
 * out to TTChartboostDelegate listeners. init keeps the first activity and registers one
 * life-cycle delegate that forwards start, stop, pause, resume, back-press and destroy to
 * Chartboost. If the network is up and Chartboost has not been started, it then starts Chartboost
 * with the given id and signature. Initialize, cache and load-failure callbacks go to every
 * delegate in mDelegates, a list that exists only after init. Display, click, close and dismiss
 * callbacks go only to delegates that requested a show for that location through showInterstitial,
 * and a dismiss empties that location's list.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTChartboost {
	private static final String TAG = TTChartboost.class.getSimpleName();
	private static TTChartboost instance = null;
	private static boolean mRegisteredALCM = false;
	/**
	 * Cleared only after a successful start, so a call made while offline leaves it true and a
	 * later call can still start Chartboost.
	 */
	private static boolean shouldInit = true;
	private static List<TTChartboostDelegate> mDelegates;
	private static String mLocation;
	private static final Object lock = new Object();
	private static Activity mActivity;
	/**
	 * Maps each location to the callers that showed it; entries are filled by showInterstitial and
	 * emptied on dismiss.
	 */
	private static final Map<String, List<TTChartboostDelegate>> locationToDelegatesMap = new HashMap<String, List<TTChartboostDelegate>>();
	/**
	 * Set by the SDK's didInitialize callback; ChartboostImpl's connectivity receiver reads it
	 * through isChartboostInitialized.
	 */
	private static Boolean chartboostDidInitialize = false;
	
	protected TTChartboost()
	{
		mLocation = null;
	}
	
	public static void init(final String id, final String signature ,  Activity activity)
	{
		Log.v(TAG, "init called - id: " + id);
		
		// Only the first activity is kept; later calls passing another activity still use this one
		// for the lifecycle and network calls.
		if (mActivity == null) {
			mActivity = activity;
		}
		
		if (mDelegates == null) {
			mDelegates = new ArrayList<TTChartboostDelegate>();
		}
		
		// Keeps the lifecycle forwarder from being registered more than once, however many sources
		// call init.
		if (!mRegisteredALCM) {
			ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
				
				@Override
				public void onStop() {

					Chartboost.onStop(mActivity);
				}
				
				@Override
				public void onStart() {

					Chartboost.onStart(mActivity);
				}
	
				@Override
				public boolean onBackPressed() {
					return Chartboost.onBackPressed();
				}
				
				@Override
				public void onDestroy() {
					Chartboost.onDestroy(mActivity);
				}
				
	
				@Override
				public void onPaused() {
					Chartboost.onPause(mActivity);
				}
			
	
				
				@Override
				public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
					
					Chartboost.onResume(mActivity);
				}
	
			});
			mRegisteredALCM = true;
		}
		
		synchronized(lock) {
			// With no network, init returns before starting Chartboost and before clearing
			// shouldInit.
			if (!Utils.isNetworkAvailable(mActivity)) {
				Log.v(TAG, "init : TTChartboost was already initiated - will not intiate again (if you are using multiple instances of CB it will show from the first key that was introduced)");
				return;
			}
	        // Only the first id and signature that arrive while online are used; later calls with
	        // other keys do nothing here.
	        if(shouldInit){
	        	Chartboost.startWithAppId(mActivity, id, signature);
	        	Chartboost.setLoggingLevel(CBLogging.Level.ALL);
	        	Chartboost.setDelegate(new ChartboostDelegate() {
					
					@Override
					public void didInitialize(){
						chartboostDidInitialize = true;
						// Iterates the list that addDelegate filled, so a source added after this
						// callback never receives it.
						for (TTChartboostDelegate delegate : mDelegates)
		      			{
		      				delegate.didInitialize();
		      			}	     
		        		super.didInitialize();
					}
					
		        	@Override
		        	public void didCacheInterstitial(String location){
		        		for (TTChartboostDelegate delegate : mDelegates)
		      			{
		      				delegate.didCacheInterstitial(location);
		      			}	     
		        		super.didCacheInterstitial(location);
		        	}
		        	@Override
		        	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
					{
		        		for (TTChartboostDelegate delegate : mDelegates)
		      			{
		      				// Passes the enum as its ordinal, which ChartboostImpl compares
		      				// against CBImpressionError ordinals.
		      				delegate.didFailToLoadInterstitial(location, error.ordinal());
		      			}	     
		        		super.didFailToLoadInterstitial(location, error);
					}
					@Override
					public void didDismissInterstitial(String location)
					{
						// A location nobody showed through showInterstitial gets an empty list, so
						// its callbacks reach no delegate.
						List<TTChartboostDelegate> delegates = locationToDelegatesMap.containsKey(location)?locationToDelegatesMap.get(location):new ArrayList<TTChartboostDelegate>();
						for (TTChartboostDelegate delegate : delegates)
		      			{
		      				delegate.didDismissInterstitial(location);
		      			}	 
						// Because the list is cleared after a dismiss, the next show must add its
						// caller again.
						if(locationToDelegatesMap.containsKey(location))
							locationToDelegatesMap.get(location).clear();
		        		super.didDismissInterstitial(location);
					}
					@Override
					public void didCloseInterstitial(String location)
					{
						List<TTChartboostDelegate> delegates = locationToDelegatesMap.containsKey(location)?locationToDelegatesMap.get(location):new ArrayList<TTChartboostDelegate>();
						for (TTChartboostDelegate delegate : delegates)
		      			{
		      				delegate.didCloseInterstitial(location);
		      			}	     
		        		super.didCloseInterstitial(location);
					}
					
					@Override
					public void didClickInterstitial(String location)
					{
						List<TTChartboostDelegate> delegates = locationToDelegatesMap.containsKey(location)?locationToDelegatesMap.get(location):new ArrayList<TTChartboostDelegate>();
						for (TTChartboostDelegate delegate : delegates)
		      			{
		      				delegate.didClickInterstitial(location);
		      			}	     
		        		super.didClickInterstitial(location);
					}
		        	@Override
		        	public void didDisplayInterstitial(String location){
		        		// Records the most recently displayed location.
		        		mLocation = location;
		        		List<TTChartboostDelegate> delegates = locationToDelegatesMap.containsKey(location)?locationToDelegatesMap.get(location):new ArrayList<TTChartboostDelegate>();
						for (TTChartboostDelegate delegate : delegates)
		      			{
		      				delegate.didDisplayInterstitial(location);
		      			}	     
		        		super.didDisplayInterstitial(location);

		        	}
					});
					
					// Calls onCreate and onStart on the kept activity right after start-up; later
					// start and stop events come through the lifecycle forwarder.
					Chartboost.onCreate(mActivity);
					Chartboost.onStart(mActivity);
					
					 shouldInit = false;
	        	}
		}
		
		
	}
	
	public static boolean hasInterstitial(String location)
	{
		return Chartboost.hasInterstitial(location);
	}
	
	public static void cacheInterstitial(String location)
	{
		Chartboost.cacheInterstitial(location);
	}
	
	public static void showInterstitial(String location, TTChartboostDelegate caller)
	{
		// Creates the list the first time a location is shown, so the lookup below never returns
		// null.
		if(!locationToDelegatesMap.containsKey(location)){
			locationToDelegatesMap.put(location, new ArrayList<TTChartboostDelegate>());
		}
		// The caller is added once, however often it shows, and stays until the location is
		// dismissed.
		if (!locationToDelegatesMap.get(location).contains(caller))
			locationToDelegatesMap.get(location).add(caller);
		Chartboost.showInterstitial(location);
	}
	
	public static void addDelegate(TTChartboostDelegate delegate)
	{
		// Before the first init, mDelegates is null and the delegate is dropped without notice, so
		// init must run first, as it does in ChartboostImpl.initializeAd.
		if (mDelegates != null)
			mDelegates.add(delegate);
	}

	public static void removeDelegate(TTChartboostDelegate delegate)
	{
		// Like addDelegate, this does nothing before the first init.
		if (mDelegates != null)
			mDelegates.remove(delegate);
	}
	
	//return if any interstitial or more apps are visible
	public static boolean isAnyViewVisible()
	{
		return Chartboost.isAnyViewVisible();
	}
	
	public static boolean isChartboostInitialized() {
		return chartboostDidInitialize;
	}
	
}
