/*
 * Runs queued background jobs that copy article pages into an offline cache or wipe both caches.
 * The static start methods build an intent with an action, plus a URL array for offline work, and
 * hand it to the service. onHandleIntent then dispatches on the action, one intent at a time on
 * the IntentService worker thread. Each URL is first moved from the regular cache, or else
 * downloaded unless it is already stored offline. After a detail page is saved, URLs extracted
 * from it are fed back through startOffline, so they are queued as a new intent and handled after
 * the current one.
 */
package com.zallemex.news.jiecaonews.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.webkit.URLUtil;

import com.zallemex.news.jiecaonews.util.ArticleUrlBuilder;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheUrlResolver;
import com.zallemex.news.jiecaonews.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DataService extends IntentService {
    /**
     * Action strings select the branch in onHandleIntent; the URL extra carries the array for the
     * offline action only.
     */
    private static final String ACTION_OFFLINE = "com.zallemex.news.jiecaonews.service.action.offline";
    private static final String ACTION_CLEAR_CACHE_OFFLINE = "com.zallemex.news" +
            ".jiecaonews.service.action.clear_cache_offline";

    private static final String EXTRA_ARTICLE_URL = "com.zallemex.news.jiecaonews.service.extra.ARTICLE_URL";
    private static final String EXTRA_ARTICLE_ID = "com.zallemex.news.jiecaonews.service.extra.ARTICLE_ID";

    private static final String TAG = DataService.class.getSimpleName();

    /**
     * Starts this service to perform url handling with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startOffline(Context context, String... urls) {
        // A null context is silently ignored, so callers may pass one without checking.
        if (!isNullContext(context)) {
            Logger.debug(TAG, "offline activated, form:" + context.getClass().getSimpleName());

            Intent intent = new Intent(context, DataService.class);
            intent.setAction(ACTION_OFFLINE);
            // The varargs arrive as a String array, read back with getStringArrayExtra; an empty
            // array still starts the service, which then does nothing.
            intent.putExtra(EXTRA_ARTICLE_URL, urls);
            context.startService(intent);
        }
    }

    public static void startClearCache(Context context) {
        if (!isNullContext(context)) {
            Logger.debug(TAG, "clear cache activated, form:" + context.getClass().getSimpleName());

            Intent intent = new Intent(context, DataService.class);
            intent.setAction(ACTION_CLEAR_CACHE_OFFLINE);
            context.startService(intent);
        }
    }

    private static boolean isNullContext(Context context) {
        return context == null;
    }

    public DataService() {
        super("DataService");
    }

    private void handleClearCache() {
        CacheUrlResolver.clearCache();
        // Clears the regular cache first, then the offline cache, which is given this service as
        // its Context.
        CacheUrlResolver.clearOfflineCache(this);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_OFFLINE.equals(action)) {
                final String[] articleUrls = intent.getStringArrayExtra(EXTRA_ARTICLE_URL);
                if (articleUrls != null && articleUrls.length > 0) {
                    Logger.debug(TAG, "urls parameters:" + articleUrls.toString());

                    for (String url : articleUrls) {
                        // The check is repeated before each URL, so a setting change or lost
                        // network partway through stops the rest of the batch from being cached,
                        // and each skipped URL is logged.
                        if (CacheUrlResolver.canCacheOffline(this)) {
                            handleOffline(url);
                        } else {
                            Logger.debug(TAG, "skip cache as setting changed or network loss");
                        }
                    }
                }
            } else if (ACTION_CLEAR_CACHE_OFFLINE.equals(action)) {
                handleClearCache();
            }
        }
    }


    private void handleOffline(String url) {
        if (URLUtil.isValidUrl(url)) {
            Logger.debug(TAG, "start handleOffline:\n" + url);
            // A page already in the regular cache is moved instead of downloaded, and a page
            // already held offline is left alone.
            if (CacheUrlResolver.moveToOffline(url)) {
                Logger.debug(TAG, "move cache succeed");
            } else if (!CacheUrlResolver.isOfflineCached(url)) {
                Logger.debug(TAG, "not cached, download into offline:\n" + url);
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) new URL
                            (url).openConnection();
                    urlConnection.connect();

                    final int code = urlConnection.getResponseCode();

                    Logger.debug(TAG, "code=" + code);
                    // Only a 200 response is stored; any other code is logged and dropped, as is
                    // an IOException.
                    if (code == HttpURLConnection.HTTP_OK) {
                        CacheUrlResolver.saveOffline(
                                url, urlConnection.getInputStream(),  null);
                        // detail pages also get their linked resources cached
                        if (CacheUrlResolver.shouldCacheLinkedResources(this) && url.contains("detail.htm")) {
                            // Reading back the saved copy gives the page text from which linked
                            // URLs are pulled; startOffline re-enters through a new intent rather
                            // than recursing in this call.
                            startOffline(this, ArticleUrlBuilder.extractUrls(CacheUrlResolver.readOffline(url)));
                        }
                    }
                } catch (IOException e) {
                    Logger.warn(TAG, "download offline failed:\nurl=" + url + e
                            .getMessage());
                } finally {
                    // Disconnect runs on success and on failure alike, releasing the connection
                    // opened above.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        } else {
            Logger.debug(TAG, "skip invalid url:" + url);
        }
    }
}
