/*
 * Loads a ranking feed: fetchArticles() asks the shared API service for one page of the ranking
 * given by rankId and period, with pageSize items. Every instance uses the same fixed cache key.
 */
package com.zallemex.news.jiecaonews.subscribe;

import android.content.Context;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle;
import com.zallemex.news.jiecaonews.rest.RestPool;

public class RankFeedTask extends FeedLoadTask {
    private long rankId;
    private String period;
    private int pageSize;

    public RankFeedTask(Context context, long rankId, String period, int pageSize) {
        super(context);
        this.rankId = rankId;
        this.period = period;
        this.pageSize = pageSize;

    }

    @Override
    protected PBAboutFeedArticle.PBFeedArticles fetchArticles() {
        return RestPool.getApiService().fetchRankFeedList(rankId, period, pageSize);
    }

    @Override
    protected String getCacheKey() {
        return "rank_feed_tb";
    }
}
