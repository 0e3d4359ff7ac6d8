// Stand-in for the Umeng analytics SDK: takes events, sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.LinkedList;
import java.util.Map;

public class MobclickAgent {

    /** The last 100 event ids, newest last, so a test can see events arrive. */
    public static final LinkedList<String> lastEvents = new LinkedList<String>();

    public static void setDebugMode(boolean debug) {
    }

    public static void openActivityDurationTrack(boolean track) {
    }

    public static void setAutoLocation(boolean auto) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
        synchronized (lastEvents) {
            lastEvents.add(eventId);
            if (lastEvents.size() > 100) {
                lastEvents.removeFirst();
            }
        }
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        onEvent(context, eventId);
    }
}
