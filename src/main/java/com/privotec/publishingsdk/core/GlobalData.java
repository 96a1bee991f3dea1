/*
 * Holds the SDK's global runtime settings, built from a global configuration object and an
 * experiment configuration object. The constructor reads store, test mode, HTTPS use, audience
 * mode and profile data, and registers for app lifecycle events. Two configuration helpers call
 * back when fresh configuration is fetched: the global one refreshes profile data and the AdMob
 * filtering tag, and the experiment one refreshes the experiment fields and then logs experiment
 * changes. The nested Audience keeps the user's birth year in local storage and derives an
 * audience mode from it. The highest reported game level is saved on pause and restored on resume.
 */
package com.privotec.publishingsdk.core;

import android.os.Handler;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalData extends AppLifeCycleDelegate implements InternalService {

	
	private static final String TAG = GlobalData.class.getSimpleName();
	private static final String PERSISTENCY_KEY_BIRTH_YEAR = "userBirthYear";
	private static final String CONFIG_APPLY_ADMOB_FILTERING = "applyAdmobFiltering";
	private static final String CONFIG_PROFILE_NAME = "profileName";
	private static final String CONFIG_PROFILE_ID = "profileId";
	public static final int DEFAULT_COPPA_AGE = 16;
	protected ConfigurationFetcherHelper mGlobalConfiguration;
	protected final boolean mRewardedAdsIncluded;
	protected String mProfileName;
	protected String mProfileId;

	
	/**
	 * Its fields are filled only by setupExperiment, from the experiment configuration's "id",
	 * "group" and "name" keys.
	 */
	public class Experiment {
		private String id;
		private String name;
		private String group;

		
		public String getId() {	return id; }
		public String getName() { return name; }
		public String getGroup() { return group; }
	}
	
	public enum AudienceMode {
		NON_CHILDREN("non-children"),
		CHILDREN("children"),
		MIXED_NON_CHILDREN("mixed-non-children"),
		MIXED_CHILDREN("mixed-children"),
		MIXED_UNKNOWN("mixed"),;
		
		private final String text;

		AudienceMode(String text) {
			this.text = text;
		}

		/**
		 * Matches case-insensitively against each mode's text and returns null for null or
		 * unrecognised input, for example "Mixed" gives MIXED_UNKNOWN.
		 */
		public static AudienceMode fromString(String text) {
			if (text != null) {
				for (AudienceMode mode : AudienceMode.values()) {
					if (text.equalsIgnoreCase(mode.text)) {
						return mode;
					}
				}
			}
			return null;
		}

        @Override
        public String toString() {
            return text;
        }
	}
	
	public class Audience {
		private AudienceMode audienceMode;
		private int childrenAge;
		private int birthYear;
		
		/**
		 * Reads the stored birth year, with -1 meaning unknown, through the outer mAppInfo, so
		 * that field must be set before any Audience is built.
		 */
		public Audience() {
			birthYear = (int) (new LocalStorage(mAppInfo.getActivity()).getLong(PERSISTENCY_KEY_BIRTH_YEAR, -1));
		}

		public void setBirthYear(int year) {
			boolean callConfig = false;
			// The mode is checked before the new year is stored, because afterwards it would no
			// longer be MIXED_UNKNOWN.
			if (getAudienceMode() == AudienceMode.MIXED_UNKNOWN) {
				callConfig = true;
			}
			
			birthYear = year;
			LocalStorage ls = new LocalStorage(mAppInfo.getActivity());
			ls.setLong(PERSISTENCY_KEY_BIRTH_YEAR, year);
			
			// When the age was unknown, asks the configuration fetcher to resume as an app
			// restart, so configuration is fetched again now that the age is known.
			if (callConfig) {
				ServiceManager.instance().getConfigurationFetcher().onResume(AppLifeCycleResumeState.ALCRS_RESTART_APP, null);
			}
			
			if (ServiceManager.instance().getAnalytics() != null) {
				ServiceManager.instance().getAnalytics().logEvent(7, "ageGate", null, false, true);
			}
		}
		
		public int getAge() {
			return calcAge();
		}
		
		private int calcAge() {
			// Current year minus birth year minus one, floored at 0: a birth year ten years back
			// gives 9, and a future year gives 0. A stored -1 stays -1.
			return birthYear != -1 ? Math.max(new DateTime().getYear() - birthYear - 1, 0) : -1;
		}
		
		public int getBirthYear() {
			return birthYear;
		}
		
		private void setAudienceMode(String value) {
			audienceMode = AudienceMode.fromString(value);
		}
		
		/**
		 * Only the two fixed modes are returned as configured. Any other value, including null
		 * from an unknown string, is derived from age: with childrenAge 16, age 15 gives
		 * MIXED_CHILDREN and age 16 gives MIXED_NON_CHILDREN.
		 */
		public AudienceMode getAudienceMode() {
			if (audienceMode == AudienceMode.NON_CHILDREN ||  audienceMode == AudienceMode.CHILDREN) {
				return audienceMode;
			}
			
			if (calcAge() == -1) {
				return AudienceMode.MIXED_UNKNOWN;
			}
			
			if (calcAge() >= childrenAge) {
				return AudienceMode.MIXED_NON_CHILDREN;
			} else {
				return AudienceMode.MIXED_CHILDREN;
			}
		}
	}
	
	public class AudienceInternal extends Audience {
		private StartupDelegate startUpDelegate;
		
		/**
		 * Stores the delegate so the ready notification waits until a birth year is set.
		 */
		public void delayOnPsdkReady(StartupDelegate delegate) {
			startUpDelegate = delegate;
		}
		
		@Override
		public void setBirthYear(int year) {
			super.setBirthYear(year);
			
			// Deliver the delayed ready notification once the birth year is known
			if (startUpDelegate != null) {
				// Clearing the delegate afterwards makes the location manager and delegate get
				// notified at most once per stored delegate.
				if (ServiceManager.instance().getLocationMgr() != null) {
					((LocationMgrInternal) ServiceManager.instance().getLocationMgr()).onPsdkReady();
				}
				startUpDelegate.onPSDKReady();
				startUpDelegate = null;
			}
		}
	}

	protected final PublishingSDKAppInfo mAppInfo;
	protected String mStore;
		
	protected int mLevel;
	protected final String mOrientation;
	protected final boolean mTestMode;
	protected final boolean mWorkWithHttps;
	protected final Experiment mExperiment;
	protected final ConfigurationFetcherHelper mExperimentConfiguration;
	protected final Audience mAudience;
	protected String mSceneName;
	private String mApplyAdmobFiltering;
	protected static final String CURRENT_GAME_LEVEL = "currentGameLevel";

	
	public GlobalData(PublishingSDKAppInfo appInfo, String orientation, AppLifeCycleMgr appLifeCycleMgr, JSONObject experiment, JSONObject globalConfig, boolean rewardedAdsIncluded) {
		mRewardedAdsIncluded = rewardedAdsIncluded;
		mAppInfo = appInfo;
		mLevel = 0;
		mOrientation = orientation;
		mExperiment = new Experiment();
		// Must come after mAppInfo is assigned, because the Audience constructor reads local
		// storage through it.
		mAudience = new AudienceInternal();

		appLifeCycleMgr.register(this);

		// A missing global configuration is replaced by an empty object, so every later lookup
		// falls back to its default.
		mGlobalConfiguration = new ConfigurationFetcherHelper(globalConfig != null ? globalConfig : new JSONObject(), "global", new ConfigurationFetcherDelegate() {
			@Override
			public void onConfigurationFetched(boolean configFile) {
				setProfileData();
				// Only a google store whose configured audience mode is CHILDREN gets the "G"
				// default for the filtering tag. Other cases read the key without a default.
				if (mStore.equalsIgnoreCase("google") && mAudience.audienceMode == AudienceMode.CHILDREN) {
					mApplyAdmobFiltering = mGlobalConfiguration.getString(CONFIG_APPLY_ADMOB_FILTERING, "G");
				} else {
					mApplyAdmobFiltering = mGlobalConfiguration.getString(CONFIG_APPLY_ADMOB_FILTERING);						
				}					
			}
			@Override
			public void onConnectivityChanged() {
			}
		});
		
		// These reads need mGlobalConfiguration, so they must follow its creation.
		mStore = mGlobalConfiguration.getString("store");
		mTestMode = mGlobalConfiguration.getBool("testMode", false);
		mWorkWithHttps = mGlobalConfiguration.getBool("workWithHttps", true);				
		

		// Runs after setupAudience, so a children audience gets the "G" default from the start;
		// the fetched-config callback re-evaluates it.
		setupAudience(globalConfig);
		if (mStore.equalsIgnoreCase("google") && mAudience.audienceMode == AudienceMode.CHILDREN) {
			mApplyAdmobFiltering = mGlobalConfiguration.getString(CONFIG_APPLY_ADMOB_FILTERING, "G");
		} else {
			mApplyAdmobFiltering = mGlobalConfiguration.getString(CONFIG_APPLY_ADMOB_FILTERING);						
		}					
		
		// On each experiment fetch, the previous id is captured before setupExperiment overwrites
		// it. The analytics step is then scheduled 1000 ms later on the UI thread.
		mExperimentConfiguration = new ConfigurationFetcherHelper(experiment == null ? new JSONObject() : experiment, "experiment", new ConfigurationFetcherDelegate() {

			@Override
			public void onConfigurationFetched(boolean configFile) {
				final String prevExperimentId = mExperiment.id;
				
				setupExperiment();
	
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Handler handler = new Handler();
						// The Handler is created inside runOnUiThread, so it posts to the UI
						// thread's looper.
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								sendAnalyticsAfterDelay(prevExperimentId);
							}
						}, 1000);						
					}
				});
			}
			
			@Override
			public void onConnectivityChanged() {
			}
		});
		
		setupExperiment();
		setProfileData();
	}

	/**
	 * Falls back to "NA" when the profile keys are absent.
	 */
	void setProfileData() {
		mProfileId = mGlobalConfiguration.getString(CONFIG_PROFILE_ID, "NA");
		mProfileName = mGlobalConfiguration.getString(CONFIG_PROFILE_NAME, "NA");		
	}
	private void sendAnalyticsAfterDelay(String prevExperimentId) {
		Analytics analytics = ServiceManager.instance().getAnalytics();
		if (analytics != null) {
			String eventType = null;
			// Compares old and new ids: null to an id is a start, an id to null is an end, and two
			// different ids are both. Equal ids, or two nulls, log no status event.
			if (prevExperimentId == null && mExperiment.id != null) {
				eventType = "experiment started";
			} else if (prevExperimentId != null && mExperiment.id == null) {
				eventType = "experiment ended";
			} else if (prevExperimentId != null && mExperiment.id != null &&  !prevExperimentId.equals(mExperiment.id)) {
				eventType = "experiment started and ended";
			}				
		
			if (eventType != null) {
				try {
					JSONObject jeExperimentStatusChange = new JSONObject();
					jeExperimentStatusChange.put("Change type", eventType);
					long ms = ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime();
					
					// Session time is converted to whole seconds and passed to Utils.roundTo with
					// fixed buckets, so the event does not carry an exact time.
					long totalSecondsInSession = ms / 1000;
					String estimationForEvent = Utils.roundTo((int)totalSecondsInSession, new int[]{5, 10, 20, 25, 30, 60, 120});
					jeExperimentStatusChange.put("Seconds in session", estimationForEvent);
					
					analytics.logEvent(7, "experimentStatusChange", jeExperimentStatusChange, false, true);
				} catch (JSONException e) { }	
			}
			
			// The abTest event is logged on every call while analytics exists, using "NA" for a
			// missing name or group.
			try {
				JSONObject jeAbTest = new JSONObject();
				jeAbTest.put("test_name", mExperiment.name != null ? mExperiment.name : "NA");
				jeAbTest.put("test_group", mExperiment.group != null ? mExperiment.group : "NA");
				analytics.logEvent(7, "abTest", jeAbTest, false, true);
			} catch (JSONException e2) { }
		}
	}
		
	public Experiment getExperiment() {
		return mExperiment;
	}
	
	public int getLevel() {
		return mLevel;
	}
	
	public boolean doesWorkWithHttps() {
		return mWorkWithHttps;
	}
	
	/**
	 * The level only increases. A lower or equal report is ignored.
	 */
	public void reportLevel(int level) {
		if (level > mLevel) {
			Log.v(TAG, "previous level - " + mLevel + ". Will now be set to - " + level);			
			mLevel = level;
		}
	}

	public String getOrientation() {
		return mOrientation;
	}

	public String getProfileId() {
		return mProfileId;
	}

	public String getProfileName() {
		return mProfileName;
	}
	
	/**
	 * Persists the level so onResume can restore it.
	 */
	@Override
	public void onPaused() {
		LocalStorage ls = new LocalStorage(mAppInfo.getActivity());
		ls.setLong(CURRENT_GAME_LEVEL, mLevel);
	}

	/**
	 * Takes the stored level only when it is higher, so resuming never lowers the in-memory level.
	 */
	@Override
	public void onResume(AppLifeCycleResumeState state, Object object) {
		LocalStorage ls = new LocalStorage(mAppInfo.getActivity());
		int value = (int)ls.getLong(CURRENT_GAME_LEVEL, 0);
		if (value > mLevel) {
			Log.v(TAG, "previous level - " + mLevel + ". Will now be set (from persistency) to - " + value);			
			mLevel = value;
		}
	}
	
	public Audience getAudience() {
		return mAudience;
	}
	
	private void setupExperiment() {
		mExperiment.id = mExperimentConfiguration.getString("id");
		mExperiment.group = mExperimentConfiguration.getString("group");
		mExperiment.name = mExperimentConfiguration.getString("name");
	}

	private void setupAudience(JSONObject globalConfig) {
		// The audience mode is read from the configuration passed in at build time, not from
		// fetched data. childrenAge comes from the shared helper and defaults to 16.
		ConfigurationFetcherHelper globalConfigurationLocal = new ConfigurationFetcherHelper(globalConfig == null ? new JSONObject() : globalConfig, null, null);
		mAudience.childrenAge = mGlobalConfiguration.getInt("childrenAge", DEFAULT_COPPA_AGE);
		
		// Without the key, the audience defaults to CHILDREN.
		mAudience.setAudienceMode(globalConfigurationLocal.getString("audienceModeBuildOnly", AudienceMode.CHILDREN.toString()));
	}
	
	public String getStore() {
		return mStore;
	}
	
	public PublishingSDKAppInfo getAppInfo() {
		return mAppInfo;
	}
	
	public void setSceneName(String name) {
		mSceneName = name;
	}
	
	public String getSceneName() {
		return mSceneName;
	}
	
	public boolean getTestMode() {
		return mTestMode;
	}

	/**
	 * The value is set in the constructor and replaced on each global configuration fetch.
	 */
	public String getAdmobFilteringTag() {
		return mApplyAdmobFiltering;
	}
	
	public boolean isRewardedAdsIncluded() {
		return mRewardedAdsIncluded;
	}
}
