/*
 * Ranking feed page built on BaseFeedFragment. It supplies the feed key and category 12 and
 * creates RankFeedTask loads of 20 items, each anchored on the duration field of an already loaded
 * item. Refresh cancels any unfinished task and anchors on the first item; load-more anchors on
 * the last item. This fragment receives both results as the task callback, and each step logs an
 * analytics event.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.subscribe.RankFeedTask;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

public class RankFeedFragment extends BaseFeedFragment {
    private final String TAG = RankFeedFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AnalyticsEvents.logEvent(getActivity(), "PGC_HOT_LIST_PAGE_RESUME");
            EventTracker.logEnd(getActivity(), "PGC_排行_进入模块");
        }
    }

    @Override
    protected String getFeedKey() {
        return "rank_feed_tb";
    }

    @Override
    public int getCategoryId() {
        return 12;
    }

    @Override
    protected void refreshData() {
        // The refresh event is logged before the network check, so it is counted even when
        // offline.
        EventTracker.logEnd(getActivity(), "PGC_排行_刷新");
        super.refreshData();
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showNetworkError(getActivity());
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            // Only an unfinished task is cancelled before the refresh replaces it; a finished one
            // is simply replaced.
            if (presenter != null && presenter.getStatus() != AsyncTask.Status.FINISHED) {
                presenter.cancel(true);
            }
            // With no items the anchor stays 0; otherwise it is the first item's duration, for
            // example 3600 if items.get(0).duration is 3600.
            long anchor = 0;
            if (items != null && items.size() > 0) {
                anchor = items.get(0).duration;
            }
            // Refresh passes "true" and load-more passes "false" as the third argument; both
            // request 20 items.
            presenter = new RankFeedTask(getActivity(), anchor, String.valueOf(true), 20);
            presenter.setCallback(this);
            presenter.loadFeed();
        }
    }

    @Override
    protected void startLoadMore() {
        super.startLoadMore();
        EventTracker.logEnd(getActivity(), "PGC_排行_加载更多");
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showNetworkError(getActivity());
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            long anchor = 0;
            if (items != null && items.size() > 0) {
                // Load-more anchors on the last loaded item; it replaces presenter without
                // cancelling the previous one.
                anchor = items.get(items.size() - 1).duration;
            }
            presenter = new RankFeedTask(getActivity(), anchor, String.valueOf(false), 20);
            presenter.setCallback(this);
            presenter.loadFeed();
        }
    }
}
