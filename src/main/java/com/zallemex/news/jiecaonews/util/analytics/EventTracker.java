/*
 * Static entry points that turn app events into calls on AnalyticsDispatcher, either passing an
 * event id straight through or first building a parameter map or a JSON profile from the
 * arguments.
 */
package com.zallemex.news.jiecaonews.util.analytics;

import android.content.Context;

import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.AppSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App 统计应用事件入口
 */
public class EventTracker {

    /**
     * Calls AnalyticsDispatcher.startPage; plain events go through logStart instead.
     */
    public static void logEvent(Context context, String eventId) {
        AnalyticsDispatcher.startPage(context, eventId);
    }

    public static void logEnd(Context context, String eventId) {
        AnalyticsDispatcher.endPage(context, eventId);
    }

    public static void logStart(Context context, String eventId) {
        AnalyticsDispatcher.logEvent(context, eventId);
    }

    public static void logEventWithMap(Context context, String eventId, HashMap<String, String> map) {
        AnalyticsDispatcher.logEventWithParams(context, eventId, map);
    }

    /**
     * Reads the varargs as alternating keys and values: ("a","1","b","2") gives {a=1, b=2}, an odd
     * count such as ("a","1","b") sends nothing at all, and no extra arguments send an empty map.
     * A repeated key keeps its last value.
     */
    public static void logEventWithPairs(Context context, String eventId, String... keysAndValues) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (keysAndValues.length % 2 != 1) {
            for (int i = 0; i < keysAndValues.length; i++) {
                if (i % 2 == 1) {
                    map.put(keysAndValues[i - 1], keysAndValues[i]);
                }
            }

            AnalyticsDispatcher.logEventWithParams(context, eventId, map);
        }
    }

    public static void logUserProfile(Context context, UserProfile userProfile) {
        // A null profile sends nothing.
        if (userProfile != null) {
            JSONObject properties = new JSONObject();
            try {
                properties.put(AnalyticsConstants.NAME_KEY, userProfile.nickname);
                properties.put(AnalyticsConstants.GENDER_KEY, userProfile.gender);
                properties.put(AnalyticsConstants.BIRTHDAY_KEY, userProfile.birthday);
                properties.put(AnalyticsConstants.AVATAR_KEY, userProfile.avatar);
                // Contact keys are always sent as empty strings rather than the profile's values.
                properties.put(AnalyticsConstants.MOBILE_KEY, "");
                properties.put(AnalyticsConstants.QQ_KEY, "");
                properties.put(AnalyticsConstants.WEIXIN_KEY, "");
                properties.put(AnalyticsConstants.WEIBO_KEY, "");
                properties.put(AnalyticsConstants.DESCRIPTION_KEY, userProfile.sign);
                properties.put(AnalyticsConstants.DANMU_SWITCH_KEY, AppSettings.isDanmuSwitchOn(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The user id travels as the second argument, alongside the property object.
            AnalyticsDispatcher.trackEvent(context, userProfile.userId, properties);
        }

    }

}
