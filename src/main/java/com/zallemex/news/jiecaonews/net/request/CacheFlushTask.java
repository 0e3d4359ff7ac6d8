/*
 * Asks the flush URL for the current cache version. When that version is newer than the one saved
 * in AppSettings, it records the new version and wipes cached data through both LocalDataStore and
 * the DataService clear-cache start. The saved version is read once in the constructor, so each
 * task compares against the value as of its creation.
 */
package com.zallemex.news.jiecaonews.net.request;

import android.content.Context;

import java.math.BigInteger;

import com.android.volley.toolbox.StringRequest;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.service.DataService;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.Logger;

public class CacheFlushTask extends StringRequest {

    private static final String FLUSH_URL = AppConfig.needFlushUrl;

    private static final String TAG = CacheFlushTask.class.getSimpleName();

    private Context context;
    private String lastFlushed;
    private LocalDataStore localStore;

    public CacheFlushTask(Context context) {
        super(AppConfig.needFlushUrl, null, null);
        this.context = context;
        this.localStore = new LocalDataStore();
        this.lastFlushed = AppSettings.getFlushVersion(this.context);
    }

    @Override
    protected void deliverResponse(String response) {
        if (response == null || org.jsoup.helper.StringUtil.isBlank(response)) {
            return;
        }

        // Numeric versions compare as numbers, other versions compare as strings. Only a strictly
        // greater value triggers a flush.
        if (compareVersions(response, lastFlushed) <= 0) {
            return;
        }

        // The version is saved before clearing, so an exception from clearAll or startClearCache
        // does not make the same version flush again on the next check.
        AppSettings.setFlushVersion(context, response);

        Logger.debug(TAG, "FlushTask result:\n" + response);

        try {
            localStore.clearAll();

            DataService.startClearCache(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: "10" against "9" is numeric, so 10 > 9 and a flush happens, while as strings "10"
     * would sort first. BigInteger keeps long digit strings from overflowing.
     */
    private static int compareVersions(String a, String b) {
        if (a.matches("\\d+") && b.matches("\\d+")) {
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        return a.compareTo(b);
    }

}
