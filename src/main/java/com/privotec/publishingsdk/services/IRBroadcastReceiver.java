/*
 * Handles the Play Store install-referrer broadcast by pulling the af_sub1 and af_sub2 parameters
 * out of the referrer extra and writing them as JSON to ttpsdk/ir.json under the external cache
 * directory. af_sub1 is copied as text, while af_sub2 is URL-decoded and parsed as a JSON object.
 * When neither can be recorded, both are written as "NA". The file is overwritten on each
 * qualifying broadcast.
 */
package com.privotec.publishingsdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IRBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = IRBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getAction();
        PackageManager pkManager = context.getPackageManager();
        // Lists receivers registered for the referrer action; the body runs once per entry that is
        // this class in this app's package, and only when the received action is that same action.
        List<ResolveInfo> list = pkManager.queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"), 0);

        for (ResolveInfo resInfo : list) {
            if (!resInfo.activityInfo.packageName.equals(context.getPackageName())
                    || !"com.android.vending.INSTALL_REFERRER".equals(event)
                    || !getClass().getName().equals(resInfo.activityInfo.name)) {
                continue;
            }

            JSONObject outputJson = new JSONObject();

            Bundle b = intent.getExtras();
            if (b != null) {
                // Every extra is logged at error level before any parsing.
                Log.e(TAG, "Extras:");
                Set<String> keys = b.keySet();
                for (String key : keys) {
                    Log.e(TAG, key + " -> " + b.get(key));
                }

                String referrerData = b.getString("referrer");
                if (referrerData != null && !referrerData.isEmpty()) {
                    // Splits into key=value pairs; a piece without "=" or with more than one (e.g.
                    // "a=b=c" gives three parts) is dropped, and a repeated key keeps its last
                    // value. For "af_sub1=abc&af_sub2=%7B%22k%22%3A1%7D&x" the map holds "abc",
                    // the encoded af_sub2, and skips "x".
                    String[] splittedReferrerData = referrerData.split("&");
                    HashMap<String,String> referrerDataMap = new HashMap<>();
                    for (String str : splittedReferrerData) {
                        if (str.contains("=")) {
                            String[] keyAndValue = str.split("=");
                            if (keyAndValue.length == 2) {
                                referrerDataMap.put(keyAndValue[0], keyAndValue[1]);
                            }
                        }
                    }

                        if (referrerDataMap.containsKey("af_sub1")) {
                            try {
                                outputJson.put("af_sub1", referrerDataMap.get("af_sub1"));
                            } catch (JSONException e) {
                                Log.w(TAG, "referrer did not contain 'af_sub1'. will not add it. exception - " + e.getMessage());
                            }
                        } else {
                            Log.w(TAG, "referrer did not contain 'af_sub1'. will not add it.");
                        }

                        if (referrerDataMap.containsKey("af_sub2")) {
                            String af_sub2_data = referrerDataMap.get("af_sub2");
                            try {
                                if (!af_sub2_data.isEmpty()) {
                                    // Decoding the example value gives {"k":1}, stored as a nested
                                    // object; a value with bad percent-encoding or that is not a
                                    // JSON object is logged and left out.
                                    outputJson.put("af_sub2", new JSONObject(URLDecoder.decode(af_sub2_data, "UTF-8")));
                                } else {
                                    Log.w(TAG, "referrer did not contain 'af_sub2'. will not add it.");
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "failed to parse appsFlyer data - " + af_sub2_data + ". exception - " + e.getMessage());
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "failed to parse appsFlyer data - " + af_sub2_data + ". exception - " + e.getMessage());
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, "failed to parse appsFlyer data - " + af_sub2_data + ". exception - " + e.getMessage());
                            }
                        }
                }
            } else {
                Log.e(TAG, "Extras are null");
            }

            // Fills placeholders when nothing was recorded, so the file written below never lacks
            // both keys.
            if (outputJson.length() == 0) {
                try {
                    outputJson.put("af_sub1", "NA");
                    outputJson.put("af_sub2", "NA");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (outputJson.length() > 0) {
                PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
                // The directory is created before saving, and the path is built from the string
                // form of getExternalCacheDir.
                String filesDir = context.getExternalCacheDir() + "/ttpsdk";
                fileUtils.makeDir(filesDir);
                fileUtils.saveStringToFile(filesDir + "/" + "ir.json", outputJson.toString());
            } else {
                Log.v(TAG, "intent received, but no data was recorded, will not send event.");
            }
        }

    }
}
