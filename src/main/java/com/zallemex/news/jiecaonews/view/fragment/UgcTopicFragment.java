/*
 * Shows the list of UGC topics fetched through a Retrofit protobuf service, and pull-to-refresh
 * runs the same load again. Results are written into the topics list that TopicListAdapter
 * displays, so clearing and refilling it and then calling notifyDataSetChanged updates the view.
 * The list is replaced only when the reply's status code is 0 and it has at least one topic; any
 * other result keeps the old rows and is logged. Tapping a row logs an event and opens the topic
 * detail screen for that item.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.TopicListAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCTopic;
import com.zallemex.news.jiecaonews.pojo.TopicItem;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.view.JiecaoSwipeRefreshLayout;
import com.zallemex.news.jiecaonews.view.activity.UgcTopicDetailActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UgcTopicFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private static final String TAG = UgcTopicFragment.class.getSimpleName();

    private JiecaoSwipeRefreshLayout swipeRefreshLayout;

    private ListView topicList;

    private List<TopicItem> topics;

    private TopicListAdapter adapter;

    private MenuItem menuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_topic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = (JiecaoSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_scheme_1_1, R.color.color_scheme_1_2,
                R.color.color_scheme_1_3, R.color.color_scheme_1_4);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner is started before the first load, and every callback path of loadTopics
        // stops it.
        swipeRefreshLayout.setRefreshing(true);
        topicList = (ListView) view.findViewById(R.id.lv_topic);
        topicList.setOnItemClickListener(this);
        topics = new ArrayList<>();
        // The adapter is given the topics list itself, so the callback can refill this same list
        // instead of handing over a new one.
        adapter = new TopicListAdapter(getActivity(), topics);
        topicList.setAdapter(adapter);
        loadTopics();
    }

    private void loadTopics() {
        // Retrofit 1 runs these callbacks on the Android main thread by default, so views are
        // touched directly.
        RestPool.createProtobufService().getTopics(new Callback<PBAboutUGCTopic.PBUGCTopicResponse>() {
            @Override
            public void success(PBAboutUGCTopic.PBUGCTopicResponse pbugcTopicResponse, Response response) {
                if (pbugcTopicResponse != null) {
                    PBAboutUGCStatus.PBUGCStatus status = pbugcTopicResponse.getStatus();
                    // A status code of 0 marks success; any other code, or a missing status, keeps
                    // the old rows and logs the status.
                    if (status != null && status.getCode() == 0) {
                        Logger.error(TAG, "获取Topic列表成功");
                        // A reply with zero topics also keeps the old rows rather than emptying
                        // the list.
                        if (pbugcTopicResponse.getTopicsCount() > 0) {
                            topics.clear();
                            for (PBAboutUGCTopic.PBUgcTopic pbUgcTopic : pbugcTopicResponse.getTopicsList()) {
                                TopicItem topicItem = TopicItem.fromProto(pbUgcTopic);
                                topics.add(topicItem);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Logger.error(TAG, "从服务器获取Topic失败" + pbugcTopicResponse.getStatus());
                    }
                } else {
                    Logger.error(TAG, "服务器无响应,获取Topic失败！");
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                swipeRefreshLayout.setRefreshing(false);
                // Only a transport failure shows a toast; a bad status or an empty reply is only
                // logged.
                ToastUtils.showTipLong(getActivity(), "请稍后重试！");
                Logger.error(TAG, "服务器无响应,获取Topic失败！");
            }
        });
    }

    @Override
    public void onRefresh() {
        loadTopics();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventTracker.logEventWithPairs(getActivity(), "操友圏_进入频道", "入口", "频道列表");
        // No header or footer is added to this list, so the click position indexes topics
        // directly.
        TopicItem item = topics.get(position);
        UgcTopicDetailActivity.start(getActivity(), item);
    }
}
