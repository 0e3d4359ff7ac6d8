/*
 * Thin wrapper over Umeng's MobclickAgent: init configures the SDK, and the other methods forward
 * page, session and event calls unchanged.
 */
package com.zallemex.news.jiecaonews.util.analytics;

import android.content.Context;

import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class UmengAnalytics {

    public static void init(Context context, boolean isDebugModel) {
        MobclickAgent.setDebugMode(isDebugModel);
        // Turns off automatic per-Activity page tracking, so page durations come only from
        // startPage and endPage pairs with the same view name.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setAutoLocation(false);
        AnalyticsConfig.setChannel(KeyboardUtils.getChannel(context));
    }


    public static void startPage(String viewName) {
        MobclickAgent.onPageStart(viewName);
    }

    public static void endPage(String viewName) {
        MobclickAgent.onPageEnd(viewName);
    }

    public static void resumeSession(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void pauseSession(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void trackEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * The map's entries go to Umeng as attributes of this event.
     */
    public static void trackEventWithMap(Context context, String eventId, Map<String, String> map) {
        MobclickAgent.onEvent(context, eventId, map);
    }
}
