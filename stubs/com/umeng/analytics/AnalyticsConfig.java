// Stand-in for the Umeng analytics SDK configuration: keeps nothing.
package com.umeng.analytics;

public class AnalyticsConfig {

    public static void setChannel(String channel) {
    }
}
