package com.zallemex.news.jiecaonews.util;

import android.content.Context;

import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.rest.RestPool;

/**
 * Local collect state. A collect is stored with its id pending, and the pending ids go up with
 * the next collection sync; an uncollect is sent to the server at once.
 */
public class CollectionSyncUtils {
    private static final String TAG = CollectionSyncUtils.class.getSimpleName();

    public static boolean isCollected(Context context, String articleId) {
        return new LocalDataStore().isCollected(articleId);
    }

    public static void sync(Context context, boolean collect, NewsListItem item) {
        LocalDataStore store = new LocalDataStore();
        if (collect) {
            store.collect(item);
        } else {
            final String articleId = item.getId();
            store.uncollect(articleId);
            new Thread() {
                @Override
                public void run() {
                    try {
                        RestPool.getApiService().uncollectArticle(articleId);
                    } catch (Exception e) {
                        Logger.warn(TAG, "uncollect failed: " + articleId);
                        store.collect(item);
                        notifyCollectionChanged();
                    }
                }
            }.start();
        }
        notifyCollectionChanged();
    }

    public static void notifyCollectionChanged() {
        new LocalDataStore().notifyChanged();
    }
}
