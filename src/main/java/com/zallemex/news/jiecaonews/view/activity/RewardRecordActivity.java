/*
 * Pages through the rewards of one target from RewardApi.getRewardHistory, PAGE_SIZE at a time,
 * adding the next page when the list is scrolled to its last row. The first request passes "0" as
 * the last id, and each later one passes the id of the last reward loaded. loading allows one
 * request at a time, and a page shorter than PAGE_SIZE ends paging. RewardAdapter draws each row
 * from the shared rewards list.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.feed.ListViewHolder;
import com.zallemex.news.jiecaonews.api.RewardApi;
import com.zallemex.news.jiecaonews.pojo.RewardItem;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * All rewards of one target ("targetType", "targetId" extras), paged by the id of the last reward.
 */
public class RewardRecordActivity extends BaseActivity implements AbsListView.OnScrollListener {

    /**
     * A page with fewer entries than this is treated as the last one.
     */
    private static final int PAGE_SIZE = 20;

    private int targetType;
    private String targetId;
    private final List<RewardItem> rewards = new ArrayList<RewardItem>();
    private BaseAdapter adapter;
    private Subscription subscription;
    private boolean loading;
    private boolean hasMore = true;

    public static void start(Context context, int targetType, String targetId) {
        Intent intent = new Intent(context, RewardRecordActivity.class);
        intent.putExtra("targetType", targetType);
        intent.putExtra("targetId", targetId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 1 when the extra is missing, the same value RewardPayActivity sends as its
        // target type.
        targetType = getIntent().getIntExtra("targetType", 1);
        targetId = getIntent().getStringExtra("targetId");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new RewardAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        // The first page is requested with "0" as the last id.
        load("0");
    }

    private void load(String lastId) {
        if (loading) {
            return;
        }
        loading = true;
        // Replaces the previous subscription; because of the loading guard, that one has already
        // answered.
        subscription = RewardApi.getRewardHistory(targetType, targetId, PAGE_SIZE, lastId)
                .subscribe(new Action1<List<RewardItem>>() {
                    @Override
                    public void call(List<RewardItem> items) {
                        loading = false;
                        // For example, 20 items keep hasMore true, while 13 items or a null list
                        // set it to false. A full final page therefore costs one more request,
                        // which ends paging once it comes back short.
                        if (items == null || items.size() < PAGE_SIZE) {
                            hasMore = false;
                        }
                        if (items != null) {
                            rewards.addAll(items);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Cleared on error too; hasMore stays as it was, so the next scroll stop
                        // at the end retries.
                        loading = false;
                        ToastUtils.showTip(RewardRecordActivity.this, R.string.load_failed);
                    }
                });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // This fires only when scrolling stops with the last loaded row on screen. For example,
        // with 40 rewards, a last visible position of 39 loads the page after rewards[39].id.
        if (scrollState == SCROLL_STATE_IDLE && hasMore && !rewards.isEmpty()
                && view.getLastVisiblePosition() >= rewards.size() - 1) {
            load(rewards.get(rewards.size() - 1).id);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return AnalyticsEvents.PAGE_REOARD_RECORD;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reward_record;
    }

    private class RewardAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rewards.size();
        }

        @Override
        public Object getItem(int position) {
            return rewards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder holder = ListViewHolder.obtain(RewardRecordActivity.this, convertView, parent,
                    R.layout.layout_ugc_rewards_item, position);
            RewardItem reward = rewards.get(position);
            // A reward without a rewarder gets a null image URL and an empty nickname instead of
            // failing.
            ImageOptions.display(reward.rewarder == null ? null : reward.rewarder.icon,
                    (ImageView) holder.findView(R.id.avatar), ImageOptions.circleOptions());
            ((TextView) holder.findView(R.id.user_nickname))
                    .setText(reward.rewarder == null ? "" : reward.rewarder.nickname);
            ((TextView) holder.findView(R.id.time)).setText(reward.rewardTime);
            ((TextView) holder.findView(R.id.amount)).setText(reward.amount / 100.0 + "元");
            TextView message = holder.findView(R.id.message);
            // Rows with an empty message hide the message view; it is set on every call because
            // rows are recycled.
            message.setVisibility(TextUtils.isEmpty(reward.message) ? View.GONE : View.VISIBLE);
            message.setText(reward.message);
            return holder.getConvertView();
        }
    }
}
