/*
 * Shared base for banner ad providers. Subclasses implement loading, showing and hiding, while
 * this base class keeps the delegate, configuration, app info, blocking view and container passed
 * to initialize. It also places an ad view in the container, reports banner events to analytics
 * and builds provider objects by reflection. initialize must run before addAdViewToLayout, because
 * placement reads mAppInfo, mConfig, mBlockingView and mAdContainerLayout. Layout work always runs
 * on the UI thread, and the display metrics and blocking-view params are cached after first use.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdsService {

    protected BannersConfiguration mConfig;
    protected BannersInternalDelegate mDelegate;
    protected boolean mShown;
    protected ViewGroup mAdContainerLayout;
    protected PublishingSDKAppInfo mAppInfo;
    protected BlockingView mBlockingView;
    /**
     * Fetched from the blocking view on the first placement that shows it, then reused; initialize
     * does not clear it.
     */
    private ViewGroup.MarginLayoutParams mBlockingViewParams;
    /**
     * Returned by isReady; only subclasses can change it, since nothing in this class assigns it.
     */
    protected boolean mAdReady;
    protected String mAdkey;
    protected boolean[] mConnectivity;
    protected String TAG;
    /**
     * Private copy of the activity's display metrics, filled lazily on the UI thread by
     * addAdViewToLayoutOnUiThread.
     */
    private DisplayMetrics mDisplayMetrics;

    public void initialize(BannersInternalDelegate delegate, BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout) {
        mShown = false;
        mDelegate = delegate;
        mConfig = config;
        mAppInfo = appInfo;
        mBlockingView = blockingView;
        mAdContainerLayout = adContainerLayout;
        // Clearing the cache makes the next placement re-read the metrics from the activity.
        mDisplayMetrics = null;
    }
    
    public BlockingView getBlockingView(){
    	return mBlockingView;
    }
    
    protected void initBannerAds(){

	}

    public abstract boolean loadAd();
    
    public abstract void reloadConfiguration();
    
    public abstract void requestNewAd();

    public boolean isReady(){
        return mAdReady;
    }
    
    public abstract void hide();
    
    public abstract boolean show();
    
    public String getName() {
		return TAG;
	}
    
    /**
     * Does nothing when event or TAG is null, or for HouseAdsService instances. Otherwise it logs
     * params whose key is the event name and whose value is TAG, e.g. {"Ad Impression": TAG}.
     */
    public void logAnalytics(String event) {
    	if (event != null && TAG != null) {
    	if (this instanceof HouseAdsService) { 
    		return;
    	}
    	
		    try {
		    	JSONObject params = new JSONObject();
		    	params.put(event, TAG);
		        if (ServiceManager.instance().getAnalytics() != null) {
		        	ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "TT Mediation Banner Ads", params, false, true);
		        }
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    
		    // An impression also produces a structured adShow record: provider name lowercased,
		    // banner count 1, rewarded-video and interstitial counts 0.
		    if (event.equals("Ad Impression")) {
		    	try {
		    		JSONObject bannerShow = new JSONObject();
		    		
		    		bannerShow.put("platform", "ANDROID");
		    		bannerShow.put("adProvider", TAG.toLowerCase());
		    		bannerShow.put("adProviderVersion", "NA");
		    		bannerShow.put("adType", "BANNERS");
		    		bannerShow.put("adStatus", "SHOWN");
		    		bannerShow.put("rvShown", 0);
		    		bannerShow.put("interShown", 0);
		    		bannerShow.put("bannerShown", 1);
		    		bannerShow.put("location", "NA");

		    		if (ServiceManager.instance().getAnalytics() != null) {
		    			ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", bannerShow, false, true);
		    		}
		    	}
		    	catch (JSONException e) {
		    		Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
		    	}
		    }
    	}
	}
    
    /**
     * On the main thread the real result is returned. From any other thread the work is posted to
     * the activity's UI thread, and true is returned without waiting, so a null container is not
     * reported to such callers.
     */
    protected boolean addAdViewToLayout(final View adView, final int adWidth, final int adHeight)
    {
    	boolean result = true;
    	if(Looper.getMainLooper().getThread() == Thread.currentThread())
			result = addAdViewToLayoutOnUiThread(adView, adWidth, adHeight);
		else {
           Runnable runnable = new Runnable() {
				@Override
				public void run() {
					addAdViewToLayoutOnUiThread(adView, adWidth, adHeight);
				}
			};
	        mAppInfo.getActivity().runOnUiThread(runnable);
	    }
		return result;
    }
    
    /**
     * Returns false only when there is no container. Any exception thrown during placement is
     * logged and the method still returns true.
     */
    protected boolean addAdViewToLayoutOnUiThread(View adView, int adWidth, int adHeight)
    {
    	try {

    		int height = 0;
    		int width = 0;
			if (mDisplayMetrics == null)
			{
				mDisplayMetrics = new DisplayMetrics();
				mDisplayMetrics.setTo(mAppInfo.getActivity().getResources().getDisplayMetrics());
			}
			// Converts dp to pixels with the screen density, e.g. a 320x50 dp ad at density 2.0
			// becomes 640x100 px; the int cast truncates fractions.
			height =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, mDisplayMetrics);
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, mDisplayMetrics);

			final ViewGroup.MarginLayoutParams params;
	    	if (mAdContainerLayout == null)
	    	{
	    		return false;
	    	}
	    	else if (mAdContainerLayout instanceof RelativeLayout)
	    	{
	    		RelativeLayout.LayoutParams rpParams = new RelativeLayout.LayoutParams(width, height);
		    	// The config flag defaults to false, so ads sit at the bottom unless showAdsAtTop
		    	// is set.
		    	if (mConfig.getBool("showAdsAtTop", false))
		    	{
		    		rpParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    	}
		    	else
		    	{
		    		rpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    	}
		    	
		    	rpParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params = rpParams;
	    	}
	    	else if (mAdContainerLayout instanceof FrameLayout)
	    	{
	    		FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(width, height);
		    	if (mConfig.getBool("showAdsAtTop", false))
		    	{
		    		flParams.gravity = Gravity.TOP;
		    	}
		    	else
		    	{
		    		flParams.gravity = Gravity.BOTTOM;	  
		    	}
		    	// Centering flags are OR-ed into the chosen top or bottom gravity rather than
		    	// replacing it.
		    	flParams.gravity |= Gravity.CENTER;
				params = flParams;
	    	}
	    	else
	    	{
	    		params = null;
	    	}
	    	
	    	// other container types get plain full-width margin params
	    	ViewGroup.MarginLayoutParams containerParams = (params == null) ? new ViewGroup.MarginLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT) : params;
			// The blocking view is added before the ad view, so the ad view, as the later child,
			// draws above it.
			if (mBlockingView.showBlockingAdsView())
			{
				if (mBlockingViewParams == null)
					mBlockingViewParams = mBlockingView.getLayoutParams(mAppInfo.getActivity(), true);
						
				// The parent checks make repeated calls no-ops for views already attached and
				// avoid adding a view that has a parent, which Android rejects.
				if (mBlockingView.getParent() == null)
					mAdContainerLayout.addView(mBlockingView, mBlockingViewParams);
			}
			
			if (adView.getParent() == null) {
				mAdContainerLayout.addView(adView, containerParams);
				if(!Utils.isKindle()){
					// Every device except Kindle gets the ad view's alpha set to 0.99.
					adView.setAlpha(0.99f);
				}
			}
    	}
    	catch (Exception e) {
			Log.e(TAG, "addAdViewToLayoutOnUiThread exception "+ e.getMessage());
		}
		return true;
    }


	// instantiates the provider class by reflection through its (Activity, String, String) constructor
	protected AdsProviders createAdsProvider(String mediationClassName, Activity activity, String adKey, String orientation){
		// Returns null after logging when the class is missing or the constructor is missing,
		// inaccessible or throws. Each log names the exception type and the method name found at
		// stack depth 2.
		Class<?> adsProviderClass = null;
		try {
			adsProviderClass = Class.forName(mediationClassName);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " +  e.getMessage());
			return null;
		}

		Constructor<?> adsProviderConstructor = null;

		try {
			adsProviderConstructor = adsProviderClass.getDeclaredConstructor(new Class<?>[]{Activity.class, String.class, String.class});
			// Lets the constructor be invoked even when it is not public.
			adsProviderConstructor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " +  e.getMessage());
			return null;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " +  e.getMessage());
			return null;
		}

		AdsProviders adsProvider;
		try {
			// A class that is not an AdsProviders makes this cast throw ClassCastException, which
			// none of these catch blocks handles.
			adsProvider = (AdsProviders)adsProviderConstructor.newInstance(activity, adKey, orientation);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " +  e.getMessage());
			return null;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " +  e.getMessage());
			return null;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " +  e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " +  e.getMessage());
			return null;
		}
		return adsProvider;
	}
}
