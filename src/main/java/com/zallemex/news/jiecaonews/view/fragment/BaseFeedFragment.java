/*
 * Shows a list of feed articles. On view creation it reads cached entries for getFeedKey() in a
 * LocalLoadTask and starts a refresh. Results reach onFeedLoaded, which replaces the list on a
 * refresh and appends while loadingMore is set. When an idle scroll rests on the last row,
 * startLoadMore raises that flag and shows the footer, and loadData is left to subclasses. Taps go
 * through handleItemClick, which gates locked or login-only items, sends ad types to downloads,
 * other apps or a browser, opens the rest in DetailArticle, and then marks the item read.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.FeedListAdapter;
import com.zallemex.news.jiecaonews.adapters.feed.FeedItemHolder;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.pojo.FeedAdItem;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.subscribe.ApkDownloadTask;
import com.zallemex.news.jiecaonews.subscribe.FeedLoadTask;
import com.zallemex.news.jiecaonews.subscribe.TimeoutTask;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.ArticleHistory;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheUrlResolver;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.HashUtil;
import com.zallemex.news.jiecaonews.util.LockedArticles;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.view.JiecaoSwipeRefreshLayout;
import com.zallemex.news.jiecaonews.util.view.LoginDialog;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.ScrollableFragment;
import com.zallemex.news.jiecaonews.view.activity.WebBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base list of feed articles with pull-to-refresh and load-more.
 */
public abstract class BaseFeedFragment
        extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, FeedLoadTask.FeedCallback, ScrollableFragment {

    protected final String logTag = BaseFeedFragment.class.getSimpleName();

    // =================== UI widgets
    @InjectView(R.id.listview)
    ListView mListView;
    @InjectView(R.id.swipe_refresh_layout)
    JiecaoSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * EventBus calls this by its onEvent naming convention while the fragment is registered; type
     * 1 jumps the list to its first row without animation, and other types are ignored.
     */
    public void onEvent(EventMessage eventMessage) {
        if (eventMessage.type == 1) {
            mListView.setSelection(0);
        }
    }

    // =================== sub-classes should override these methods.

    /**
     * Get feed key of this feed list; local data is loaded by this key.
     */
    protected abstract String getFeedKey();

    /**
     * Retrieve the category id.
     */
    public abstract int getCategoryId();

    // =================== member fields
    protected FeedListAdapter adapter;
    /**
     * Index of the last visible data row, computed in onScroll with header and footer counts
     * subtracted, and compared with adapter.getCount() - 1 to detect the end of the list.
     */
    private int lastVisibleIndex;
    /**
     * Rows of the list; onFeedLoaded clears it on a refresh and appends to it on a load-more, then
     * notifies the adapter.
     */
    protected List<FeedNewsItem> items;
    protected List<FeedNewsItem> cachedItems;
    protected boolean refreshing;
    View footerView;
    /**
     * True from startLoadMore until the next onFeedLoaded; it blocks a second load-more and tells
     * onFeedLoaded to append instead of replacing, while refreshData clears it so a refresh
     * replaces the list.
     */
    protected boolean loadingMore;
    protected FeedLoadTask presenter;
    /**
     * Created in onCreate, which runs before onCreateView starts the LocalLoadTask that reads from
     * it.
     */
    protected LocalDataStore localDataSource;

    /**
     * additional UI init operations called after view has been inflated.
     */
    protected void onViewInflated() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localDataSource = new LocalDataStore();
        // Registered here and unregistered in onDestroyView; a fragment coming back from the back
        // stack gets a new view without a new onCreate, which is why onCreateView registers again.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        ButterKnife.inject(this, view);
        // On first creation onCreate has already registered, and EventBus throws if the same
        // subscriber registers twice, so the check is needed.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }

        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_scheme_1_1, R.color.color_scheme_1_2,
                R.color.color_scheme_1_3, R.color.color_scheme_1_4);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        onViewInflated();

        mListView.setOnItemClickListener(this);
        // The footer is added before setAdapter, which older platform versions require, and stays
        // hidden until startLoadMore shows it.
        footerView = inflater.inflate(R.layout.load_more, null);
        mListView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);

        items = new ArrayList<>();
        adapter = new FeedListAdapter(getActivity(), items, getCategoryLabel());
        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(scrollListener);

        // The (Object[]) cast passes the String[] itself as the varargs array, so its runtime type
        // stays String[] and the (String[]) cast in LocalLoadTask.doInBackground succeeds.
        new LocalLoadTask().executeCompat((Object[]) new String[]{getFeedKey()});

        refreshData();
        return view;
    }

    @Override
    public void scrollToTopAndRefresh() {
        // mListView is null until onCreateView injects it, so a call before the view exists does
        // nothing.
        if (mListView != null) {
            mListView.smoothScrollToPosition(0);
            refreshData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause so the pair stays balanced; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        registerPlayStatusReceiver(getActivity());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(playStatusReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    /**
     * Redraws every row when a broadcast with the COMPLETION action arrives, so rows pick up any
     * changed state.
     */
    private BroadcastReceiver playStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "receive play status changes" + intent.getAction());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private void registerPlayStatusReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zallemex.news.jiecaonews.action.COMPLETION");
        context.registerReceiver(playStatusReceiver, intentFilter);
    }

    @Override
    public void onRefresh() {
        // Marks a user-started refresh before taking the same refreshData path as programmatic
        // refreshes.
        refreshing = true;
        refreshData();
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // adapter is the FeedListAdapter, not the list's header/footer wrapper, so lastItem
            // counts data rows only, and load-more fires only when scrolling comes to rest on that
            // row.
            int lastItem = adapter.getCount() - 1;
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (lastVisibleIndex == lastItem) {
                        if (!loadingMore) { // While it is loading more data, don't emit
                            startLoadMore();
                        }
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int headerViewsCount = ((ListView) view).getHeaderViewsCount();
            int footerViewsCount = ((ListView) view).getFooterViewsCount();
            // Example: 13 items with rows 5 to 12 and the footer visible give firstVisibleItem 5,
            // visibleItemCount 9, no headers and one footer, so 5 + 9 - 0 - 1 - 1 = 12, which
            // equals lastItem.
            lastVisibleIndex = firstVisibleItem + visibleItemCount - headerViewsCount - 1 - footerViewsCount;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // parent.getAdapter() is the list's wrapping adapter, so tapping the footer yields its
        // null data, and handleItemClick ignores that null.
        final FeedNewsItem item = (FeedNewsItem) parent.getAdapter().getItem(position);
        handleItemClick(view, item);
    }

    private void handleItemClick(View view, final FeedNewsItem item) {
        if (item == null) {
            return;
        }

        // if item is locked
        if (item.playCount == 1 && !LockedArticles.isArticleUnlocked(item.id)) {
            // When playCount is 1 and LockedArticles does not report the article as unlocked, the
            // tap becomes a click on the row's share control instead of opening the article.
            // Returning here also skips marking it read.
            performShareClick(view);
            return;
        } else if (item.playCount == 2 && !AccountManager2.getUserAccount(getContext()).isValid()) {
            // Items with playCount 2 need a valid account; without one the login dialog opens and
            // the click ends without marking the item read.
            LoginDialog.show(getActivity());
            return;
        }

        if (item.playable) {
            EventTracker.logEnd(getActivity(), "PGC_分享锁文章_点击");
        }

        // Set only when an ad click acted: types 41 and 42 with an audioUrl, or type 43 when the
        // item is a FeedAdItem. It triggers reportAdClick after the switch.
        boolean mobileAdBehaviorUrl = false;
        switch (item.type) {
            case 41:
            case 42:
                if (item.audioUrl != null) {
                    // An APK link downloads at once on Wi-Fi; otherwise a confirmation dialog,
                    // themed for night mode, asks first, and each of its buttons logs its own
                    // event.
                    if (isApkUrl(item.audioUrl)) {
                        if (NetworkUtil.isWifi(getActivity())) {
                            downloadApk(item);
                        } else {
                            int theme = com.skin.manager.SettingsManager.getInstance().isNightMode()
                                    ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                                    : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(getActivity(), theme);
                            builder.setMessage("确认下载此app？");
                            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadApk(item);
                                    EventTracker.logEventWithPairs(getActivity(),
                                            "PGC_广告_点击_确认", "广告ID", item.id);
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EventTracker.logEventWithPairs(getActivity(),
                                            "PGC_广告_点击_取消", "广告ID", item.id);
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    } else {
                        // Any other link goes to whichever app handles ACTION_VIEW for that URI;
                        // startActivity throws ActivityNotFoundException if no app does.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse(item.audioUrl));
                        startActivity(intent);
                    }
                    mobileAdBehaviorUrl = true;
                }
                break;
            case 43:
                // bd style ad
                if (item instanceof FeedAdItem) {
                    ((FeedAdItem) item).clickAd(view);
                    mobileAdBehaviorUrl = true;
                }
                break;
            case 64:
                // external url
                EventTracker.logEventWithPairs(getActivity(), "List外部链接广告点击", "广告ID", item.id);
                WebBrowserActivity.start(getContext(), item);
                break;
            default:
                // Go to article details page
                DetailArticle.start(getActivity(), item.toListItem(), getCategoryLabel(),
                        getCategoryId());
                break;
        }
        if (mobileAdBehaviorUrl) {
            reportAdClick(getActivity(), item.id, item.type);
        }

        // Every path that gets here, ads included, records the id as read; if the row view carries
        // a FeedItemHolder tag, the row is restyled at once instead of waiting for a redraw.
        ArticleHistory.getInstance(getContext()).markRead(item.id);
        FeedItemHolder holder = (FeedItemHolder) view.getTag();
        if (holder != null) {
            holder.applyReadState(getContext(), item);
        }
    }

    private boolean isApkUrl(String audioUrl) {
        // The suffix test is case-sensitive: only "apk" and "APK" endings match, so a link ending
        // in "Apk" takes the ACTION_VIEW branch.
        return audioUrl != null
                && (audioUrl.endsWith("apk") || audioUrl.endsWith("APK"));
    }

    private void performShareClick(View view) {
        // Finds the share control inside the tapped row and simulates a tap on it; a row without
        // one makes this a no-op.
        View share = view.findViewById(R.id.share_container);
        if (share != null) {
            share.performClick();
        }
    }

    private void reportAdClick(Context context, String adId, int type) {
        // adType is stored under the first key and adSource under the second, so type 42 changes
        // only the second value, type 43 only the first, and type 41 logs both defaults.
        String adSource = "原生", adType = "示例";
        switch (type) {
            case 42:
                adSource = "通栏";
                break;
            case 43:
                adType = "百度";
                break;
            default:
                break;
        }
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put("来源", adType);
        maps.put("类型", adSource);
        maps.put("广告ID", adId);
        EventTracker.logEventWithMap(context, "PGC_广告_点击", maps);
    }

    private String getCategoryLabel() {
        // Ids 11, 12 and 14 get a fixed label and any other id gets an empty one; the label goes
        // to both FeedListAdapter and DetailArticle.
        int categoryId = getCategoryId();
        String categoryLabel = "";
        switch (categoryId) {
            case 11:
                categoryLabel = "精选";
                break;
            case 12:
                categoryLabel = "排行";
                break;
            case 14:
                categoryLabel = "系列";
                break;
            default:
                break;
        }
        return categoryLabel;
    }

    private void downloadApk(final FeedNewsItem item) {
        if (item == null) {
            return;
        }

        AnalyticsEvents.logEvent(getActivity(), "FEED_AD_DOWNLOAD_CLICKED");

        // While the static ApkDownloadTask.isDownloading flag is set, a tap here starts nothing
        // and only shows a toast.
        if (ApkDownloadTask.isDownloading) {
            ToastUtils.showShortToast(getActivity(), "正在下载中,请稍候");
        } else {
            // The file name is the hash of the URL plus ".apk", so the same URL always maps to the
            // same file, and a file already at that path is installed directly instead of
            // downloaded.
            String hashedUrl = HashUtil.hash(item.audioUrl);
            final File cachedFile = new File(CacheUrlResolver.getDownloadDir(getActivity()), hashedUrl
                    + ".apk");
            if (cachedFile.exists()) {
                Intent install = new Intent();
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setAction(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.parse("file://" + cachedFile
                                .getAbsolutePath()),
                        "application/vnd.android.package-archive");
                getActivity().startActivity(install);
            } else {
                new ApkDownloadTask(getActivity()).execute(item.audioUrl);
            }
        }
    }


    /**
     * Refresh feed data.
     */
    protected void refreshData() {
        // Clearing loadingMore makes the next onFeedLoaded replace the list instead of appending,
        // even if a load-more was under way.
        loadingMore = false;
        mSwipeRefreshLayout.setRefreshing(true);
        loadData();
    }

    /**
     * Empty here; refreshData calls it after turning on the spinner, so overrides issue the actual
     * fetch.
     */
    protected void loadData() {
    }

    protected void startLoadMore() {
        Logger.info(logTag, "onLoadMore...");
        // In this class only the flag and the footer change. The flag stays set until
        // onFeedLoaded, so idle scroll events in the meantime do not start another load-more.
        loadingMore = true;
        footerView.setVisibility(View.VISIBLE);
    }

    protected void stopLoading() {
        mSwipeRefreshLayout.setRefreshing(false);
        footerView.setVisibility(View.GONE);
    }

    @Override
    public void onFeedLoaded(List<FeedNewsItem> data, boolean fromCache) {
        // A result that arrives after the fragment has left its activity is dropped, because the
        // toast and the adapter need a context.
        if (getActivity() == null) {
            return;
        }
        stopLoading();

        // Null or empty data ends loading and leaves the list untouched; only a non-cached result
        // shows the no-more-data tip, so an empty cache stays silent.
        if (data == null || data.size() == 0) {
            if (!fromCache) {
                ToastUtils.showTip(getActivity(), R.string.no_more_data);
            }
            Logger.info(logTag, "Get data failed, from remote server or local db.");
            loadingMore = false;
            return;
        }

        // A refresh (loadingMore false) over existing rows starts from an empty list; during a
        // load-more the new page goes after the current rows.
        if (!loadingMore && items != null && items.size() > 0) {
            items.clear();
        }

        if (items == null) {
            items = new ArrayList<>();
            adapter = new FeedListAdapter(getActivity(), items, getCategoryLabel());
            mListView.setAdapter(adapter);
        }
        items.addAll(data);
        adapter.notifyDataSetChanged();

        loadingMore = false;
    }

    /**
     * Loads the stored feed for the given key through localDataSource and passes it to
     * onFeedLoaded with fromCache true, so it follows the same replace, append and empty rules as
     * other results.
     */
    private class LocalLoadTask extends TimeoutTask {

        @Override
        protected Object doInBackground(Object[] args) {
            return loadFromLocal((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            //noinspection unchecked
            onLocalDataLoaded((List<FeedNewsItem>) result);
        }

        protected List<FeedNewsItem> loadFromLocal(String... params) {
            Logger.info(logTag, "Loading data from local db.");
            // Only params[0] is read; it is the key from getFeedKey() passed in onCreateView.
            String key = params[0];
            return localDataSource.loadFeed(key);
        }

        protected void onLocalDataLoaded(List<FeedNewsItem> result) {
            Logger.info(logTag, "Get data finished, result:"
                    + (result == null ? "no data" : result.size()));
            onFeedLoaded(result, true);
        }
    }
}
