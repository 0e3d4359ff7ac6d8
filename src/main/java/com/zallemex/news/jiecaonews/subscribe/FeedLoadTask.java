/*
 * Base for feed page loaders: subclasses supply fetchArticles and getCacheKey, and loadFeed starts
 * the task through TimeoutTask's executeCompat. In the background, each fetched protobuf article
 * is converted into a FeedNewsItem. When there is at least one item, the list is saved under the
 * cache key. The result then reaches the callback on the main thread with fromCache false.
 */
package com.zallemex.news.jiecaonews.subscribe;

import android.content.Context;

import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle;
import com.zallemex.news.jiecaonews.dto.pb.PbItemConverter;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one feed page in the background, stores it in the feed table named by getCacheKey
 * and hands it to the callback. A failed fetch delivers null.
 */
public abstract class FeedLoadTask extends TimeoutTask<Void, Void, List<FeedNewsItem>> {
    private static final String TAG = FeedLoadTask.class.getSimpleName();

    public interface FeedCallback {
        void onFeedLoaded(List<FeedNewsItem> data, boolean fromCache);
    }

    private FeedCallback callback;

    protected FeedLoadTask(Context context) {
    }

    public void setCallback(FeedCallback callback) {
        this.callback = callback;
    }

    public void loadFeed(Void... params) {
        executeCompat(params);
    }

    protected abstract PBAboutFeedArticle.PBFeedArticles fetchArticles();

    protected abstract String getCacheKey();

    @Override
    protected List<FeedNewsItem> doInBackground(Void... params) {
        PBAboutFeedArticle.PBFeedArticles articles;
        try {
            // Any exception from the fetch is logged and turned into a null result, the same as a
            // null response.
            articles = fetchArticles();
        } catch (Exception e) {
            Logger.warn(TAG, "fetch feed failed: " + e.getMessage());
            return null;
        }
        if (articles == null) {
            return null;
        }
        List<FeedNewsItem> items = new ArrayList<FeedNewsItem>();
        for (PBAboutFeedArticle.PBFeedArticle article : articles.getArticlesList()) {
            items.add(PbItemConverter.toFeedNewsItem(article));
        }
        // An empty page is still returned to the callback but never passed to saveFeed.
        if (!items.isEmpty()) {
            new LocalDataStore().saveFeed(getCacheKey(), items);
        }
        return items;
    }

    @Override
    protected void onPostExecute(List<FeedNewsItem> items) {
        // Without a callback, the loaded items are dropped after saving.
        if (callback != null) {
            callback.onFeedLoaded(items, false);
        }
    }
}
