/*
 * Activity that shows one NewsListItem. onCreate reads the item from the intent, loads its detail
 * page into a WebView and sets up the comment bar. When the item has an audio URL, it also adds an
 * AudioPlayerFragment, whose item-change callback switches the page to another item. A broadcast
 * receiver registered in onCreate and released in onDestroy lets a FINISH_SELF_ACTION broadcast
 * close the page.
 */
package com.zallemex.news.jiecaonews.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheUrlResolver;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.view.BackHomeView;
import com.zallemex.news.jiecaonews.util.view.BottomBarLayout;
import com.zallemex.news.jiecaonews.view.fragment.AudioPlayerFragment;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Article page: the detail page of the item in a WebView, the comment bar below it and, for audio
 * items, the player. Type 2 is a static page (about us) without comment bar.
 */
public class DetailArticle extends BaseActivity implements AudioPlayerFragment.OnItemChangedListener {

    /**
     * Value of the "type" intent extra that hides the comment bar. Any other value, including the
     * default 0, shows it.
     */
    private static final int TYPE_STATIC = 2;

    private WebView webView;
    private BottomBarLayout bottomBar;
    private NewsListItem item;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Starting an activity from a non-Activity context, such as an application context, requires
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void start(Context context, NewsListItem item, String source, int categoryId) {
        Intent intent = new Intent(context, DetailArticle.class);
        intent.putExtra("item", item);
        intent.putExtra("source", source);
        intent.putExtra("categoryId", categoryId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void start(Context context, NewsListItem item, String source) {
        start(context, item, source, 0);
    }

    /**
     * Builds an item that holds only the id. The title and audio URL are then null, so the action
     * bar title is empty and no player is added.
     */
    public static void start(Context context, String articleId, String source) {
        NewsListItem item = new NewsListItem();
        item.setId(articleId);
        start(context, item, source);
    }

    public static void start(Context context, String articleId) {
        start(context, articleId, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = getIntent().getParcelableExtra("item");
        // Finishing here returns before webView is assigned or the receiver is registered.
        // onDestroy relies on a null webView to skip unregistering.
        if (item == null || TextUtils.isEmpty(item.getId())) {
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(item.getTitle() == null ? "" : item.getTitle());
        }

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        bottomBar = (BottomBarLayout) findViewById(R.id.bottom_layout);
        if (getIntent().getIntExtra("type", 0) == TYPE_STATIC) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setWebView(webView);
            bottomBar.bind(item, new LocalDataStore(), false);
            // Only status 0 and status 1 lead to an action; any other status, or a null status,
            // leaves the screen unchanged.
            bottomBar.setPostCallback(new retrofit.Callback<PBAboutStatus.PBCommonStatus>() {
                @Override
                public void success(PBAboutStatus.PBCommonStatus status, Response response) {
                    // A posted comment opens the article's comments; a refusal shows the server's
                    // message, as on the comment list.
                    if (status == null || isFinishing()) return;
                    if (status.getStatus() == 0) {
                        bottomBar.clearInput();
                        KeyboardUtils.openComments(DetailArticle.this, item, false);
                    } else if (status.getStatus() == 1) {
                        ToastUtils.showTipLong(DetailArticle.this, status.getMsg());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    ToastUtils.showTipLong(DetailArticle.this, getString(R.string.comment_failed));
                }
            });
        }

        // After recreation the fragment manager restores the existing player fragment, so it is
        // added only on the first creation.
        if (savedInstanceState == null && !TextUtils.isEmpty(item.getAudioUrl())) {
            int categoryId = getIntent().getIntExtra("categoryId", 0);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.audio_player_container, AudioPlayerFragment.newInstance(item, categoryId))
                    .commit();
        }

        IntentFilter filter = new IntentFilter(BackHomeView.FINISH_SELF_ACTION);
        // From API 33, a runtime-registered receiver must declare whether it is exported; this one
        // accepts broadcasts only from within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
        loadArticle();
    }

    /**
     * The URL carries the item id and the app version name, for example articleDetailUrl?id=42&v=
     * followed by the version name. An offline copy is loaded with the same URL as base URL and
     * history URL, so relative links and history behave as for a network load.
     */
    private void loadArticle() {
        String url = AppConfig.articleDetailUrl + "?id=" + item.getId() + "&v="
                + KeyboardUtils.getVersionName(this);
        if (CacheUrlResolver.isOfflineCached(url)) {
            webView.loadDataWithBaseURL(url, CacheUrlResolver.readOffline(url), "text/html", "utf-8", url);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onNewsItemChanged(NewsListItem newsItem) {
        // Ignores a null item, an item without an id, and the item already shown, so the same
        // article is not reloaded.
        if (newsItem == null || newsItem.getId() == null || newsItem.getId().equals(item.getId())) {
            return;
        }
        item = newsItem;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(item.getTitle() == null ? "" : item.getTitle());
        }
        // A new LocalDataStore is passed on each rebind, as in onCreate.
        bottomBar.bind(item, new LocalDataStore(), false);
        loadArticle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        // A non-null webView means onCreate got past its early finish and registered the receiver.
        // Unregistering a receiver that was never registered would throw.
        if (webView != null) {
            unregisterReceiver(finishReceiver);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return AnalyticsEvents.PAGE_DETAIL;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_detail_article;
    }
}
