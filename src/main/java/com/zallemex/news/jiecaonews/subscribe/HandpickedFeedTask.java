/*
 * Loads one page of the handpicked feed for a channel through the shared REST API service. Callers
 * set the query values on the nested Builder and call build(). The resulting task keeps them in
 * fields, and fetchArticles() passes them to the API call in the order channel, cursor, page size,
 * last feed id, source. The cache key is a constant, so it is the same for every channel and page.
 */
package com.zallemex.news.jiecaonews.subscribe;

import android.content.Context;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle;
import com.zallemex.news.jiecaonews.rest.RestPool;

public class HandpickedFeedTask extends FeedLoadTask {
    private Context context;
    private String channelId;
    private String cursor;
    private String lastFeedId;
    private int pageSize;
    private String source;

    /**
     * Values that are not set keep Java defaults: null for the strings and 0 for pageSize. build()
     * passes them through unchanged.
     */
    public static class Builder {
        private Context context;
        private String channelId;
        private String cursor;
        private String lastFeedId;
        private int pageSize;
        private String source;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setCursor(String cursor) {
            this.cursor = cursor;
            return this;
        }

        public Builder setLastFeedId(String lastFeedId) {
            this.lastFeedId = lastFeedId;
            return this;
        }

        public Builder setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public HandpickedFeedTask build() {
            return new HandpickedFeedTask(context, channelId, cursor,
                    lastFeedId, pageSize, source);
        }
    }

    /**
     * Protected, so outside this package only subclasses can call it; other callers use Builder.
     * The context goes to the superclass and is also kept here.
     */
    protected HandpickedFeedTask(Context context, String channelId,
            String cursor, String lastFeedId, int pageSize, String source) {
        super(context);
        this.context = context;
        this.channelId = channelId;
        this.cursor = cursor;
        this.lastFeedId = lastFeedId;
        this.pageSize = pageSize;
        this.source = source;
    }

    @Override
    protected PBAboutFeedArticle.PBFeedArticles fetchArticles() {
        return RestPool.getApiService().fetchHandedpickFeedList(channelId,
                cursor, pageSize, lastFeedId, source);
    }

    @Override
    protected String getCacheKey() {
        return "handpicked_feed_tb";
    }
}
