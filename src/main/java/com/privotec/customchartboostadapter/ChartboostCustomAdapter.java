package com.privotec.customchartboostadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.privotec.publishingsdk.monetization.chartboost.TTChartboost;
import com.privotec.publishingsdk.monetization.chartboost.TTChartboostDelegate;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Bridges an AdMob custom interstitial event to TTChartboost, registering itself as a delegate and
 * forwarding callbacks for its own location only.
 */
public class ChartboostCustomAdapter implements CustomEventInterstitial, TTChartboostDelegate {

    private static final String TAG = ChartboostCustomAdapter.class.getSimpleName();
    private CustomEventInterstitialListener mListener;
    private Activity mActivity;
    private String mLocation;
    private Timer mTimer;

    @Override
    public void requestInterstitialAd(Context context,  CustomEventInterstitialListener customEventInterstitialListener, String serverParameter, MediationAdRequest adRequest, Bundle bundle) {
        Log.v(TAG, "requestInterstitialAd : called. Server params - " + serverParameter);

        // save the activity and the listener
        mListener = customEventInterstitialListener;
        // The cast requires the context passed by mediation to be an Activity; any other context
        // throws ClassCastException here.
        mActivity = (Activity)context;

        // parsing the server's parameter in the format: app_id;app_signature[;location]
        boolean shouldInit = false;

        // For "id;sig" the split gives 2 parts and location "default"; for "id;sig;home" it gives
        // 3 and location "home". A null parameter throws before any check.
        String[] split = serverParameter.split(";");
        // Any other part count skips init, and the request is reported failed.
        if (split.length != 2 && split.length != 3){
            Log.e(TAG, "requestInterstitialAd : failed to parse server response that should contain keys and location. Will not init.");
            mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            TTChartboost.init(split[0], split[1], mActivity);
            TTChartboost.addDelegate(this);

            shouldInit = true;
            if (split.length == 2) {
                mLocation = "default";
            }

            if (split.length == 3) {
                mLocation = split[2];
            }
        }

        if (shouldInit) {
            // When an interstitial is already cached, the loaded event is posted through a timer,
            // so the listener never hears it before this method returns.
            if ( TTChartboost.hasInterstitial(mLocation) ) {
                mTimer = new Timer();

                final TimerTask task = new TimerTask() {
                    public void run() {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // an interstitial is already cached, so report it as loaded
                                if (mListener != null) {
                                    mListener.onAdLoaded();
                                }
                            }
                        });
                    }
                };
            
                // A 1 ms delay on a background Timer thread; the callback then hops to the UI
                // thread.
                mTimer.schedule(task, 1);
            } else if ( TTChartboost.isChartboostInitialized() ) {
                // If Chartboost is not yet initialized, caching is left to didInitialize.
                TTChartboost.cacheInterstitial(mLocation);
            }
        }
    }

    @Override
    public void showInterstitial() {
        // Uses the location from the last request; after onDestroy this is null.
        TTChartboost.showInterstitial(mLocation, this);
    }

    @Override
    public void onDestroy() {
        // Clearing the listener makes every delegate callback below return early, even if
        // TTChartboost still calls in before removeDelegate, or a posted one runs later.
        mListener = null;
        if (mTimer != null) {
            mTimer.cancel();
        }
        mLocation = null;
        TTChartboost.removeDelegate(this);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void didCacheInterstitial(String location) {
        // do nothing if we have no listener
        if (mListener == null) {
            return;
        }

        // early out if any view is visible
        boolean isAnyViewVisible = TTChartboost.isAnyViewVisible();
        // A cache event while any Chartboost view is visible is ignored, so onAdLoaded is not
        // reported during a display.
        if (isAnyViewVisible) {
            return;
        }

        // validate that we got the location we were looking for
        if (!mLocation.equals(location)) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdLoaded();
                }
            }
        });
    }

    @Override
    public void didFailToLoadInterstitial(String location, final int error) {
        if (mListener == null) {
            return;
        }

        if (!mLocation.equals(location)) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdFailedToLoad(error);
                }
            }
        });
    }

    @Override
    public void didDismissInterstitial(String location) {
        if (mListener == null) {
            return;
        }

        if (!mLocation.equals(location)) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdClosed();
                }
            }
        });
    }

    @Override
    public void didCloseInterstitial(String location) {

    }

    @Override
    public void didClickInterstitial(String location) {
        if (mListener == null) {
            return;
        }

        if (!mLocation.equals(location)) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A click is reported both as a click and as leaving the application.
                if (mListener != null) {
                    mListener.onAdClicked();
                    mListener.onAdLeftApplication();
                }
            }
        });
    }

    @Override
    public void didDisplayInterstitial(String location) {
        if (mListener == null) {
            return;
        }

        if (!mLocation.equals(location)) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdOpened();
                }
            }
        });
    }

    @Override
    public void didInitialize() {
        // Runs on initialization to start caching for the requested location if nothing is cached
        // yet.
        if ( !TTChartboost.hasInterstitial(mLocation) ) {
            TTChartboost.cacheInterstitial(mLocation);
        }
    }
}
