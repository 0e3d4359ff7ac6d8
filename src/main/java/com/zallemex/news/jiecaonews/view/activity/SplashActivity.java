package com.zallemex.news.jiecaonews.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.ServerConfig;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.AdManager;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.Logger;

import java.util.HashMap;

import rx.functions.Action1;

/**
 * The launcher. It fetches the server's config and stores what the app reads of it. On the first
 * start it opens the guide, whose last page opens MainActivity; later it shows the splash ad when
 * there is one and goes on to MainActivity, with the extras it was started with (a push
 * notification's key_message), when the ad ends or there is none.
 */
public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    /** How long a shown splash ad stays before MainActivity opens. */
    private static final long AD_SHOWN_MILLIS = 3000;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchServerConfig(getApplicationContext());
        if (!AppSettings.isGuideShown(this)) {
            startActivity(new Intent(this, GuideV2Activity.class));
            finish();
            return;
        }
        AdManager adManager = AdManager.getInstance();
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        if (!adManager.hasSplashAd() || !adManager.showSplashAd(container, new AdManager.AdCallback() {
            @Override
            public void onShown() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openMain();
                    }
                }, AD_SHOWN_MILLIS);
            }

            @Override
            public void onFailed() {
                openMain();
            }
        })) {
            openMain();
        }
    }

    private static void fetchServerConfig(final Context context) {
        RestPool.getApiService().getSpringBoardSite(new HashMap<String, String>()).subscribe(new Action1<ServerConfig>() {
            @Override
            public void call(ServerConfig config) {
                AppSettings.saveServerConfig(context, config);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.error(TAG, "server config not fetched: " + throwable);
            }
        });
    }

    private void openMain() {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()));
        finish();
    }

    @Override
    protected String getPageName() {
        return "PAGE_SPLASH";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }
}
