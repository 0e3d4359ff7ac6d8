package com.zallemex.news.jiecaonews;

import com.zallemex.news.jiecaonews.pojo.ServerConfig;

/**
 * Hosts end with "/". They come from ServerConfig's release or test config; the system property
 * "jiecao.host" (e.g. "http://127.0.0.1:8080") replaces every host when set. init re-reads both.
 */
public class AppConfig {

    public static final String HOST_PROPERTY = "jiecao.host";

    public static String apiHost;
    public static String ugcHost;
    public static String UGC_HOST;
    public static String streamHost;
    public static String userHost;
    public static String payHost;
    public static String defaultHost;
    public static String newsHostUrl;

    public static String versionCheckUrl;
    public static String videoListUrl;
    public static String needFlushUrl;
    public static String shareStatUrl;
    public static String collectSyncUrl;
    public static String articleDetailUrl;

    public static boolean logEnabled;

    static {
        // Runs once at class load, so the fields hold release values before any explicit init
        // call.
        init(false);
    }

    public static void init(boolean testServer) {
        ServerConfig config = testServer ? ServerConfig.testConfig() : ServerConfig.releaseConfig();
        String search = config.getSearchHost();
        apiHost = host(config.getPgcHostName());
        ugcHost = host(config.getUgcHostName());
        UGC_HOST = ugcHost;
        streamHost = host(config.getImageUploadHostName());
        userHost = host(config.getUserHostName());
        payHost = host(config.getPayHostName());
        // A null or empty search host falls back to apiHost; otherwise it goes through host(), so
        // the override wins here too.
        defaultHost = search == null || search.isEmpty() ? apiHost : host(search);
        newsHostUrl = apiHost;

        versionCheckUrl = apiHost + "client/version/check.json?";
        videoListUrl = apiHost + "client/article/video.pb";
        needFlushUrl = apiHost + "client/cache/flush.txt";
        shareStatUrl = apiHost + "client/share/stat.do";
        collectSyncUrl = apiHost + "client/col/sync.pb";
        articleDetailUrl = apiHost + "client/article/detail.htm";
    }

    private static String host(String name) {
        // The property is read on every call, so a value set after class load takes effect at the
        // next init.
        String override = System.getProperty(HOST_PROPERTY);
        if (override != null && !override.isEmpty()) {
            return override.endsWith("/") ? override : override + "/";
        }
        return "http://" + name + "/";
    }
}
