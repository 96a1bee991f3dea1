package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    /**
     * Banner tiers: 728x90, 468x60 and 320x50 dp.
     */
    public enum BannerSize {
        BannerSizeSmall,
        BannerSizeMedium,
        BannerSizeLarge
    }

    /**
     * The largest banner that fits the screen's width in dp as the game holds it: the longer side
     * in landscape, the shorter one otherwise.
     */
    public static BannerSize calculateBannerSize(Activity activity, String orientation) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Taking the max and min makes the result independent of how the display is rotated right
        // now.
        int longer = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shorter = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Example: 1080x1920 px at density 3.0 is 360 dp short and 640 dp long, so Small in
        // portrait and Medium in landscape.
        float widthDp = ("landscape".equals(orientation) ? longer : shorter) / metrics.density;
        // Thresholds are inclusive: exactly 728 dp gives Large, exactly 468 gives Medium.
        if (widthDp >= 728) {
            return BannerSize.BannerSizeLarge;
        }
        return widthDp >= 468 ? BannerSize.BannerSizeMedium : BannerSize.BannerSizeSmall;
    }

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        return digest("MD5", text);
    }

    /**
     * Lower-case hex SHA-256 of the text's UTF-8 bytes.
     */
    public static String SHA256(String text) {
        return digest("SHA-256", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // A null text throws NullPointerException here.
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps the leading zero and gives unsigned hex for a byte, so MD5 gives 32
                // characters and SHA-256 gives 64.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5 and SHA-256, so this is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isKindle() {
        // The match ignores case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Puts value in the first of the ascending buckets that holds it: 7 in {5, 10, 20} gives "10",
     * and a value past the last bucket gives "20+".
     */
    public static String roundTo(int value, int[] buckets) {
        // buckets must be ascending. A value equal to a bucket stays in it: 10 gives "10". An
        // empty array throws at the last line.
        for (int bucket : buckets) {
            if (value <= bucket) {
                return String.valueOf(bucket);
            }
        }
        return buckets[buckets.length - 1] + "+";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network info when the device has no network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
