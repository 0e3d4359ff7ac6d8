package com.zallemex.news.jiecaonews.view.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.FeedListAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle;
import com.zallemex.news.jiecaonews.dto.pb.PbItemConverter;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.subscribe.TimeoutTask;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.fragment.SeriesBottomBarFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles of one series ("seriesId", "seriesName" extras), paged by publish time, with the
 * subscribe bar below.
 */
public class SeriesActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    private static final int PAGE_SIZE = 20;

    private long seriesId;
    private final List<FeedNewsItem> items = new ArrayList<FeedNewsItem>();
    private FeedListAdapter adapter;
    private SeriesLoadTask loadTask;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seriesId = getIntent().getLongExtra("seriesId", 0);
        String seriesName = getIntent().getStringExtra("seriesName");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(seriesName);
        }

        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new FeedListAdapter(this, items, "系列");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        if (savedInstanceState == null) {
            SeriesBottomBarFragment bottomBar = new SeriesBottomBarFragment();
            Bundle args = new Bundle();
            args.putLong("seriesId", seriesId);
            args.putString("seriesname", seriesName);
            bottomBar.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.bottom_container, bottomBar)
                    .commit();
        }

        load("1970-01-01 08:00:00", "true");
    }

    private void load(String time, String isAfter) {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        loadTask = new SeriesLoadTask();
        loadTask.executeCompat(time, isAfter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FeedNewsItem item = (FeedNewsItem) parent.getAdapter().getItem(position);
        if (item != null) {
            DetailArticle.start(this, item.toListItem(), "系列", 14);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && hasMore && !items.isEmpty()
                && view.getLastVisiblePosition() >= items.size() - 1) {
            load(items.get(items.size() - 1).publishTime, "false");
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AnalyticsEvents.logEvent(this, AnalyticsEvents.CLICK_SUB_SERIES_PAGE_BACK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return AnalyticsEvents.PAGE_SUB_SERIES;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_series;
    }

    private class SeriesLoadTask extends TimeoutTask<String, Void, List<FeedNewsItem>> {
        @Override
        protected List<FeedNewsItem> doInBackground(String... params) {
            try {
                PBAboutFeedArticle.PBFeedArticles articles = RestPool.getApiService().fetchSeriesList(
                        params[0], params[1], PAGE_SIZE, "1,2", String.valueOf(seriesId), null);
                List<FeedNewsItem> result = new ArrayList<FeedNewsItem>();
                for (PBAboutFeedArticle.PBFeedArticle article : articles.getArticlesList()) {
                    result.add(PbItemConverter.toFeedNewsItem(article));
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<FeedNewsItem> result) {
            if (result == null) {
                ToastUtils.showTip(SeriesActivity.this, R.string.load_failed);
                return;
            }
            hasMore = result.size() >= PAGE_SIZE;
            items.addAll(result);
            adapter.notifyDataSetChanged();
        }
    }
}
