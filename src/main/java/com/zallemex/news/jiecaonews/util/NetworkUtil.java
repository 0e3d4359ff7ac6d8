/*
 * Answers connectivity questions from the active network reported by ConnectivityManager. A
 * missing service, no active network, or a network that is not connected all count as offline.
 */
package com.zallemex.news.jiecaonews.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A connected mobile or other network type gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The connection's type name, "NONE" when offline.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Otherwise it gives the platform's type name, such as "WIFI" or "MOBILE".
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    /**
     * Shows the network error tip when offline.
     */
    public static boolean checkNetwork(Activity activity) {
        boolean available = isNetworkAvailable(activity);
        if (!available) {
            // The tip is shown in the given activity, and the same result is returned so callers
            // can stop early.
            ToastUtils.showNetworkError(activity);
        }
        return available;
    }
}
