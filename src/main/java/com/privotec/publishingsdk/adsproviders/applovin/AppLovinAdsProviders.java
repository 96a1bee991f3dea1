/*
 * Supplies an AppLovin banner view through the AdsProviders interface. createAdView builds a
 * full-size RelativeLayout container, sets the reported width and height from the screen's banner
 * size class, and adds a first AppLovinAdView on the UI thread, blocking a non-UI caller until
 * that view exists. requestAd pushes the current consent flags to the SDK, asks its ad service for
 * the next banner, and on success swaps a fresh view into the container before reporting to the
 * delegate. createAdView must run before requestAd, because the container and delegate are only
 * set there.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class AppLovinAdsProviders implements AdsProviders {

    private final Activity mActivity;
    /**
     * Zero until createAdView picks a size; getWidth and getHeight return these raw values.
     */
    private       int      mWidth;
    private       int      mHeight;
    private final String   mOrientation;
    private       AdsProvidersDelegate mDelegate;
    private RelativeLayout mRelativeLayout;
    private final AppLovinSdk   mAppLovinSdk;
    private       AppLovinAdView mAdView;
    /**
     * Handshake flag between the UI-thread runnable and the waiting caller, read and written under
     * this object's monitor.
     */
    private       boolean mAdViewBuilt;

    public AppLovinAdsProviders(Activity activity, String adKey, String orientation) {
        mActivity = activity;
        mOrientation = orientation;
        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setVerboseLogging(true);
        // Refresh is set to 0 seconds here, and each new banner in this class comes from a
        // requestAd call.
        settings.setBannerAdRefreshSeconds(0L);
        mAppLovinSdk = AppLovinSdk.getInstance(adKey, settings, mActivity);
    }

    @Override
    public View createAdView(AdsProvidersDelegate delegate) {
        mDelegate = delegate;
        mRelativeLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams relativeLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(relativeLayoutParams);

        // For example, BannerSizeMedium gives 480x60, and any other value besides Large gives
        // 320x50. The view itself is always created with AppLovinAdSize.BANNER, whatever size is
        // reported.
        switch (Utils.calculateBannerSize(mActivity, mOrientation)) {
            case BannerSizeLarge:
                mWidth = 720;
                mHeight = 90;
                break;
            case BannerSizeMedium:
                mWidth = 480;
                mHeight = 60;
                break;
            default:
                mWidth = 320;
                mHeight = 50;
                break;
        }
        // On the main thread the view is built inline, because waiting here would block the very
        // thread the posted runnable needs.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            createAppLovinAdViewOnUiThread();
        } else {
            // Reset before posting, so a true left over from an earlier build cannot end this
            // wait.
            mAdViewBuilt = false;
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    createAppLovinAdViewOnUiThread();
                    synchronized (AppLovinAdsProviders.this) {
                        mAdViewBuilt = true;
                        AppLovinAdsProviders.this.notify();
                    }
                }
            });

            // The flag is checked under the lock, so a runnable that notified before this thread
            // got here is not waited for; an interrupt ends the wait early and is kept.
            synchronized (AppLovinAdsProviders.this) {
                try {
                    while (!mAdViewBuilt) {
                        AppLovinAdsProviders.this.wait();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }


        // On either path the container already holds the first ad view when returned, unless the
        // wait was interrupted.
        return mRelativeLayout;
    }

    /**
     * Must run on the UI thread after mRelativeLayout and mDelegate are set, because it adds to
     * the container and the click listener calls the delegate.
     */
    private void createAppLovinAdViewOnUiThread() {
        mAdView = new AppLovinAdView(mAppLovinSdk, AppLovinAdSize.BANNER, mActivity);
        mRelativeLayout.addView(mAdView);
        mAdView.setAdClickListener(new AppLovinAdClickListener() {

            @Override

            public void adClicked(AppLovinAd appLovinAd) {

                mDelegate.bannerTapped();

            }
        });
    }

    @Override
    public void requestAd() {

        // The previous view, destroyed once the new one takes its place.
        final AppLovinAdView adView = mAdView;

        // The replacement view is only posted, so the consent update and load below start without
        // waiting for it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView = new AppLovinAdView(mAppLovinSdk, AppLovinAdSize.BANNER, mActivity);
            }
        });

        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        // Consent is re-applied before every load, so changes made since the last request reach
        // the SDK.
        AppLovinPrivacySettings.setHasUserConsent(consentInstructor.shouldConsent("applovin"), mActivity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(consentInstructor.isUAMode(), mActivity);
        mAppLovinSdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, new AppLovinAdLoadListener() {

            @Override

            public void failedToReceiveAd(int errorCode) {

                mDelegate.requestFailed();
            }

            @Override

            public void adReceived(AppLovinAd appLovinAd) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The swap clears the container, destroys the previous view unless it is
                        // the same object, adds the new view and rewires its click listener.
                        if (mAdView != null) {
                            mRelativeLayout.removeAllViews();
                            if (adView != null && adView != mAdView) {
                                adView.destroy();
                            }
                            mRelativeLayout.addView(mAdView);
                            mAdView.setAdClickListener(new AppLovinAdClickListener() {
                                @Override
                                public void adClicked(AppLovinAd appLovinAd) {

                                    mDelegate.bannerTapped();

                                }
                            });
                        }
                    }
                });

                // This runs on the callback's thread right after posting the swap, so it renders
                // into whichever view mAdView refers to at that moment.
                mAdView.renderAd(appLovinAd);
                mDelegate.requestCompleted();
            }
        });

    }

    /**
     * Does nothing; the key is fixed when the SDK instance is obtained in the constructor.
     */
    @Override
    public void setAdKey(String adKey) {

    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    /**
     * Applies the same two consent flags as requestAd without needing an instance or a load.
     */
    public static void setConsent(Activity activity) {
        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        AppLovinPrivacySettings.setHasUserConsent(consentInstructor.shouldConsent("applovin"), activity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(consentInstructor.isUAMode(), activity);
    }
}
