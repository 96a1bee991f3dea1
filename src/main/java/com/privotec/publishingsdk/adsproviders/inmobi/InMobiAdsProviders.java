/*
 * Provides an InMobi banner through AdsProviders. The constructor parses an
 * "accountId;placementId" key through setAdKey, which also initializes the shared InMobi SDK via
 * InMobiInitializer. createAdView makes the container and records the reported size. requestAd
 * creates one InMobiBanner with auto-refresh off on first use, then loads it; its listener moves
 * each loaded banner into the container and forwards results and taps to the delegate.
 * createAdView must come first, because the banner copies the container's layout params and the
 * listener uses the delegate.
 */
package com.privotec.publishingsdk.adsproviders.inmobi;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

import java.util.Map;

public class InMobiAdsProviders implements AdsProviders {
    private final Activity mActivity;
    private final String mOrientation;
    private AdsProvidersDelegate mDelegate;
    private static final String TAG = InMobiAdsProviders.class.getSimpleName();
    private InMobiBanner mBanner;
    private Long mPlacementId;
    private RelativeLayout mRelativeLayout;
    /**
     * Zero until createAdView runs; the getters then fall back to 320x50.
     */
    private int mAdWidth, mAdHeight;

    public InMobiAdsProviders(Activity activity, String adKey, String orientation) {
        mActivity = activity;
        mOrientation = orientation;
        mAdWidth = 0;
        mAdHeight = 0;
        // A malformed key throws here, so construction fails rather than leaving mPlacementId
        // unset.
        setAdKey(adKey);
    }

    @Override
    public View createAdView(AdsProvidersDelegate delegate) {
        mDelegate = delegate;
        mRelativeLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams relativeLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(relativeLayoutParams);
        // For example, BannerSizeLarge gives 728x90 and BannerSizeMedium gives 468x60; any other
        // value gives 320x50. These values only feed getWidth and getHeight.
        switch (Utils.calculateBannerSize(mActivity, mOrientation)) {
            case BannerSizeLarge:
                mAdWidth = 728;
                mAdHeight = 90;
                break;
            case BannerSizeMedium:
                mAdWidth = 468;
                mAdHeight = 60;
                break;
            default:
                mAdWidth = 320;
                mAdHeight = 50;
        }

        return mRelativeLayout;
    }


    @Override
    public void requestAd() {
        Log.d(TAG, "inmobi onBannerRequest sent " + this);
        // The banner and its listener are built once; later calls reuse them and only call load
        // again.
        if (mBanner == null) {

            mBanner = new InMobiBanner(mActivity, mPlacementId);
            // Copies the container's MATCH_PARENT params, which throws if createAdView has not
            // run.
            mBanner.setLayoutParams(mRelativeLayout.getLayoutParams());
            mBanner.setRefreshInterval(-1);
            mBanner.setEnableAutoRefresh(false);
            mBanner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
            mBanner.setListener(new InMobiBanner.BannerAdListener() {
                @Override
                public void onAdDisplayed(InMobiBanner inMobiBanner) {
                    Log.d(InMobiAdsProviders.TAG, "onShowBannerScreen");
                }

                @Override
                public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                    Log.d(InMobiAdsProviders.TAG, "onLeaveApplication");
                }

                @Override
                public void onAdDismissed(InMobiBanner inMobiBanner) {
                    Log.d(InMobiAdsProviders.TAG, "onDismissBannerScreen");
                }

                @Override
                public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                    Log.d(InMobiAdsProviders.TAG, "inmobi onBannerRequestSucceeded " + this);
                    Log.v(TAG, "banners: InMobiAdsService onBannerShown");

                    // The container's contents are replaced by the loaded banner; on repeat loads
                    // the same banner object is removed and added back.
                    mRelativeLayout.removeAllViews();
                    mRelativeLayout.addView(inMobiBanner);
                    mDelegate.requestCompleted();

                }

                @Override
                public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {

                    Log.d(InMobiAdsProviders.TAG, "inmobi onBannerRequestFailed " + inMobiAdRequestStatus.getMessage() + " " + this);
                    Log.v(TAG, "banners: InMobiAdsService onBannerFailed");
                    mDelegate.requestFailed();
                }

                @Override
                public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                    Log.d(InMobiAdsProviders.TAG, "inmobi onBannerInteraction");
                    mDelegate.bannerTapped();
                }

                @Override
                public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                    Log.d(InMobiAdsProviders.TAG, "inmobi onAdRewardActionCompleted");

                }
            });
        }
        mBanner.load();
    }

    @Override
    public void setAdKey(String adKey) {
        // For example, "abc;42" gives account "abc" and placement 42. "abc;" splits to one element
        // and throws ArrayIndexOutOfBoundsException, and a non-numeric placement throws
        // NumberFormatException.
        if (!adKey.contains(";")) {
            Log.e(TAG, "inmobi banners key is not separated to account id and placement id !");
            throw new IllegalArgumentException("wrong inmobi provider key, it should be accountId;PlacementId !");
        } else {
            String[] keys = adKey.split(";");
            String accountId = keys[0];
            mPlacementId = Long.parseLong(keys[1]);
            // Runs on every key change; once the SDK is initialized, this only pushes updated
            // consent.
            InMobiInitializer.instance().init(mActivity, accountId);
        }
    }


    @Override
    public int getWidth() {
        return mAdWidth > 0 ? mAdWidth : 320;
    }

    @Override
    public int getHeight() {
        return mAdHeight > 0 ? mAdHeight : 50;
    }

}
