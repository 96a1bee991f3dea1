/*
 * Opens another app or its store page. With no app name and no URL, it opens the host app's own
 * Google Play listing. Otherwise it launches the installed package if one resolves, or builds a
 * store or web URL and fires a VIEW intent, pinning the intent to the first matching activity when
 * several match and none is the default. No state is kept between calls, and errors are logged
 * rather than thrown.
 */
package com.privotec.publishingsdk.core;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class AppLauncher {

    private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
    private static final String GOOGLE_PREFIX = "https://play.google.com/store/apps/details?id=";

    private static final String TAG = AppLauncher.class.getSimpleName();

    public void OpenAppImpl(String store, String appName, String appURL, Context context) {
        // Both values being null means a rate-us request; only the "google" store is handled.
        if (appName == null && appURL == null) { // RateUs
            if (context != null && store != null && store.equals("google")) {
                final String appPackageName = context.getPackageName();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // If no activity handles the market: URI, the web listing is opened instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PREFIX + appPackageName)));
                }
            }
            else {
                Log.e(TAG, "Rate us call failed - context is " + (context != null?"not null":"null") + ", store = " + store);
            }
        } else {
            Intent marketIntent = null;

            try {
                if (appName != null) {
                    // getLaunchIntentForPackage gives null when the package is missing or has no
                    // launch activity, which leads to the URL path below.
                    marketIntent = context.getPackageManager().getLaunchIntentForPackage(appName);
                }

                if(marketIntent != null){
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(marketIntent);
                    return;
                }

                // app isn't installed - try open url
                if (appURL == null || appURL.isEmpty()){
                    if (store.compareTo("amazon") == 0){
                        appURL = AMAZON_PREFIX + appName;
                    }else if (store.compareTo("google") == 0){
                        // Google Play Store
                        appURL = GOOGLE_PREFIX + appName;
                    }else{
                        Log.e(TAG, "unknow store: " + store);
                        return;
                    }
                }else{
                    if (!appURL.startsWith("http://") && !appURL.startsWith("https://"))
                        appURL = "http://" + appURL ;
                }

                marketIntent = new Intent();

                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketIntent.setAction(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(appURL));

                List<ResolveInfo> resolveinfo = context.getPackageManager().queryIntentActivities(marketIntent, 0);
                // With zero matches, only an error is logged here, but startActivity is still
                // reached below.
                if (resolveinfo.size() == 0) {
                    Log.e(TAG, "AppLauncher::OpenAppImpl failed to open url: " + appURL + " no matching Intent Activities");
                }
                else if (resolveinfo.size() > 1) { // more than one activity can handle the url
                    String pkgName = null;
                    String className = null;
                    boolean firstTime = true;
                    // The first handler is remembered. If any handler is marked default, both
                    // names are cleared so the intent stays unpinned.
                    for (ResolveInfo ri : resolveinfo) {
                        if (firstTime) {
                            pkgName = ri.activityInfo.packageName;
                            className = ri.activityInfo.name;
                            firstTime = false;
                        }

                        if (ri.isDefault) { // a default handler is set - leave the intent as is
                            pkgName = null;
                            className = null;
                            break;
                        }
                    }

                    if (pkgName != null && className != null) { // no default handler - launch the first match directly
                        ComponentName componentNeeded = new ComponentName(pkgName, className);
                        marketIntent.setComponent(componentNeeded);  // set our Intent to launch the component
                        marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    }
                }
                context.startActivity(marketIntent);
            }
            catch (Exception e){
                Log.e(TAG, "AppLauncher::OpenAppImpl failed to open, exception: " + e.getMessage());
            }
        }
    }
}
