/*
 * Shows one web page in an in-app WebView and lets the user step through its history, reload it
 * and share it. onCreate works out the address: a FeedNewsItem passed by start() takes priority
 * over a plain url extra. Taobao links are first offered to an installed app under a rewritten
 * scheme. It then configures the WebView and attaches two clients. The chrome client drives the
 * progress bar and stores the page title. The view client keeps http(s) navigation inside the view
 * and hands any other scheme to openExternalUrl. The stored title and feed item later feed
 * buildShareContent when the share menu entry is chosen.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;

import fm.jiecao.share.ShareDialog;
import fm.jiecao.share2.ShareContent;
import fm.jiecao.share2.ShareUtil;

import me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable;

public class WebBrowserActivity extends BaseActivity implements ShareDialog.ShareChannelListener, ShareDialog.ShareResultListener {
    private final static String TAG = WebBrowserActivity.class.getSimpleName();

    /**
     * Last title reported by the page; it stays null until the first onReceivedTitle, and the
     * share text then uses an empty string.
     */
    private String pageTitle;
    private String url;

    @InjectView(R.id.progress)
    ProgressBar mWebLoadingProgressBar;
    @InjectView(R.id.test_web)
    WebView mWebView;

    /**
     * Set only when the intent carries an "item" extra; when present it decides both the loaded
     * address and the share content.
     */
    private FeedNewsItem feedItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the annotated fields and click bindings; the progress bar is used on the next
        // lines, so this must run first.
        ButterKnife.inject(this);

        // A track-less drawable with no intrinsic padding, so only the filled part of the bar is
        // drawn.
        HorizontalProgressDrawable progressDrawable = new HorizontalProgressDrawable(this);
        progressDrawable.setShowTrack(false);
        progressDrawable.setUseIntrinsicPadding(false);
        mWebLoadingProgressBar.setProgressDrawable(progressDrawable);

        setupActionBar();


        url = getIntent().getStringExtra("url");
        feedItem = (FeedNewsItem) getIntent().getParcelableExtra("item");
        // The item's audioUrl overrides any url extra; start() puts only the item, so pages opened
        // through it always load that field.
        if (feedItem != null) {
            url = feedItem.audioUrl;
        }
        // A null or empty address yields no Uri, which skips the Taobao check entirely.
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        if (uri != null) {
            String host = uri.getHost();
            if (!TextUtils.isEmpty(host) && host.contains("taobao.com")) {
                // 使用淘宝客APP打开
                if (openExternalUrl(url.replaceFirst(uri.getScheme(), "taobao"))) {
                    finish();
                }
            }
        }

        mWebView = (WebView) findViewById(R.id.test_web);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Caps the application cache at 8 × 1024 × 1024 = 8,388,608 bytes, stored under the app's
        // cache directory.
        mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        // File access stays on, but from API 16 pages loaded from file URLs may not read other
        // files or other origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            restrictFileUrlAccess();
        }
        mWebView.getSettings().setAppCacheEnabled(true); // webview 开启appcache功能


        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http")) {
                    view.loadUrl(url);
                } else {
                    openExternalUrl(url);
                }
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again, so each new navigation
                // brings it back.
                if (newProgress == 100) {
                    //隐藏进度条
                    mWebLoadingProgressBar.setProgress(100);
                    mWebLoadingProgressBar.setVisibility(View.GONE);
                } else {
                    mWebLoadingProgressBar.setVisibility(View.VISIBLE);
                    mWebLoadingProgressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Kept for buildShareContent as well as shown in the action bar.
                pageTitle = title;
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
        });

        mWebView.loadUrl(url);

        // Only API 19 exactly is switched to software rendering; every other level keeps the
        // default layer type.
        if (Build.VERSION.SDK_INT == 19) {
            useSoftwareLayer();
        }
    }

    @TargetApi(11)
    protected void useSoftwareLayer() {
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @TargetApi(16)
    private void restrictFileUrlAccess() {
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * Returns true only when some activity resolved the VIEW intent and was started; otherwise
     * nothing is launched and false is returned.
     */
    private boolean openExternalUrl(String url) {
        boolean handled = true;
        Intent action = new Intent(Intent.ACTION_VIEW);
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.addCategory(Intent.CATEGORY_BROWSABLE);
        // No explicit component, so the package manager picks the handler from the data and the
        // categories.
        action.setComponent(null);

        action.setData(Uri.parse(url));

        ResolveInfo appInfo = getPackageManager().resolveActivity(action, 1);
        if (appInfo == null) {
            handled = false;
        } else {
            startActivity(action);
        }
        return handled;

    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar nothing is configured; the title starts empty until the page
        // reports one.
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle("");
    }

    @OnClick(R.id.web_back)
    public void onWebBackBtnClicked() {
        // Null check plus history check, so taps at either end of the history do nothing.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    @OnClick(R.id.web_forward)
    public void onWebForwardBtnClicked() {
        if (mWebView != null && mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    @OnClick(R.id.web_refresh)
    public void onWebRefreshBtnClicked() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.web_browser, menu);
        // Inflates the web_browser menu, then lets the base class decide whether it is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the page and "more" opens sharing; either way the item still reaches the base
        // class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.more:
                showShareDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showShareDialog() {
        ShareDialog dialog = ShareDialog.newInstance(false, buildShareContent(), false);
        dialog.setResultListener(this);
        dialog.setChannelListener(this);
        dialog.show(getSupportFragmentManager(), "share");
    }

    /**
     * With a feed item, its video share content is used, but with the title replaced by audioUrl.
     * Otherwise a plain share is built from the current url, a fixed caption and the page title,
     * e.g. a null pageTitle leaves the text as just the prefix and separator.
     */
    private ShareContent buildShareContent() {
        ShareContent shareContent;
        if (feedItem != null) {
            shareContent = FeedNewsItem.toVideoShare(feedItem);
            shareContent.title = feedItem.audioUrl;
        } else {
            shareContent = new ShareContent(url,
                    "每日资讯", "每日资讯 | " + (pageTitle == null ? "" : pageTitle), R.drawable.ic_launcher,
                    null, null, ShareUtil.MODE_PLAIN, null, null);
        }
        return shareContent;
    }

    @Override
    public void onShareResult(com.umeng.socialize.bean.SHARE_MEDIA media, ShareContent content, boolean success) {

    }

    @Override
    public void onChannelSelected(String channel) {

    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the base teardown runs.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return "PAGE_UNKNOWN_URL_PAGE";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.normal_web_layout;
    }

    /**
     * Passes only the item, so onCreate takes the address from item.audioUrl.
     */
    public static void start(Context ctx, FeedNewsItem feedNewsItem) {
        Intent i = new Intent(ctx, WebBrowserActivity.class);
        i.putExtra("item", feedNewsItem);
        ctx.startActivity(i);
    }
}
