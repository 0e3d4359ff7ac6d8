// Stand-in for the Zhuge.io analytics SDK: takes events, sends nothing.
package com.zhuge.analysis.stat;

import android.content.Context;

import org.json.JSONObject;

import java.util.LinkedList;

public class ZhugeSDK {

    private static final ZhugeSDK instance = new ZhugeSDK();

    /** The last 100 event names, newest last, so a test can see events arrive. */
    public final LinkedList<String> lastEvents = new LinkedList<String>();

    public static ZhugeSDK getInstance() {
        return instance;
    }

    public void openDebug() {
    }

    public void init(Context context, String appKey, String channel) {
    }

    public void onEvent(Context context, String event) {
        synchronized (lastEvents) {
            lastEvents.add(event);
            if (lastEvents.size() > 100) {
                lastEvents.removeFirst();
            }
        }
    }

    public void onEvent(Context context, String event, JSONObject info) {
        onEvent(context, event);
    }

    public void track(Context context, String event, JSONObject info) {
        onEvent(context, event);
    }

    public void flush(Context context) {
    }
}
