/*
 * Shows a list of UGC topics fetched from a protobuf REST service, with pull-to-refresh and a tap
 * that opens a topic's detail screen. initViews backs the adapter with the topics list and starts
 * the first load. The first load and each pull call loadTopics, whose callback replaces the list
 * contents and stops the refresh spinner.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallemex.news.jiecaonews.BaseActivity;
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

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Deprecated
public class UgcTopicActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {
    private static final String logTag = UgcTopicActivity.class.getSimpleName();
    private JiecaoSwipeRefreshLayout swipeRefreshLayout;
    private ListView topicList;

    private TopicListAdapter topicAdapter;
    private List<TopicItem> topics;

    private MenuItem audioMenuItem;

    public static void start(Activity activity) {
        Intent starter = new Intent(activity, UgcTopicActivity.class);
        activity.startActivity(starter);
    }

    @Override
    protected String getPageName() {
        return logTag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_topic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        swipeRefreshLayout = (JiecaoSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_scheme_1_1,
                R.color.color_scheme_1_2, R.color.color_scheme_1_3, R.color.color_scheme_1_4);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Shows the spinner for the first load, which starts at the end of initViews, and every
        // callback path turns it off.
        swipeRefreshLayout.setRefreshing(true);

        topicList = (ListView) findViewById(R.id.lv_topic);
        topicList.setOnItemClickListener(this);

        topics = new ArrayList<>();
        // The adapter shares the topics list, so filling it in place and calling
        // notifyDataSetChanged is enough to redraw.
        topicAdapter = new TopicListAdapter(this, topics);
        topicList.setAdapter(topicAdapter);

        loadTopics();
    }

    private void loadTopics() {
        // Retrofit 1 delivers these callbacks on the Android main thread, so the list and spinner
        // are updated directly.
        RestPool.createProtobufService().getTopics(new Callback() {
            @Override
            public void success(Object o, Response response) {
                // The callback is untyped, so the result is cast to the topic response type here.
                onTopicsLoaded((PBAboutUGCTopic.PBUGCTopicResponse) o, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                swipeRefreshLayout.setRefreshing(false);
                ToastUtils.showToast(UgcTopicActivity.this, "请稍后重试！");
                Logger.error(logTag, "服务器无响应,获取Topic失败！");
            }

            public void onTopicsLoaded(PBAboutUGCTopic.PBUGCTopicResponse topicResponse, Response response) {
                if(topicResponse != null){
                    PBAboutUGCStatus.PBUGCStatus status = topicResponse.getStatus();
                    // Status code 0 means success. Any other status is only logged, and the list
                    // keeps its previous contents.
                    if(status != null && status.getCode() == 0){
                        Logger.error(logTag, "获取Topic列表成功");
                        // A successful but empty response leaves the old topics in place instead
                        // of clearing them.
                        if (topicResponse.getTopicsCount() > 0) {
                            topics.clear();
                            List<PBAboutUGCTopic.PBUgcTopic> protoTopics = topicResponse.getTopicsList();
                            TopicItem topic;
                            for (PBAboutUGCTopic.PBUgcTopic protoTopic : protoTopics) {
                                topic = TopicItem.fromProto(protoTopic);
                                topics.add(topic);
                            }
                            topicAdapter.notifyDataSetChanged();
                        }
                    }else{
                        Logger.error(logTag, "从服务器获取Topic失败"+topicResponse.getStatus());
                    }
                }else{
                    Logger.error(logTag, "服务器无响应,获取Topic失败！");
                }

                // Reached on every path through onTopicsLoaded, so the spinner always stops once a
                // response arrives.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setTitle("所有频道");
    }

    @Override
    public void onRefresh() {
        // Each pull starts a new request and does not cancel any request already in progress.
        loadTopics();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        if (menu != null) {
            menu.clear();
        }
        // The menu is cleared and inflated again on every prepare call, so its items are never
        // duplicated.
        inflater.inflate(R.menu.topic, menu);

        // Kept so the audio item can be reached after the menu is built.
        audioMenuItem = menu.findItem(R.id.audio);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.audio:
                openCurrentAudio();
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventTracker.logEventWithPairs(this, "操友圈_进入频道", "入口", "频道列表");
        // position indexes topics directly because the adapter was built on that same list.
        UgcTopicDetailActivity.start(this, topics.get(position));
    }
}
