/*
 * Loader that reads collected articles from LocalDataStore on a worker thread, passing ids through
 * unchanged.
 */
package com.zallemex.news.jiecaonews.subscribe;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;

import java.util.ArrayList;

/**
 * Loads the locally stored collected articles; ids null means all of them.
 */
public class NewsItemLoader extends AsyncTaskLoader<ArrayList<FeedNewsItem>> {
    private final ArrayList<String> ids;

    public NewsItemLoader(Context context, int loaderId, ArrayList<String> ids) {
        super(context);
        this.ids = ids;
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh load every time the loader starts, so each start rereads the store
        // instead of reusing an earlier result.
        forceLoad();
    }

    @Override
    public ArrayList<FeedNewsItem> loadInBackground() {
        return new LocalDataStore().loadCollection(ids);
    }
}
