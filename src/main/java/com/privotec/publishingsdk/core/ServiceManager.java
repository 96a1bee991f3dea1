package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.inject.Binder;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.AppRestartProxy;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.acs.services.billing.google.GoogleInAppPurchaseService;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.publishingsdk.CrossDevicePersistency.CrossDevicePersistencyImpl;
import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.appsflyer.AppsFlyerImpl;
import com.privotec.publishingsdk.banners.BannersImpl;
import com.privotec.publishingsdk.configurationfetcher.ExternalConfiguration;
import com.privotec.publishingsdk.crashTool.CrashToolImpl;
import com.privotec.publishingsdk.monetization.LocationMgrImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPage;
import com.privotec.publishingsdk.rewardedads.RewardedAdsServiceImpl;
import com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcher;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.CrashTool;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.services.ExternalConfigurationService;
import com.privotec.publishingsdk.services.InAppDelegate;
import com.privotec.publishingsdk.services.InAppPurchaseInternal;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.JSExecutor;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.PurchaseValidation;
import com.privotec.publishingsdk.services.PurchaseValidationImpl;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.Singular;
import com.privotec.publishingsdk.services.UserData;
import com.privotec.publishingsdk.services.UserDataImpl;
import com.privotec.publishingsdk.services.WebViewDelegate;
import com.privotec.publishingsdk.unity.UnityUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The SDK's hub. The game starts it with its activity, its configuration (a JSON object of
 * sections) and its delegates; it builds the services in the order they need each other, and its
 * getters hand them to the game and to each other.
 */
public class ServiceManager {
	/**
	 * Null until init runs, and replaced by each later init.
	 */
	private static ServiceManager sInstance;

	private final AppLifeCycleMgr mAppLifeCycleMgr = new AppLifeCycleMgr();
	private final PSDKTimeManager mPsdkTimeManager = new PSDKTimeManager();
	private final StartupDelegate mStartupDelegate;
	private PublishingSDKAppInfo mAppInfo;
	private ConfigurationFetcher mConfigurationFetcher;
	private GlobalData mGlobalData;
	private AnalyticsImpl mAnalytics;
	private Injector mInjector;
	private InAppPurchaseServiceBase mInAppPurchaseService;
	private final Logger mLogger = new Logger();
	private ConsentInstructor mConsentInstructor;
	private UserData mUserData;
	private ExternalConfigurationService mExternalConfiguration;
	private JSExecutor mJSExecutor;
	private CrashTool mCrashTool;
	private AppsFlyerImpl mAppsFlyer;
	private BannersImpl mBanners;
	private LocationMgrImpl mLocationMgr;
	private RewardedAdsServiceImpl mRewardedAds;
	private final InAppPurchaseInternal mInAppPurchase = new InAppPurchaseInternal();
	private PurchaseValidation mPurchaseValidation;
	private CrossDevicePersistencyImpl mCrossDevicePersistency;
	private boolean mPsdkReady;

	public static ServiceManager instance() {
		return sInstance;
	}

	/**
	 * Starts the SDK: OnConfigurationReady once the services stand on the local configuration,
	 * then, after the first fetch of the remote configuration, PSDK ready.
	 */
	public static synchronized ServiceManager init(Activity activity, String configuration, StartupDelegate startupDelegate,
			ConfigurationDelegate configurationDelegate, AnalyticsDelegate analyticsDelegate, LocationMgrDelegate locationMgrDelegate,
			RewardedAdsDelegate rewardedAdsDelegate, InAppDelegate inAppDelegate, WebViewDelegate webViewDelegate,
			CrossDevicePersistencyDelegate crossDevicePersistencyDelegate) throws Exception {
		// The instance is published before start runs, so code run inside start can already reach
		// it through instance(). ConfigurationFetcherHelper finds the fetcher this way, for one.
		sInstance = new ServiceManager(startupDelegate);
		// A malformed configuration string makes new JSONObject throw before any service is built.
		sInstance.start(activity, new JSONObject(configuration), configurationDelegate, analyticsDelegate, locationMgrDelegate,
				rewardedAdsDelegate, inAppDelegate, webViewDelegate, crossDevicePersistencyDelegate);
		return sInstance;
	}

	private ServiceManager(StartupDelegate startupDelegate) {
		mStartupDelegate = startupDelegate;
	}

	private void start(Activity activity, JSONObject configuration, final ConfigurationDelegate configurationDelegate,
			AnalyticsDelegate analyticsDelegate, LocationMgrDelegate locationMgrDelegate, RewardedAdsDelegate rewardedAdsDelegate,
			InAppDelegate inAppDelegate, WebViewDelegate webViewDelegate, CrossDevicePersistencyDelegate crossDevicePersistencyDelegate)
			throws Exception {
		// The time manager is the first delegate, so it hears every event before the services do.
		mAppLifeCycleMgr.register(mPsdkTimeManager);
		final UserDataService userDataService = new UserDataService(activity);
		// The only explicit binding is this UserDataService instance; Guice creates the other
		// types asked of it here on demand.
		mInjector = Guice.createInjector(new Module() {
			@Override
			public void configure(Binder binder) {
				binder.bind(UserDataService.class).toInstance(userDataService);
			}
		});
		mAppInfo = new PublishingSDKAppInfo(activity);
		// The wrapper tells the game's delegate first, which may be null, and only then tries PSDK
		// ready.
		mConfigurationFetcher = new ConfigurationFetcher(mAppInfo, configuration, new ConfigurationDelegate() {
			@Override
			public void onConfigurationLoaded() {
				if (configurationDelegate != null) {
					configurationDelegate.onConfigurationLoaded();
				}
				onPsdkReady();
			}
		});
		mAppLifeCycleMgr.register(mConfigurationFetcher);
		// Anything but landscape counts as portrait, ORIENTATION_UNDEFINED included.
		String orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
		// A missing section reaches the services as null through optJSONObject, while toMap turns
		// one into an empty map.
		mGlobalData = new GlobalData(mAppInfo, orientation, mAppLifeCycleMgr, configuration.optJSONObject("experiment"),
				configuration.optJSONObject("global"), true);
		// The analytics constructor is kept for the SDK: it is reached the way AnalyticsImpl reaches its agents.
		Constructor<AnalyticsImpl> analytics = AnalyticsImpl.class.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class,
				AnalyticsDelegate.class, AppLifeCycleMgr.class);
		analytics.setAccessible(true);
		mAnalytics = analytics.newInstance(mAppInfo, toMap(configuration.optJSONObject("analytics")), analyticsDelegate, mAppLifeCycleMgr);
		mInjector.getInstance(AnalyticsService.class).setMainActivity(activity);
		mConsentInstructor = new ConsentInstructor(configuration.optJSONObject("global"), mAppInfo);
		mUserData = new UserDataImpl();
		mExternalConfiguration = new ExternalConfiguration(toMap(configuration.optJSONObject("externalConfiguration")));
		mJSExecutor = new JSExecutor();
		mCrashTool = new CrashToolImpl(mAppInfo, toMap(configuration.optJSONObject("crashTool")), "crashTool");
		JSONObject appsFlyer = configuration.optJSONObject("appsFlyer");
		mAppsFlyer = new AppsFlyerImpl(mAppInfo, appsFlyer != null ? appsFlyer.optString("appsFlyerKey", null) : null,
				appsFlyer == null || appsFlyer.optBoolean("enablePurchaseTracking", true), mAppLifeCycleMgr);
		mBanners = new BannersImpl(mAppInfo, toMap(configuration.optJSONObject("banners")), orientation);
		mLocationMgr = new LocationMgrImpl(mAppInfo, toMap(configuration.optJSONObject("locationMgr")),
				toMap(configuration.optJSONObject("interstitial")), toMap(configuration.optJSONObject("chartboost")),
				toMap(configuration.optJSONObject("promotionPage")), mAppLifeCycleMgr, locationMgrDelegate, inAppDelegate, webViewDelegate);
		// This must come after mGlobalData, whose store it reads.
		mPurchaseValidation = new PurchaseValidationImpl(mAppInfo, mGlobalData.getStore(),
				toMap(configuration.optJSONObject("purchaseValidation")));
		mCrossDevicePersistency = new CrossDevicePersistencyImpl(mAppInfo, mAppLifeCycleMgr, crossDevicePersistencyDelegate,
				configuration.optJSONObject("crossDevicePersistency"));
		JSONObject billing = configuration.optJSONObject("billing");
		// Billing starts only with a billing section and a TTUnityPlayerNativeActivity host;
		// otherwise getInAppPurchaseService stays null.
		if (billing != null && activity instanceof TTUnityPlayerNativeActivity) {
			startBilling((TTUnityPlayerNativeActivity) activity, billing);
		}
		// The rewarded ads module is part of this app.
		mRewardedAds = new RewardedAdsServiceImpl(mAppInfo, toMap(configuration.optJSONObject("rewardedAds")), mAppLifeCycleMgr,
				rewardedAdsDelegate);
		// Every service exists before the game hears OnConfigurationReady. The fetch starts only
		// afterwards, so even a fetch that loads at once cannot report PSDK ready first.
		mStartupDelegate.onConfigurationReady();
		mConfigurationFetcher.fetch();
	}

	/**
	 * The store's billing service for the configured store, handed the activity's results and
	 * lifecycle; an app restart reaches the AppRestartProxy observers.
	 */
	private void startBilling(TTUnityPlayerNativeActivity activity, JSONObject billing) {
		// Any store other than "amazon", null included, gets the Google service.
		Class<? extends InAppPurchaseServiceBase> store = "amazon".equals(mGlobalData.getStore()) ? AmazonInAppPurchaseService.class
				: GoogleInAppPurchaseService.class;
		mInAppPurchaseService = mInjector.getInstance(store);
		mInAppPurchaseService.init(activity, billing);
		// This delegate is registered after all the earlier ones, so it hears each event after
		// them.
		mAppLifeCycleMgr.register(new AppLifeCycleDelegate() {
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				return mInAppPurchaseService.activityResult(requestCode, resultCode, data);
			}

			@Override
			public void onResume(AppLifeCycleResumeState state, Object data) {
				// Restart observers hear of the restart before billing resumes.
				if (state == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
					getAppRestartProxy().onApplicationRestart();
				}
				mInAppPurchaseService.activityResumes();
			}

			@Override
			public void onStop() {
				mInAppPurchaseService.stop();
			}

			@Override
			public void onDestroy() {
				mInAppPurchaseService.destroy();
			}
		});
		mInAppPurchaseService.start(false);
	}

	/**
	 * A null section gives an empty map, never null. Values stay as org.json holds them, so nested
	 * sections stay JSONObject or JSONArray and a JSON null stays JSONObject.NULL.
	 */
	private static Map<String, Object> toMap(JSONObject json) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		if (json != null) {
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, json.get(key));
			}
		}
		return map;
	}

	/**
	 * Once, after the first fetch: held back while the audience is unknown, until the birth year
	 * is set.
	 */
	private void onPsdkReady() {
		// Every load of the configuration comes through here, a later refetch included; only the
		// first does anything.
		if (mPsdkReady) {
			return;
		}
		// The flag is set before the audience check, so a held-back ready is handed to the
		// audience only once. After that, this method never calls onPSDKReady again.
		mPsdkReady = true;
		if (mGlobalData.getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN) {
			((GlobalData.AudienceInternal) mGlobalData.getAudience()).delayOnPsdkReady(mStartupDelegate);
			return;
		}
		// The location manager is told before the game hears PSDK ready.
		if (getLocationMgr() != null) {
			((LocationMgrInternal) getLocationMgr()).onPsdkReady();
		}
		mStartupDelegate.onPSDKReady();
	}

	/**
	 * The game hands on the activity's resume (after OnNativeAndroidResume); a resume after a long
	 * pause starts a new session.
	 */
	public void onResume() {
		// The state is computed once before the dispatch, so every delegate sees the same value.
		mAppLifeCycleMgr.onResume(mPsdkTimeManager.resumeState(), null);
	}

	/**
	 * The game hands on the activity's start (after OnNativeAndroidStart).
	 */
	public void onStart() {
		mAppLifeCycleMgr.onStart();
	}

	/**
	 * The game hands on the back press (after OnNativeAndroidBackPressed); true when a service
	 * consumed it.
	 */
	public boolean onBackPressed() {
		return mAppLifeCycleMgr.onBackPressed();
	}

	public void unitySyncMessage(String method, String message) {
		UnityUtils.psdkUnitySendMessage(method, message);
	}

	public AppLifeCycleMgr getAppLifeCycleMgr() {
		return mAppLifeCycleMgr;
	}

	public PSDKTimeManager getPsdkTimeManager() {
		return mPsdkTimeManager;
	}

	public ConfigurationFetcher getConfigurationFetcher() {
		return mConfigurationFetcher;
	}

	public InternalService getGlobalData() {
		return mGlobalData;
	}

	public LocationMgr getLocationMgr() {
		return mLocationMgr;
	}

	/**
	 * Ad provider modules that are not on the SDK's own class path are looked up with the app's
	 * class loader.
	 */
	public Class<?> loadAdProviderClass(String className) throws ClassNotFoundException {
		// Passing true runs the class's static initializers when it loads.
		return Class.forName(className, true, mAppInfo.getActivity().getClassLoader());
	}

	/**
	 * One AnalyticsImpl object backs Analytics, AnalyticsExt and Language.
	 */
	public Analytics getAnalytics() {
		return mAnalytics;
	}

	public AnalyticsExt getAnalyticsExt() {
		return mAnalytics;
	}

	/**
	 * The game sets the language it shows through this.
	 */
	public Language getLanguage() {
		return mAnalytics;
	}

	/**
	 * The ACS analytics facade, from the injector.
	 */
	public AnalyticsService getAnalyticsService() {
		return mInjector.getInstance(AnalyticsService.class);
	}

	public AppsFlyer getAppsFlyer() {
		return mAppsFlyer;
	}

	public InternalService getConsentInstructor() {
		return mConsentInstructor;
	}

	public UserData getUserData() {
		return mUserData;
	}

	public ExternalConfigurationService getExternalConfiguration() {
		return mExternalConfiguration;
	}

	public JSExecutor getJSExecutor() {
		return mJSExecutor;
	}

	public CrashTool getCrashTool() {
		return mCrashTool;
	}

	/**
	 * The banners the game shows and hides.
	 */
	public BannersImpl getBanners() {
		return mBanners;
	}

	/**
	 * The game's products, which the promotion page offers.
	 */
	public InAppPurchaseInternal getInAppPurchase() {
		return mInAppPurchase;
	}

	/**
	 * The game validates its store purchases through this.
	 */
	public PurchaseValidation getPurchaseValidation() {
		return mPurchaseValidation;
	}

	/**
	 * The game's values kept across the player's devices; the game also hands it the sign-in and
	 * its answers to store changes (CrossDevicePersistencyInternal).
	 */
	public CrossDevicePersistencyImpl getCrossDevicePersistency() {
		return mCrossDevicePersistency;
	}

	public PromotionPage getPromotionPage() {
		// This is null until the location manager exists.
		return mLocationMgr != null ? mLocationMgr.getPromotionPage() : null;
	}

	/**
	 * The store's in-app purchases, when the configuration has a billing section.
	 */
	public InAppPurchaseServiceBase getInAppPurchaseService() {
		return mInAppPurchaseService;
	}

	/**
	 * Observers registered here hear of an app restart.
	 */
	public AppRestartProxy getAppRestartProxy() {
		return mInjector.getInstance(AppRestartProxy.class);
	}

	/**
	 * The game's rewarded ads.
	 */
	public RewardedAdsServiceImpl getRewardedAds() {
		return mRewardedAds;
	}

	public Logger getLogger() {
		return mLogger;
	}

	/**
	 * No Singular module is in this app.
	 */
	public Singular getSingular() {
		// Callers must handle null.
		return null;
	}
}
