package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    /**
     * Puts value in the first of the ascending buckets that holds it: 7 in {5, 10, 20} gives "10",
     * and a value past the last bucket gives "20+".
     */
    public static String roundTo(int value, int[] buckets) {
        for (int bucket : buckets) {
            if (value <= bucket) {
                return String.valueOf(bucket);
            }
        }
        return buckets[buckets.length - 1] + "+";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
