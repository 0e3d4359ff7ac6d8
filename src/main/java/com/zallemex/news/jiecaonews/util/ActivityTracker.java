package com.zallemex.news.jiecaonews.util;

import android.app.Activity;

/**
 * Counts started activities; a count of 0 means the app is in the background.
 */
public class ActivityTracker {

    private static int startedCount;

    public static void onActivityStarted(Activity activity) {
        startedCount++;
    }

    public static void onActivityStopped(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
        }
    }
}
