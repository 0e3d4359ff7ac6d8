package com.zallemex.news.jiecaonews.view.fragment;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.FeedListAdapter;
import com.zallemex.news.jiecaonews.adapters.feed.FeedItemHolder;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle;
import com.zallemex.news.jiecaonews.dto.pb.PbItemConverter;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.service.MusicPreferences;
import com.zallemex.news.jiecaonews.subscribe.NewsItemLoader;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.ArticleHistory;
import com.zallemex.news.jiecaonews.util.CollectionSyncUtils;
import com.zallemex.news.jiecaonews.util.HttpUtil;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.LockedArticles;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.service.DataService;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheManager;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheUrlResolver;
import com.zallemex.news.jiecaonews.view.DetailArticle;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's collected articles. It first fills the list from loader 100, then syncs with
 * the server through CollectionFetchTask, sending any locally pending article ids.
 */
public class CollectionFragment extends Fragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = CollectionFragment.class.getSimpleName();

    private FeedListAdapter adapter;

    private ListView listView;

    private SwipeRefreshLayout refreshLayout;

    private CollectionFetchTask loadTask;

    private ArrayList<FeedNewsItem> items = new ArrayList<>();

    private View emptyView;

    private LocalDataStore dataStore;

    private CacheManager cache;

    /**
     * Play-state broadcasts only trigger a redraw, so rows can update their play indicators
     * without reloading data.
     */
    private BroadcastReceiver playStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "receive play status changes" + intent.getAction());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showItems(loader, (ArrayList<FeedNewsItem>) data);
    }

    /**
     * This is called on every onResume and undone in onPause. The two must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private void registerPlayStatusReceiver() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.zallemex.news.jiecaonews.action.NOTIFYPAUSED");
        ifilter.addAction("com.zallemex.news.jiecaonews.action.NOTIFYPLAYING");
        ifilter.addAction("com.zallemex.news.jiecaonews.action.COMPLETION");
        getActivity().registerReceiver(playStatusReceiver, ifilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.fragment_collection, null);

        listView = (ListView) viewRoot.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) viewRoot.findViewById(R.id.swipe_refresh_layout);
        emptyView = viewRoot.findViewById(R.id.empty);

        refreshLayout.setColorSchemeResources(R.color.color_scheme_1_1, R.color.color_scheme_1_2,
                R.color.color_scheme_1_3, R.color.color_scheme_1_4);

        refreshLayout.setOnRefreshListener(this);

        cache = new CacheManager.Builder().build(getContext());

        // Id 100 must match the case in showItems; a result from any other id fills nothing. The
        // activity's framework LoaderManager is used, not the fragment's.
        getActivity().getLoaderManager().initLoader(100, null, this);

        return viewRoot;
    }

    @Override
    public Loader<ArrayList<FeedNewsItem>> onCreateLoader(int id, Bundle args) {

        // Args are null from initLoader above, so the loader receives a null id list.
        return new NewsItemLoader(getActivity(), id, args == null ? null : args.getStringArrayList("id"));
    }

    /**
     * Only a non-empty loader result replaces the current items; a null or empty result keeps what
     * is shown. Every call ends with onRefresh, so each finished load also starts a server sync.
     */
    public void showItems(Loader<ArrayList<FeedNewsItem>> loader, ArrayList<FeedNewsItem> items) {

        switch (loader.getId()) {
            case 100:
                if (items != null && items.size() > 0) {
                    this.items.clear();
                    this.items.addAll(items);
                }
                if (this.items.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                if (adapter == null) {
                    // The adapter is created once over this.items. Later updates mutate that same
                    // list and notify, so the field must not be reassigned.
                    adapter = new FeedListAdapter(getActivity(), this.items, CollectionFragment.class
                            .getSimpleName());
                    listView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long longId) {
                        Logger.debug("CollectionActivity", "clicked id=" + longId + ", position=" + position);

                        if (longId >= -1) {

                            FeedNewsItem news = (FeedNewsItem) parent.getItemAtPosition(position);

                            if (news == null) {
                                Logger.error(TAG, "点击处未获取到item");
                                return;
                            }

                            // Articles that are not playable, or are unlocked, open the detail page
                            // and are marked read. Playable, locked ones forward the click to the
                            // row's share container.
                            if (!news.playable || LockedArticles.isArticleUnlocked(news.id)) {
                                if (!TextUtils.isEmpty(news.mediaShareUrl)) {
                                    MusicPreferences.getInstance(getActivity()).setPlayType(0x113);
                                }
                                DetailArticle.start(getActivity(), news
                                        .toListItem(), "我的收藏");

                                // Restyling the row's holder right away shows the read state
                                // without rebuilding the list.
                                ArticleHistory.getInstance(getContext()).add(news.id);
                                FeedItemHolder holder = (FeedItemHolder) view.getTag();
                                if (holder != null) {
                                    holder.applyReadState(getContext(), news);
                                }
                            } else {

                                clickShareContainer(view);
                            }
                        }

                    }
                });
                break;
        }

        onRefresh();

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Does nothing if the row has no share_container.
     */
    private void clickShareContainer(View view) {
        View shareContainer = view.findViewById(R.id.share_container);
        if (shareContainer != null) {
            shareContainer.performClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerPlayStatusReceiver();
        AnalyticsEvents.logEvent(getActivity(), "COLLECTION_PAGE_RESUME");

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }

        ActionBar abar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (abar != null) {
            abar.setTitle("我收藏的");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(playStatusReceiver);
    }

    @Override
    public void onRefresh() {

        // Cancelling with true means the old task's onPostExecute is skipped, so only the newest
        // request updates the list.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (dataStore == null) {
            dataStore = new LocalDataStore();
        }

        loadTask = new CollectionFetchTask(getActivity());

        // Only one list is passed, so the request can carry add_ids but no del_ids. With no
        // pending ids, the task runs with no params and the URL has no query.
        ArrayList<String> articleIds = dataStore.getPendingIds();
        if (articleIds != null && articleIds.size() > 0) {

            // The spinner is shown only when pending ids are uploaded.
            refreshLayout.setRefreshing(true);
            loadTask.execute(articleIds);
        } else {
            loadTask.execute();
        }
    }

    private class CollectionFetchTask extends AsyncTask<ArrayList<String>, Void, ArrayList<FeedNewsItem>> {

        private Context context;

        public CollectionFetchTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<FeedNewsItem> doInBackground(ArrayList<String>[] params) {
            return fetchArticles(params);
        }

        /**
         * Runs on the background thread. Returns an empty list for a response with no articles,
         * which clears the list, and null on a non-200 code or on any exception, which keeps it.
         */
        protected ArrayList<FeedNewsItem> fetchArticles(ArrayList<String>[] params) {
            String url = buildRequestUrl(params);

            HttpURLConnection conn = null;
            try {
                Logger.debug(TAG, url);
                conn = HttpUtil.openConnection(url);
                conn.setRequestProperty("Cookie", AccountManager2.getCookie());
                Logger.debug(TAG, AccountManager2.getUserAccount(context).toString());
                conn.connect();

                final int respCode = conn.getResponseCode();
                Logger.debug(TAG, "code:" + respCode);
                // Pending ids are cleared only after a 200 response, so a failed sync keeps them
                // for the next refresh.
                if (respCode == 200) {
                    // the protobuf response is parsed through its static parseFrom(InputStream)
                    Class<?> pbClazz = PBAboutFeedArticle.PBCollectFeedArticles.class;
                    // The first argument to invoke is ignored because parseFrom is static.
                    Method parseMethod = pbClazz.getDeclaredMethod("parseFrom", InputStream.class);
                    InputStream in = conn.getInputStream();
                    Object o;
                    try {
                        o = parseMethod.invoke(pbClazz, in);
                    } finally {
                        in.close();
                    }
                    PBAboutFeedArticle.PBCollectFeedArticles response = (PBAboutFeedArticle.PBCollectFeedArticles) o;
                    Logger.debug(TAG, response.toString());
                    dataStore.clearPendingIds();
                    // The cache is written before the count check, so an empty response still
                    // replaces the cached collection.
                    cache.save("CACHE_COLLECTION", response);
                    if (response != null && response.getArticlesCount() > 0) {
                        ArrayList<FeedNewsItem> newsItems = new ArrayList<>();
                        for (PBAboutFeedArticle.PBCollectFeedArticle article : response.getArticlesList()) {
                            newsItems.add(PbItemConverter.toFeedNewsItem(article));
                        }

                        // The local store is updated and listeners are notified only when the
                        // response has at least one article.
                        dataStore.saveArticles(response);
                        CollectionSyncUtils.notifyCollectionChanged();
                        return newsItems;
                    }
                    return new ArrayList<>();
                } else {
                    ToastUtils.showTip(getActivity(), R.string.fail_collect_article);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        }

        /**
         * For params [["a","b"],["c"]], this appends "?add_ids=a,b&del_ids=c" to collectSyncUrl.
         * With no params, the URL is returned unchanged. Each non-null list must be non-empty: on
         * an empty one lastIndexOf returns -1 and deleteCharAt throws.
         */
        private String buildRequestUrl(ArrayList<String>[] params) {
            StringBuilder builder = new StringBuilder(AppConfig.collectSyncUrl);
            if (params != null && params.length > 0) {
                builder.append("?");
                if (params[0] != null) {
                    builder.append("add_ids=");
                    Logger.debug(TAG, "add ids:");
                    for (String key : params[0]) {
                        builder.append(key).append(",");
                    }
                    // This drops the trailing comma, so "a,b," becomes "a,b".
                    builder.deleteCharAt(builder.lastIndexOf(","));

                    if (params.length > 1 && params[1] != null) {
                        builder.append("&");
                    }
                }

                if (params.length > 1 && params[1] != null) {
                    builder.append("del_ids=");
                    Logger.debug(TAG, "delete ids:");
                    for (String key : params[1]) {
                        builder.append(key).append(",");
                    }
                    builder.deleteCharAt(builder.lastIndexOf(","));
                }
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(ArrayList<FeedNewsItem> ps) {
            displayResult(ps);
        }

        protected void displayResult(ArrayList<FeedNewsItem> articles) {
            // The spinner is stopped before the detach check, so it never stays spinning.
            refreshLayout.setRefreshing(false);

            // The task can finish after the fragment has left its activity. In that case, touching
            // views or the adapter is skipped.
            if (getActivity() == null) {
                return;
            }

            if (articles != null) {
                items.clear();
                items.addAll(articles);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                emptyView.setVisibility(articles.isEmpty() ? View.VISIBLE : View.GONE);

                if (CacheUrlResolver.shouldCache(getActivity())) {
                    final List<String> urls = new ArrayList<String>(articles.size());
                    final String initialVer = KeyboardUtils.getVersionName(getActivity());
                    for (FeedNewsItem article: articles) {
                        urls.add(AppConfig.articleDetailUrl + "?id=" + article.id + "&v=" +
                                initialVer);
                    }
                    DataService.startOffline(getActivity(), urls.toArray(new String[urls.size()]));
                }
            }
        }

    }

}
