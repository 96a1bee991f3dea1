/*
 * Turns one ad unit's JSON config into fields and writes them back with toJson. It keeps per-unit
 * impression and click counts in SharedPreferences and uses them both for expiry and for choosing
 * a creative-set priority. fromJson must run before toJson, startDownload or the lottery, since it
 * sets mJson, mPrioritySwitch and the creative sets. startDownload draws creative sets by weight
 * until one downloads, then marks it selected. Subclasses change validation through
 * selectiveConfigure and creative-set creation through createCreativeSet.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUnit {
	protected	static final	String	TAG 							= AdUnit.class.getSimpleName();

	/**
	 * Keys read from and written back to the ad unit JSON; AD_UNIT_DATA_KEY is instead the prefix
	 * of the per-unit preferences file name.
	 */
	public		static final	String	AD_UNIT_ID						= "adUnitId";
	public		static final	String	AD_UNIT_TYPE					= "type";
	public		static final	String	AD_UNIT_VERSION					= "version";
	public		static final	String	AD_UNIT_BUNDLE_ID				= "bundleId";
	public		static final	String	AD_UNIT_URL						= "url";
	public		static final	String	AD_UNIT_PRIORITY 				= "priority";
	public		static final	String	AD_UNIT_PRIORITY_SWITCH 		= "switchPriorities";
	public		static final	String	AD_UNIT_MIN_OS					= "minOS";
	public		static final	String	AD_UNIT_MAX_IMPRESSIONS			= "maxImpressions";
	public		static final	String	AD_UNIT_MAX_CLICKS				= "maxClicks";
	public		static final	String  AD_UNIT_CREATIVE_SETS 			= "creativeSets";
	public		static final	String	AD_UNIT_SELECTED				= "selected";
	public		static final	String	AD_UNIT_SHOW_EVEN_IF_INSTALLED	= "showEvenIfInstalled";
	public		static final	String	AD_UNIT_SHOW_ON_PURCHASED_APP	= "showOnPurchasedApp";
	public		static final	String	AD_UNIT_INSTALLED				= "installed";
	public		static final	String	AD_UNIT_DATA_KEY				= "adUnitGatheredData";
	public		static final	String	AD_UNIT_DATA_IMPRESSIONS		= "impressions";
	public		static final	String	AD_UNIT_DATA_CLICKS				= "clicks";
	
	protected	PublishingSDKAppInfo	mAppInfo;
	protected	String					mType;
	protected	String					mAdUnitId;
	protected	String					mBundleId;
	protected	String					mUrl;
	protected	int						mPriority;
	/**
	 * Cumulative impression thresholds that decide the creative-set priority; an empty array means
	 * every lottery uses priority 1.
	 */
	protected	int[]					mPrioritySwitch;
	protected	int						mMinSDK;
	protected	int						mMaxImpressions;
	protected	int						mMaxClicks;
	protected	boolean					mSelected;
	protected	boolean					mShowEvenIfInstalled;
	protected	boolean					mShowOnPurchasedApp;
	protected	boolean					mInstalled;
	/**
	 * Loaded from SharedPreferences and saved back on every increment, so the counts outlive the
	 * process.
	 */
	protected	int						mTotalImpressions;
	protected	int						mTotalClicks;
	protected	Set<CreativeSet>		mCreativeSet;

	/**
	 * A private copy of the parsed JSON; toJson writes the current values into it and returns this
	 * same object.
	 */
	protected  	JSONObject 				mJson;
	
	protected	PublishingSDKFileUtils	mFileUtils;

	/**
	 * Leaves mAppInfo, mCreativeSet and mFileUtils null.
	 */
	protected AdUnit() {
		
	}
	
	public AdUnit(PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
		mCreativeSet = new HashSet<CreativeSet>();
		mFileUtils = new PublishingSDKFileUtils();
	}
	
	/**
	 * Base rule: a non-empty bundleId or url is required. showEvenIfInstalled defaults to false
	 * and showOnPurchasedApp to true; subclasses replace this with their own mandatory fields.
	 */
	protected boolean selectiveConfigure(ConfigurationFetcherHelper jsonHelper) {
		mShowEvenIfInstalled = jsonHelper.getBool(AD_UNIT_SHOW_EVEN_IF_INSTALLED, false);
		mShowOnPurchasedApp = jsonHelper.getBool(AD_UNIT_SHOW_ON_PURCHASED_APP, true);
		
		mBundleId = jsonHelper.getString(AD_UNIT_BUNDLE_ID);
		mUrl = jsonHelper.getString(AD_UNIT_URL);
		
		boolean bMandatoryFields = (mBundleId != null && !mBundleId.isEmpty()) || (mUrl != null && !mUrl.isEmpty());
		
		if (!bMandatoryFields)
			Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_BUNDLE_ID + " or " + AD_UNIT_URL);
		
		return bMandatoryFields;
	}
	
	/**
	 * Returns false, keeping whatever fields were already set, when adUnitId, type, the
	 * selectiveConfigure fields or every creative set is missing. Creative sets whose own fromJson
	 * fails are skipped, so true can come back with fewer sets than the array held.
	 */
	public boolean fromJson(final JSONObject json) {
		try {
			// Cleared first, so a re-parse never keeps sets from an earlier config, even when it
			// then fails.
			mCreativeSet.clear();
			
			// Round-tripping through a string gives an independent object, so later writes in
			// toJson leave the caller's JSON alone.
			mJson = new JSONObject(json.toString());
			ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(mJson, null, null);
			
			mAdUnitId = jsonHelper.getString(AD_UNIT_ID);
			if (mAdUnitId == null || mAdUnitId.isEmpty()) {
				Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_ID);			
				return false;			
			}
			
			// Must follow the id check, because the counters are stored in a preferences file
			// named after the id.
			retrieveAdUnitData();
			
			mType = jsonHelper.getString(AD_UNIT_TYPE);
			if (mType == null || mType.isEmpty()) {
				Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_TYPE);			
				return false;
			}
			
			// Defaults when keys are absent: priority 1, minimum SDK 15, and 1000 impressions and
			// 1000 clicks before expiry.
			mPriority = jsonHelper.getInt(AD_UNIT_PRIORITY, 1);
			mMinSDK = jsonHelper.getInt(AD_UNIT_MIN_OS, 15);
			mMaxImpressions = jsonHelper.getInt(AD_UNIT_MAX_IMPRESSIONS, 1000);
			mMaxClicks = jsonHelper.getInt(AD_UNIT_MAX_CLICKS, 1000);	
			
			if (!selectiveConfigure(jsonHelper))
				return false;
			
			// parse prioritySwitch
			JSONArray prioritySwitchArr = jsonHelper.getJSONArray(AD_UNIT_PRIORITY_SWITCH);
			if (prioritySwitchArr != null) {
				mPrioritySwitch = new int[prioritySwitchArr.length()];
				
				for (int i = 0; i < prioritySwitchArr.length(); i++) {
					try {
						mPrioritySwitch[i] = prioritySwitchArr.getInt(i);
					} catch (JSONException e) {// if an exception is thrown, then the adUnit will always be on priority #1.
						Log.e(TAG, "failed to parse prioritySwitch object for adUnit - " + mAdUnitId + ". will always be on priority 1.");
						mPrioritySwitch = new int[0];
						break;
					}
				}
				
			}
			else
				mPrioritySwitch = new int[0];// so that lotteryCreativeSet never reads a null array
			
			JSONArray arr = jsonHelper.getJSONArray(AD_UNIT_CREATIVE_SETS);
			if (arr == null || arr.length() == 0) {
				Log.w(TAG, "adUnit with id - " + mAdUnitId + " did not contain any creative sets.");
				return false;
			}
	
			// One md5 file per ad unit under the cache directory; its content is handed to each
			// creative set's fromJson.
			String md5 = mFileUtils.getStringFromFile(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + mAdUnitId + "/md5.txt");
			
			for (int i = 0; i < arr.length(); i++) {
				CreativeSet cs = createCreativeSet();
				if (cs.fromJson(arr.getJSONObject(i), md5))
					mCreativeSet.add(cs);
			}
	
			updateInstalledStatus();
	
		} catch (JSONException e) {
			Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
			return false;
		}
	
		return true;
	}
	
	public void updateInstalledStatus() {
		// Installed only when a bundle id exists and the user data lists it as a local app, so a
		// url-only unit is never installed.
		if (mBundleId == null || !ServiceManager.instance().getUserData().isLocalApp(mBundleId))
			mInstalled = false;
		else
			mInstalled = true;
		
	}

	/**
	 * Absent bundleId and url become JSON null, and creative sets whose toJson returns null are
	 * left out; returns null on JSONException.
	 */
	public JSONObject toJson() {
		try {
			mJson.put(AD_UNIT_ID, mAdUnitId);
			mJson.put(AD_UNIT_TYPE, mType);
			mJson.put(AD_UNIT_BUNDLE_ID, mBundleId != null ? mBundleId : JSONObject.NULL);
			mJson.put(AD_UNIT_URL, mUrl != null ? mUrl : JSONObject.NULL);
			mJson.put(AD_UNIT_PRIORITY, mPriority);
			mJson.put(AD_UNIT_MIN_OS, mMinSDK);
			mJson.put(AD_UNIT_MAX_IMPRESSIONS, mMaxImpressions);
			mJson.put(AD_UNIT_MAX_CLICKS, mMaxClicks);
			mJson.put(AD_UNIT_SELECTED, mSelected);
			mJson.put(AD_UNIT_SHOW_EVEN_IF_INSTALLED, mShowEvenIfInstalled);
			mJson.put(AD_UNIT_SHOW_ON_PURCHASED_APP, mShowOnPurchasedApp);
			mJson.put(AD_UNIT_INSTALLED, mInstalled);
			
			JSONArray creativeSets = new JSONArray();
			
			for (CreativeSet cs : mCreativeSet) {
				JSONObject csJson = cs.toJson();
				
				if (csJson != null)
					creativeSets.put(csJson);
			}
			
			mJson.put(AD_UNIT_CREATIVE_SETS, creativeSets);						
		} catch (JSONException e) {
			Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
			return null;
		}
		
		
		return mJson;
	}
	
	public String getType() {
		return mType;
	}
	
	public int getPriority() {
		return mPriority;
	}
	
	public PSDKEnums.DownloadStatus startDownload(String filePath) {
		// Example: minOS 21 on an SDK 19 device returns FAILED before any creative set is touched.
		if (mMinSDK > android.os.Build.VERSION.SDK_INT) {
			Log.e(TAG, "Do not download, the device sdk is " + android.os.Build.VERSION.SDK_INT + ", but the minimum required sdk is " + mMinSDK);
			return PSDKEnums.DownloadStatus.FAILED;
		}
		
		//uncheck all creative sets before start select creative set
		for (CreativeSet cs : mCreativeSet) {
			cs.setSelected(false);
		}
		
		//select creative set according to lottery mechanism
		Set<CreativeSet> localCreativeSets = new HashSet<CreativeSet>(mCreativeSet);
		
		// Each failed pass removes one set, so the loop ends either on a successful download or
		// when the lottery returns null.
		do {
			CreativeSet cs = lotteryCreativeSet(localCreativeSets);
			
			if (cs == null) {
				return PSDKEnums.DownloadStatus.FAILED;
			}
			
			PSDKEnums.DownloadStatus ds = cs.startDownload(mAdUnitId);
			
			if (ds == PSDKEnums.DownloadStatus.SUCCEEDED || ds == PSDKEnums.DownloadStatus.ALREADY_EXISTS) {
				cs.setSelected(true);
				
				return ds;
			}
			
			localCreativeSets.remove(cs);
		} while (true);
	}
	
	/**
	 * Returns null when the set is empty or when no set has weight at the current priority.
	 */
	protected CreativeSet lotteryCreativeSet(Set<CreativeSet> creativeSets) {
		if (creativeSets.isEmpty()) {
			return null;
		}
		
		// A lone set is returned without checking its percentage for the priority.
		if (creativeSets.size() == 1) {
			return creativeSets.iterator().next();
		}
		
		int creativeSetPriority = 1;

		//if this adunit holds prioritySwitch object then select the cs priority accordingly
		if (mPrioritySwitch.length > 0) {
			int counter = 0;
			int i = 0;
			
			for (; i < mPrioritySwitch.length; i++) {
				counter += mPrioritySwitch[i];
				if (counter > mTotalImpressions)
					break;
			}
			
			creativeSetPriority = i + 1;
		}
	
		// sum all ranges for all creative sets
		float totalPercentage = 0;
		
		List<Pair<CreativeSet, Integer>> css = new ArrayList<Pair<CreativeSet, Integer>>();
		
		for (CreativeSet cs : creativeSets) {
			totalPercentage += cs.getPercentage(creativeSetPriority);
		}
		
		if (totalPercentage == 0) {
			Log.e(TAG, "there are no creative sets for cs priority " + creativeSetPriority + "will not show.");
			return null;
		}
		
		//build new ranges for all selected creative sets
		
		for (CreativeSet cs : creativeSets) {
			if (cs.getPercentage(creativeSetPriority) > 0) {
				// Rescales weights to whole percents, rounding half up: weights 30 and 10 give
				// 30/40*100+0.5 = 75.5, so 75, and 25.5, so 25.
				css.add(new Pair<CreativeSet, Integer>(cs, (int)(cs.getPercentage(creativeSetPriority) / totalPercentage * 100 + 0.5)));				
			}
		}
		
		if (css.size() == 0) {
			return null;
		}
		
		if (css.size() == 1) {
			return css.get(0).first;
		}
		
		//create random number from 1 to 100
		int r = new Random().nextInt(100) + 1;
	
		//select creative to show
		int sum = 0;
		
		// Compares the running sum with r (1 to 100): with 75 and 25, r up to 75 picks the first
		// set and 76 to 100 picks the second.
		for (Pair<CreativeSet, Integer> p : css) {
			sum += p.second;
			
			if (sum >= r) {
				return p.first;
			}
		}

		// rounding can leave the sum below r; fall back to the last creative set of this priority
		return css.get(css.size() - 1).first;
	}
	
	public boolean isExpired() {
		// Reaching either limit expires the unit; with the default of 1000, the 1000th logged
		// impression makes it expired.
		return mTotalClicks >= mMaxClicks || mTotalImpressions >= mMaxImpressions;
	}
	
	public boolean promotesCurrentApp() {
		return mBundleId != null && mBundleId.equals(mAppInfo.getAppId());
	}
	
	public boolean shouldShow() {
		// Shown only when not expired, not installed unless showEvenIfInstalled is set, and not
		// promoting the running app (the same test as promotesCurrentApp).
		return !isExpired() && !(mInstalled && !mShowEvenIfInstalled) && !(mBundleId != null && mBundleId.equals(mAppInfo.getAppId()));
	}
	
	/**
	 * Always true here; AdUnitIAP overrides it with a store readiness check.
	 */
	public boolean isValid() {
		return true;
	}
	
	public String getAdUnitId() {
		return mAdUnitId;
	}
	
	public void setSelected(boolean selected) {
		mSelected = selected;
	}
	
	public boolean getSelected() {
		return mSelected;
	}
	
	public void incrementTotalClicks() {
		logClick();
	}
	
	public void incrementTotalImpressions() {
		logImpression();
	}
	
	public void retrieveAdUnitData() {
		// Uses the same file name as logToPersistentData, so saved counts are read back here;
		// missing values start at 0.
		String prefsKey = AD_UNIT_DATA_KEY + mAdUnitId;
		SharedPreferences sharedPrefs = mAppInfo.getActivity().getSharedPreferences(prefsKey, Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			mTotalImpressions = sharedPrefs.getInt(AD_UNIT_DATA_IMPRESSIONS, 0);
			mTotalClicks = sharedPrefs.getInt(AD_UNIT_DATA_CLICKS, 0);
		}
	}
	
	protected void logImpression() {
		mTotalImpressions++;
		
		Log.v(TAG, "AdUnitId - " + mAdUnitId + " -- Logged impression. Total impressions - " + mTotalImpressions + ", Max impressions - " + mMaxImpressions);
		
		logToPersistentData(AD_UNIT_DATA_IMPRESSIONS, mTotalImpressions);
	}
	
	protected void logClick() {
		mTotalClicks++;
		
		Log.v(TAG, "AdUnitId - " + mAdUnitId + " -- Logged click. Total clicks - " + mTotalClicks + ", Max clicks - " + mMaxClicks);

		logToPersistentData(AD_UNIT_DATA_CLICKS, mTotalClicks);
	}
	
	protected void logToPersistentData(String datum, int val) {
		String prefsKey = AD_UNIT_DATA_KEY + mAdUnitId;
		SharedPreferences sharedPrefs = mAppInfo.getActivity().getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		
		editor.putInt(datum, val);
		// apply writes to disk in the background, while the in-memory counter is already updated.
		editor.apply();
	}
	
	public boolean verifyOnDisk() {
		// Only the first set found on disk is verified, and HashSet order is unspecified, so the
		// set checked may vary; false when none is on disk.
		for (CreativeSet cs : mCreativeSet) {
			if (cs.existsOnDisk()) {
				return cs.verifyOnDisk(mAdUnitId);
			}
		}
		
		return false;
	}
	
	public String toString() {
		return mAdUnitId + ", selected - " + mSelected + ", type - " + mType;
	}
	
	protected CreativeSet createCreativeSet() {
		return new CreativeSet(mAppInfo);
	}
	
	/**
	 * Base units return null; AdUnitIAP supplies an id and price pair.
	 */
	public Pair<String, String> getAdUnitSkinQueryInfo() {
		return null;
	}
	
	public Boolean isVideo() {
		// True only when a set selected by startDownload is a video.
		for (CreativeSet cs : mCreativeSet)
			if (cs.getSelected() && cs.isVideo())
				return true;
		
		return false;
	}
}
