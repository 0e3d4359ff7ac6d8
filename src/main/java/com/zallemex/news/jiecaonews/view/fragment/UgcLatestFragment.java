/*
 * Shows the newest user-posted moments in a list with pull-to-refresh and a load-more footer,
 * fetched as protobuf responses from the moments/latest endpoint. A refresh first shows the
 * response cached under LATEST_CACHE_KEY, then requests the first page. When that page holds any
 * moments, it is cached and replaces the list. After each replacement, mergeItems removes rows
 * that are not of sourceType 0 or that duplicate stored failed posts, then puts the failed posts
 * on top. Load-more appends the page older than the last row's publishTime, and EventBus messages
 * remove rows, show toasts, scroll or reload.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.greenrobot.event.EventBus;
import butterknife.ButterKnife;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.UgcFeedAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.net.request.ProtoRequest;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.CacheAccess;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UgcItemStore;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.view.activity.UgcContentActivity;

import java.util.ArrayList;
import java.util.List;

public class UgcLatestFragment extends BaseUgcFragment {

    private final String TAG = UgcLatestFragment.class.getSimpleName();

    /**
     * Names the cache entry that holds the last non-empty first page; the same key is handed to
     * UgcFeedAdapter.
     */
    public static final String LATEST_CACHE_KEY = "UGC_LATEST";

    CacheAccess.CacheManager cache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ugc_feed_latest,
                container, false);
        // The footer is inflated without a parent and stays hidden except while a load-more
        // request is running.
        footerView = inflater.inflate(R.layout.load_more, null);
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_scheme_1_1, R.color.color_scheme_1_2,
                R.color.color_scheme_1_3, R.color.color_scheme_1_4);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mListView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        // The list, cache and adapter are created before onRefresh is called below, because
        // onRefreshRequested reads the cache and writes to items and the adapter.
        items = new ArrayList<>();
        cache = new CacheAccess.CacheManager.Builder().build(getActivity());
        adapter = new UgcFeedAdapter(items, getActivity(), LATEST_CACHE_KEY, true, "最新列表", true);
        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(scrollListener);
        mListView.setFooterDividersEnabled(false);
        mListView.setOnItemClickListener(this);
        mSwipeRefreshLayout.setRefreshing(true);
        onRefresh();
        // Registration follows the first refresh, so bus events are handled only from this point
        // on.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the page only redraws rows; no data is reloaded.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AnalyticsEvents.logEvent(getActivity(), "UGC_LATEST_LIST_SHOWED");
            EventTracker.logEnd(getActivity(), "操友圈_最新_进入模块");
        }
    }

    /**
     * This handler is delivered on a background thread, so the removal is posted to the UI thread
     * before the adapter is changed.
     */
    public void onEventBackgroundThread(final UgcContentItem item) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.removeItem(item);
            }
        });

    }

    public void onEventMainThread(EventMessage message) {
        // Type 5 toasts the message text, type 1 scrolls to the top and type 6 reloads. Any other
        // type is ignored.
        if (message.type == 5) {
            ToastUtils.showShortToast(getActivity(), message.msg);
        } else if (message.type == 1) {
            mListView.setSelection(0);
        }else if (message.type == 6){
            onRefresh();
        }
    }

    @Override
    public void onRefreshRequested() {
        // Showing the cached first page fills the list before the network reply arrives; with no
        // cache entry the current rows are kept.
        response = cache.get(LATEST_CACHE_KEY);
        if (response != null) {
            items.clear();
            items.addAll(UgcContentItem.parseMoments(response));
        }
        // mergeItems runs even without a cached response, so stored failed posts still appear at
        // the top.
        mergeItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        EventTracker.logEnd(getActivity(), "操友圈_最新_刷新");
        // The store is reloaded before onRefreshRequested so that mergeItems works on the current
        // failed posts.
        UgcItemStore.getInstance().reload();
        onRefreshRequested();
        ProtoRequest<PBAboutUGCMoment.PBUGCMomentResponse> protoRequest = new ProtoRequest<>(1,
                PBAboutUGCMoment.PBUGCMomentResponse.class,
                AppConfig.ugcHost + "moments/latest", new Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
            @Override
            public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse pbUGCMomentResponse) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A null or empty reply leaves the cache and the fetched rows as they were, and
                // only re-merges the failed posts.
                if (pbUGCMomentResponse == null || pbUGCMomentResponse.getJcdataList().size() == 0) {
                    mergeItems();
                    adapter.notifyDataSetChanged();
                    return;
                }
                // The reply is cached before the list is rebuilt, so the next refresh starts by
                // showing this page.
                cache.put(LATEST_CACHE_KEY, pbUGCMomentResponse);
                items.clear();
                items.addAll(UgcContentItem.parseMoments(pbUGCMomentResponse));
                mergeItems();
                adapter.notifyDataSetChanged();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        // The first page is requested with status 2 and time 0, while load-more sends status 1 and
        // a time cursor.
        protoRequest.addParams("status", "2",
                "size", String.valueOf(20), "time", "0");

        ImageLoader.getRequestManager().add(protoRequest);
    }

    // Drops non-created items and duplicates of stored failed items, then puts the failed items on top
    private void mergeItems() {
        List<UgcContentItem> failedItems = UgcItemStore.getInstance().getFailedItems();
        List<UgcContentItem> sameItems = new ArrayList<>();
        for (UgcContentItem item : items) {
            if (item.sourceType != 0) {
                sameItems.add(item);
            }
            for (UgcContentItem failedItem : failedItems) {
                if (item.content.equals(failedItem.content)) {
                    sameItems.add(item);
                }
            }
        }
        // An item can be listed twice, for a non-zero sourceType and a content match; removeAll
        // drops it either way.
        items.removeAll(sameItems);
        // Example: items A (sourceType 0), B (sourceType 3) and C, whose content equals failed
        // item F1, with failed items F1 and F2. B and C are removed, then F1 and F2 are each
        // inserted at index 0, giving F2, F1, A. Failed items therefore end up in reverse store
        // order.
        for (UgcContentItem item : failedItems) {
            items.add(0, item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row's position equals items.size(), so clicks on it are ignored.
        if (position >= items.size()) {
            return;
        }
        AnalyticsEvents.logEvent(getActivity(), "UGC_LIST_ITEM_CLICKED");
        // sourceType 0 opens the content screen with the whole item and sourceType 3 opens it by
        // id; rows of any other type do nothing.
        if (items.get(position).sourceType == 0) {
            UgcContentActivity.start(getActivity(), items.get(position), "最新列表");
        } else if (items.get(position).sourceType == 3) {
            UgcContentActivity.createView(getActivity(), items.get(position).id, "最新列表");
        }
    }

    @Override
    public void onLoadMore() {
        EventTracker.logEnd(getActivity(), "操友圈_最新_加载更多");
        // Both callbacks call hideLoading, which ends this loading state whether the page arrives
        // or fails.
        loading = true;
        footerView.setVisibility(View.VISIBLE);
        ProtoRequest<PBAboutUGCMoment.PBUGCMomentResponse> protoRequest = new ProtoRequest<>(1,
                PBAboutUGCMoment.PBUGCMomentResponse.class,
                AppConfig.ugcHost + "moments/latest", new Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
            @Override
            public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse pbUGCMomentResponse) {
                // Rows are appended as received, without the caching or mergeItems step used on
                // refresh.
                items.addAll(UgcContentItem.parseMoments(pbUGCMomentResponse));
                adapter.notifyDataSetChanged();
                hideLoading();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoading();
            }
        });
        String time;
        // The time cursor is the last row's publishTime, or "0" when the list is empty, the same
        // value a refresh sends.
        if (items.size() == 0) {
            time = "0";
        } else {
            time = items.get(items.size() - 1).publishTime;
        }
        protoRequest.addParams("status", "1", "size", String.valueOf(20),
                "time", time);
        ImageLoader.getRequestManager().add(protoRequest);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Above 50 rows, the Universal Image Loader memory cache is cleared when the page stops;
        // the adapter is unregistered on every stop.
        if (items.size() > 50) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
        }
        if (adapter != null) {
            adapter.unregister();
        }
    }
}
