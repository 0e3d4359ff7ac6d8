/*
 * Shows a video feed on top of BaseFeedFragment, loading protobuf article pages from
 * AppConfig.videoListUrl through ProtoRequest. Pull-to-refresh replaces the shared items list with
 * the first page, and load-more appends the page older than the last item's publishTime. Both
 * paths convert each PBFeedArticle into a FeedNewsItem with PbItemConverter, then call
 * notifyDataSetChanged on the inherited adapter. Event-bus messages of types 11 and 7 only redraw
 * rows. Entering, refreshing and loading more each log an EventTracker event.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle;
import com.zallemex.news.jiecaonews.dto.pb.PbItemConverter;
import com.zallemex.news.jiecaonews.net.request.ProtoRequest;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class PgcVideoFragment extends BaseFeedFragment{

    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getFeedKey() {
        return null;
    }

    @Override
    public int getCategoryId() {
        return 15;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs the entry event each time the page becomes visible, never when it is hidden.
        if(isVisibleToUser){
            EventTracker.logEnd(getActivity(),"PGC_视频_进入模块");
        }
    }

    /**
     * Types 11 and 7 (an article unlocked by a share) only redraw the rows. The data is left
     * unchanged.
     */
    public void onEventMainThread(EventMessage message){
        if(message.type == 11 || message.type == 7){
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    protected void refreshData() {
        super.refreshData();
        EventTracker.logEnd(getActivity(),"PGC_视频_刷新");
        // Without a network the spinner is stopped here and no request is sent, so the list keeps
        // its current rows.
        if(!NetworkUtil.isNetworkAvailable(getActivity())){
            ToastUtils.showNetworkError(getActivity());
            mSwipeRefreshLayout.setRefreshing(false);
        }else {
            ProtoRequest<PBAboutFeedArticle.PBFeedArticles> articlesProtoRequest = new ProtoRequest<PBAboutFeedArticle.PBFeedArticles>(1, PBAboutFeedArticle.PBFeedArticles.class, AppConfig.videoListUrl, new Listener<PBAboutFeedArticle.PBFeedArticles>() {
                @Override
                public void onResponse(PBAboutFeedArticle.PBFeedArticles feedArticles) {
                    // The spinner is stopped before the visibility check, so it stops even when
                    // the reply arrives after the fragment is hidden.
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (!isVisible()){
                        return;
                    }
                    // A null or empty page leaves the current items in place instead of blanking
                    // the list.
                    if (feedArticles != null && feedArticles.getArticlesCount() > 0) {
                        List<FeedNewsItem> feedNewsItems = new ArrayList<>();
                        for (PBAboutFeedArticle.PBFeedArticle dto : feedArticles.getArticlesList()) {
                            FeedNewsItem feedNewsItem = PbItemConverter.toFeedNewsItem(dto);
                            feedNewsItems.add(feedNewsItem);
                        }
                        // The old rows are cleared only after every article has been converted, so
                        // a refresh swaps the list in one step.
                        items.clear();
                        items.addAll(feedNewsItems);
                        adapter.notifyDataSetChanged();
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError s) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
            // addParams takes alternating keys and values; the fixed start time with is_after true
            // and size 20 asks for a first page of items of types 1 and 2.
            articlesProtoRequest.addParams("time","1970-01-01 08:00:00","is_after","true","size","20","types","1,2","ed","");
            ImageLoader.getRequestManager().add(articlesProtoRequest);
        }
    }

    @Override
    protected void startLoadMore() {
        super.startLoadMore();
        EventTracker.logEnd(getActivity(),"PGC_视频_加载更多");
        ProtoRequest<PBAboutFeedArticle.PBFeedArticles> articlesProtoRequest = new ProtoRequest<PBAboutFeedArticle.PBFeedArticles>(1, PBAboutFeedArticle.PBFeedArticles.class, AppConfig.videoListUrl, new Listener<PBAboutFeedArticle.PBFeedArticles>() {
            @Override
            public void onResponse(PBAboutFeedArticle.PBFeedArticles feedArticles) {
                // Even when the fragment is hidden, the loading indicator and loadingMore flag are
                // reset so that a later load-more is not blocked.
                if (!isVisible()){
                    stopLoading();
                    loadingMore = false;
                    return;
                }
                if (feedArticles != null && feedArticles.getArticlesCount() > 0) {
                    List<FeedNewsItem> feedNewsItems = new ArrayList<>();
                    for (PBAboutFeedArticle.PBFeedArticle dto : feedArticles.getArticlesList()) {
                        FeedNewsItem feedNewsItem = PbItemConverter.toFeedNewsItem(dto);
                        feedNewsItems.add(feedNewsItem);
                    }
                    // New rows are appended after the existing ones; nothing is cleared.
                    items.addAll(feedNewsItems);
                    adapter.notifyDataSetChanged();
                }
                // stopLoading and the flag reset run after both a non-empty and an empty page, and
                // again in the error listener.
                stopLoading();
                loadingMore = false;
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError s) {
                stopLoading();
                loadingMore = false;
            }
        });
        // The cursor is the last item's publishTime: with 40 items the 40th item's time is sent
        // with is_after false. An empty list falls back to the fixed start time that refresh uses.
        String lastItemTime = "1970-01-01 08:00:00";
        if(items != null && items.size() > 0){
            lastItemTime = items.get(items.size() - 1).publishTime;
        }
        articlesProtoRequest.addParams("time",lastItemTime,"is_after","false","size","20","types","1,2");
        ImageLoader.getRequestManager().add(articlesProtoRequest);
    }

}
