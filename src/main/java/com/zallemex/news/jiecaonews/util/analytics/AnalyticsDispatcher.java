/*
 * Routes analytics calls to the Umeng helper, the Zhuge SDK or both, depending on the
 * ANALYTICS_PLATFORM meta-data in the app manifest. getPlatform reads that choice once and keeps
 * it in a static field, and every public method except trackEvent switches on it. Not every call
 * exists on both sides: page start and end go only to Umeng, flush goes only to Zhuge, and
 * trackEvent always goes to Zhuge. A platform-dispatching call is followed by a debug log line
 * naming the platform.
 */
package com.zallemex.news.jiecaonews.util.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsDispatcher {

    private static final String TAG = AnalyticsDispatcher.class.getSimpleName();

    /**
     * Cached result of getPlatform; null until the first call, then fixed for the life of the
     * process.
     */
    private static AnalyticsPlatform platform;

    /**
     * ALL sends each supported call to both Umeng and Zhuge.
     */
    private enum AnalyticsPlatform {
        UMENG,
        ZHUGEIO,
        ALL
    }

    public static void init(Context context, boolean debugMode) {
        // This local shadows the static field but holds the same cached value.
        AnalyticsPlatform platform = getPlatform(context);
        switch (platform) {
            case UMENG:
                UmengAnalytics.init(context, debugMode);
                break;
            case ZHUGEIO:
                if (debugMode) {
                    com.zhuge.analysis.stat.ZhugeSDK.getInstance().openDebug();
                }
                com.zhuge.analysis.stat.ZhugeSDK.getInstance().init(context,"YOUR_ZHUGEIO_APP_KEY", KeyboardUtils.getChannel(context));
                break;
            case ALL:
                UmengAnalytics.init(context, debugMode);
                if (debugMode) {
                    com.zhuge.analysis.stat.ZhugeSDK.getInstance().openDebug();
                }
                com.zhuge.analysis.stat.ZhugeSDK.getInstance().init(context,"YOUR_ZHUGEIO_APP_KEY", KeyboardUtils.getChannel(context));
                break;
        }
        Logger.debug(TAG, "initing, platform:" + platform);
    }

    public static void startPage(Context context, String pageName) {
        AnalyticsPlatform platform = getPlatform(context);
        // Only Umeng tracks pages; under ZHUGEIO the switch has no case and the call just logs.
        switch (platform) {
            case UMENG:
                UmengAnalytics.startPage(pageName);
                UmengAnalytics.resumeSession(context);
                break;
            case ALL:
                UmengAnalytics.startPage(pageName);
                UmengAnalytics.resumeSession(context);
                break;
        }
        Logger.debug(TAG, "startActivity:" + pageName + " , platform:" + platform);
    }

    public static void endPage(Context context, String pageName) {
        AnalyticsPlatform platform = getPlatform(context);
        switch (platform) {
            case UMENG:
                // The session is paused before the page is closed, the reverse of startPage, so
                // the two calls mirror each other.
                UmengAnalytics.pauseSession(context);
                UmengAnalytics.endPage(pageName);
                break;
            case ALL:
                UmengAnalytics.pauseSession(context);
                UmengAnalytics.endPage(pageName);
                break;
        }
        Logger.debug(TAG, "endActivity:" + pageName + " , platform:" + platform);
    }

    public static void logEvent(Context context, String event) {
        AnalyticsPlatform platform = getPlatform(context);
        switch (platform) {
            case UMENG:
                UmengAnalytics.trackEvent(context, event);
                break;
            case ZHUGEIO:
                com.zhuge.analysis.stat.ZhugeSDK.getInstance().onEvent(context, event);
                break;
            case ALL:
                UmengAnalytics.trackEvent(context, event);
                com.zhuge.analysis.stat.ZhugeSDK.getInstance().onEvent(context, event);
                break;
        }
        Logger.debug(TAG, "event:" + event + " , platform:" + platform);
    }

    public static void logEventWithParams(Context context, String event, HashMap<String, String> params) {
        AnalyticsPlatform platform = getPlatform(context);
        switch (platform) {
            // Umeng takes the map as is, while Zhuge gets it converted by toJson; a null map
            // reaches Zhuge as a null JSON object.
            case UMENG:
                UmengAnalytics.trackEventWithMap(context, event, params);
                break;
            case ZHUGEIO:
                com.zhuge.analysis.stat.ZhugeSDK.getInstance().onEvent(context, event, toJson(params));
                break;
            case ALL:
                UmengAnalytics.trackEventWithMap(context, event, params);
                com.zhuge.analysis.stat.ZhugeSDK.getInstance().onEvent(context, event, toJson(params));
                break;
        }
        Logger.debug(TAG, "event:" + event + " , platform:" + platform);
    }

    public static void flush(Context context) {
        AnalyticsPlatform platform = getPlatform(context);
        // Only Zhuge has a flush step; under UMENG this method only logs.
        switch (platform) {
            case ZHUGEIO:
                com.zhuge.analysis.stat.ZhugeSDK.getInstance().flush(context);
                break;
            case ALL:
                com.zhuge.analysis.stat.ZhugeSDK.getInstance().flush(context);
                break;
        }
        Logger.debug(TAG, "Flush data:" + platform);
    }

    /**
     * Copies each entry into a new JSONObject, so a map holding from=home becomes {"from":"home"}.
     * An entry that put rejects is printed and skipped rather than stopping the copy, and a null
     * map yields null.
     */
    private static JSONObject toJson(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * Unlike the other methods this ignores the configured platform and always calls the Zhuge
     * SDK, passing the JSON properties through.
     */
    public static void trackEvent(Context context, String eventName, JSONObject eventInfo) {
        com.zhuge.analysis.stat.ZhugeSDK.getInstance().track(context, eventName, eventInfo);
    }

    /**
     * Defaults to UMENG and changes only on a recognised value, compared case-insensitively, so
     * "ZhugeIO" gives ZHUGEIO. A missing package, missing meta-data, missing key or unknown value
     * such as "both" keeps UMENG.
     */
    private static AnalyticsPlatform getPlatform(Context context) {
        if (platform == null) {
            // Set before the lookup so any failure below still leaves a valid platform cached.
            platform = AnalyticsPlatform.UMENG;

            ApplicationInfo info = null;
            try {
                info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (info != null) {
                Bundle metaData = info.metaData;
                if (metaData != null) {
                    String analyticsPlatform = metaData.getString("ANALYTICS_PLATFORM");
                    if (analyticsPlatform != null) {
                        if ("umeng".equalsIgnoreCase(analyticsPlatform)) {
                            platform = AnalyticsPlatform.UMENG;
                        } else if ("zhugeio".equalsIgnoreCase(analyticsPlatform)) {
                            platform = AnalyticsPlatform.ZHUGEIO;
                        } else if ("all".equalsIgnoreCase(analyticsPlatform)) {
                            platform = AnalyticsPlatform.ALL;
                        }
                    }
                }
            }
        }
        return platform;
    }

}
