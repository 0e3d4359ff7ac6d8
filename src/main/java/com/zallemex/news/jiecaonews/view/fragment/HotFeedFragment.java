/*
 * Shows the hottest-moments feed from "moments/hottest", with a header of topic entries taken from
 * the response's topics list. It follows the same cycle of cached replay, a first-page request
 * from onRefresh, and cursor-based onLoadMore appends. A refresh counts as successful when the
 * response has a non-empty list; its status code is not checked. Each successful refresh stores
 * the response's bucket, which later load-more requests send back. Both the cached replay and the
 * network result rebuild the topic header.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.UgcFeedAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCTopic;
import com.zallemex.news.jiecaonews.net.request.ProtoRequest;
import com.zallemex.news.jiecaonews.pojo.TopicItem;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.CacheAccess;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcContentActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcTopicDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class HotFeedFragment extends BaseUgcFragment {
    /**
     * Key for the cached first page, also passed to the adapter.
     */
    public static final String CACHE_KEY = "CACHE_HOT";
    /**
     * Header currently attached to the list; addTopicHeader removes it before adding a
     * replacement.
     */
    LinearLayout headerLayout;

    /**
     * Logs both analytics events each time the pager makes this page visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AnalyticsEvents.logEvent(getActivity(), "UGC_HOT_LIST_SHOWED");
            EventTracker.logEnd(getActivity(), "操友圈_最热_进入模块");
        }
    }

    private final String TAG = HotFeedFragment.class.getSimpleName();
    /**
     * Empty until a refresh succeeds; it is not restored from the cache, so load-more after only a
     * cached replay sends an empty bucket.
     */
    public String bucket = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ugc_feed_latest, container, false);
        // Inflated with no parent and attached as a list footer in onViewCreated.
        footerView = inflater.inflate(R.layout.load_more, null);
        ButterKnife.inject(this, view);
        de.greenrobot.event.EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_scheme_1_1,
                R.color.color_scheme_1_2,
                R.color.color_scheme_1_3,
                R.color.color_scheme_1_4);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The footer is added before setAdapter and kept hidden until onLoadMore.
        mListView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        // The adapter shares this list, so it must only be edited in place.
        items = new ArrayList<UgcContentItem>();
        adapter = new UgcFeedAdapter(items, getActivity(), CACHE_KEY, true, "热门列表", true);
        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(scrollListener);
        mListView.setFooterDividersEnabled(false);
        mListView.setOnItemClickListener(this);
        // The cache must exist before onRefresh, because onRefreshRequested reads it.
        contentCache = new CacheAccess.CacheManager.Builder().build(getActivity());
        mSwipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    /**
     * Redraws the current items when the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onLoadMore() {
        EventTracker.logEnd(getActivity(), "操友圈_最热_加载更多");
        loading = true;
        footerView.setVisibility(View.VISIBLE);
        // hideLoading runs in both callbacks so the loading state is reset whether the page
        // arrives or fails.
        ProtoRequest request = new ProtoRequest<PBAboutUGCMoment.PBUGCMomentResponse>(
                1,
                PBAboutUGCMoment.PBUGCMomentResponse.class,
                AppConfig.UGC_HOST + "moments/hottest",
                new com.android.volley.Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
                    @Override
                    public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse response) {
                        // Results are appended without a status or visibility check.
                        items.addAll(UgcContentItem.parseMoments(response));
                        adapter.notifyDataSetChanged();
                        hideLoading();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        hideLoading();
                    }
                }
        );
        // The cursor is the last item's hotTime, or "0" when the list is empty; bucket keeps the
        // paging within the set chosen by the last refresh.
        String time;
        if (items.size() == 0) {
            time = "0";
        } else {
            time = items.get(items.size() - 1).hotTime;
        }
        request.addParams("status", "1", "size", String.valueOf(20), "time", time, "bucket", bucket,
                "version", String.valueOf(2));
        ImageLoader.getRequestManager().add(request);
    }

    /**
     * Position 0 is the header when one is attached, and other positions are shifted by the header
     * count. Only sourceType 0 or 3 opens the content screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListView.getHeaderViewsCount() <= 0
                || (position != 0)) {
            position = position - mListView.getHeaderViewsCount();
            // The load-more footer sits after the last item
            if (position < items.size()
                    && (items.get(position).sourceType == 0 || items.get(position).sourceType == 3)) {
                UgcContentActivity.start(getActivity(), items.get(position), "热门列表");
            }
        }
    }

    /**
     * Unlike a fetch that returns nothing, a cache miss leaves the items, the header and the
     * adapter untouched.
     */
    @Override
    protected void onRefreshRequested() {
        response = contentCache.get(CACHE_KEY);
        if (response != null) {
            items.clear();
            items.addAll(UgcContentItem.parseMoments(response));
            addTopicHeader(response.getTopicsList());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list header with one row per topic, plus a "more channels" link when there is
     * at least one topic.
     */
    private void addTopicHeader(List<PBAboutUGCTopic.PBUgcTopic> headList) {
        if (headerLayout != null) {
            mListView.removeHeaderView(headerLayout);
        }
        headerLayout = new LinearLayout(getActivity());
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        headerLayout.setLayoutParams(layoutParams);
        headerLayout.setOrientation(LinearLayout.VERTICAL);

        // The header background is white from resources, while the link below is themed through
        // the skin manager.
        headerLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        for (final PBAboutUGCTopic.PBUgcTopic ugcTopic : headList) {

            final TopicItem item = TopicItem.fromProto(ugcTopic);
            // Inflated against the header so the row gets its layout parameters, but not attached
            // until addView.
            View topic = LayoutInflater.from(getActivity()).inflate(R.layout.layout_topic_item, headerLayout, false);
            ImageView topicIcon = (ImageView) topic.findViewById(R.id.iv_topic);
            ImageOptions.display(item.getIcon(), topicIcon, ImageOptions.circleOptions());
            TextView topicName = (TextView) topic.findViewById(R.id.tv_topic);
            topicName.setText(item.getName());

            headerLayout.addView(topic);
            topic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.logEventWithPairs(getActivity(), "操友圏_进入频道", "入口", "热门频道");
                    // The topic id is turned into a string by concatenating it with an empty
                    // string.
                    UgcTopicDetailActivity.startFromId(getActivity(), "" + item.getId());
                }
            });
        }
        if (headList != null && headList.size() != 0) {
            TextView moreTopic = new TextView(getActivity());
            moreTopic.setText("更多频道");
            moreTopic.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            moreTopic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.zallemex.news.jiecaonews.view.activity.UgcTopicActivity.start(getActivity());
                    AnalyticsEvents.logEvent(getActivity(), "UGC_TOPIC_ENTRANCE_CLICKED");
                    EventTracker.logEnd(getActivity(), "操友圏_进入频道列表");
                }
            });
            // Registers the link with the skin manager so its background and text color follow
            // theme changes; the cast requires the hosting context to implement IDynamicNewView.
            com.skin.manager.attr.DynamicAttrBuilder ViewAttacher = new com.skin.manager.attr.DynamicAttrBuilder(getActivity(), moreTopic);
            ViewAttacher.add(com.skin.manager.attr.AttrType.BACKGROUD, R.color.sk_ugc_content_divider);
            ViewAttacher.add(com.skin.manager.attr.AttrType.TEXT_COLOR, R.color.sk_ugc_more_channel);
            com.skin.manager.SettingsManager.getInstance().dynamicAddView((com.skin.manager.listener.IDynamicNewView) getContext(), ViewAttacher.build());
            // Padding values are raw pixels.
            moreTopic.setPadding(10, 30, 40, 10);
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            headerLayout.addView(moreTopic, mLayoutParams);
        }

        // The header is attached even when there are no topics, which leaves an empty white row.
        mListView.addHeaderView(headerLayout);
    }

    @Override
    public void onRefresh() {
        EventTracker.logEnd(getActivity(), "操友圈_最热_刷新");
        // Shows cached content before the network result.
        onRefreshRequested();
        ProtoRequest request = new ProtoRequest<PBAboutUGCMoment.PBUGCMomentResponse>(
                1,
                PBAboutUGCMoment.PBUGCMomentResponse.class,
                AppConfig.UGC_HOST + "moments/hottest",
                new com.android.volley.Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
                    @Override
                    public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse response) {
                        // The spinner is cleared before the visibility check, so it stops even if
                        // the result is dropped.
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (isVisible()) {
                            // An empty or null result keeps the current items, header, cache and
                            // bucket, and only redraws.
                            if (response != null && response.getJcdataList().size() != 0) {
                                bucket = response.getBucket();
                                contentCache.put(CACHE_KEY, response);
                                items.clear();
                                items.addAll(UgcContentItem.parseMoments(response));
                                addTopicHeader(response.getTopicsList());
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
        // The first page is requested with status "2", size 20 and time "0", with no bucket.
        request.addParams("status", "2", "size", String.valueOf(20), "time", "0");
        ImageLoader.getRequestManager().add(request);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the shared image memory cache once more than 50 items are loaded, and releases
        // the adapter's registration.
        if (items.size() > 50) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
        }
        if (adapter != null) {
            adapter.unregister();
        }
    }
}
