/*
 * Robolectric end-to-end tests that drive the news app against a local test server, covering the
 * video, handpicked, rank and series feeds, the splash and feed ads, the lock gates, article
 * opening and offline caching, plus one converter check on the wire format. Each test starts the
 * server through AppHost, builds activities with Robolectric and waits on the app with
 * AppHost.runUntil, whose boolean result is asserted so that a wait that never succeeds fails the
 * test. The private helpers at the end hide list headers and footers, find fragments nested one
 * level deep, open the news screen through the options menu, and reach private fields of
 * BaseFeedFragment by reflection. Static app state is reset before each test and the server is
 * stopped after it, so tests do not depend on their order.
 */
package com.zallemex.news.jiecaonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.zallemex.news.jiecaonews.adapters.FeedListAdapter;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.cache.NewsDatabaseHelper;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle.PBFeedArticle;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle.PBFeedArticles;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSeries.PBSeries;
import com.zallemex.news.jiecaonews.dto.pb.PbItemConverter;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AdManager;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.ArticleHistory;
import com.zallemex.news.jiecaonews.util.ListenerRegistry;
import com.zallemex.news.jiecaonews.util.LockedArticles;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.activity.FragmentContainerActivity;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;
import com.zallemex.news.jiecaonews.view.activity.SeriesActivity;
import com.zallemex.news.jiecaonews.view.activity.WebBrowserActivity;
import com.zallemex.news.jiecaonews.view.fragment.BaseFeedFragment;
import com.zallemex.news.jiecaonews.view.fragment.HandpickedFragment;
import com.zallemex.news.jiecaonews.view.fragment.PgcVideoFragment;
import com.zallemex.news.jiecaonews.view.fragment.RankFeedFragment;
import com.zallemex.news.jiecaonews.view.fragment.SeriesFragment;

import fm.jiecao.adlibrary.AdLoader;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /**
     * Each test is a fresh app process: the Android runtime sets http.agent, and the process-wide
     * database, account context, unlocked articles, REST clients and analytics events of an earlier
     * test (its files and server are gone) are not carried over.
     */
    @Before
    public void freshProcess() throws Exception {
        AppHost.freshProcess();
        // statics[i] lists the static field names owned by owners[i], so the two arrays must stay
        // the same length and in the same order. A renamed field makes getDeclaredField throw
        // NoSuchFieldException, which fails every test in the class here.
        String[][] statics = {{"instance", "database"}, {"unlockedItems"}};
        Class<?>[] owners = {NewsDatabaseHelper.class, LockedArticles.class};
        for (int i = 0; i < owners.length; i++) {
            for (String name : statics[i]) {
                Field f = owners[i].getDeclaredField(name);
                // setAccessible lets reflection write the field whatever its access modifier.
                // f.set(null, null) only works on static fields, and it throws
                // IllegalAccessException if the field is final.
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        // Several tests assert that an event name is contained in lastEvents, so events left over
        // from an earlier test could make those checks pass falsely.
        MobclickAgent.lastEvents.clear();
    }

    @After
    public void stopServer() {
        Server.stop();
    }

    @Test
    public void homeVideoFeedPlaysInlinePagesAndGatesLockedVideos() throws Exception {
        AppHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PgcVideoFragment feed = find(main, PgcVideoFragment.class);
        ListView list = (ListView) feed.getView().findViewById(R.id.listview);
        FeedListAdapter adapter = feedAdapter(list);
        // Two rows are expected in the first page of the home video feed, and the titles below fix
        // their order.
        assertTrue(AppHost.runUntil(() -> adapter.getCount() == 2));
        assertEquals("纸飞机为什么能飞", item(list, 0).title);
        assertEquals("一分钟看懂潮汐", item(list, 1).title);

        // scrolled to the end: the next page (older than the last video) is empty, nothing repeats
        View footer = scrollToEnd(feed, list);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertTrue(AppHost.runUntil(() -> footer.getVisibility() == View.GONE));
        assertEquals(2, adapter.getCount());

        // the free video plays in its row; the player's event reaches MainActivity, which pauses the audio service
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(list, 1).shareUrl), new ShadowMediaPlayer.MediaInfo(62000, 0));
        JCVideoPlayer player = (JCVideoPlayer) row(list, 1).findViewById(R.id.video_view);
        player.thumbImage.performClick();
        // getNextStartedService consumes the oldest service intent recorded by the shadow
        // application, so this must run before anything else starts a service.
        Intent pause = Shadows.shadowOf(main.getApplication()).getNextStartedService();
        assertEquals("com.zallemex.news.jiecaonews.action.PAUSE", pause.getAction());
        assertTrue(AppHost.runUntil(() -> player.thumbImage.getVisibility() == View.GONE));
        assertTrue(MobclickAgent.lastEvents.contains("视频_开始_点击缩略图"));
        // Idling the main looper for 63 seconds carries playback past the 62-second duration, so
        // the completion event fires and the player shows its thumbnail again.
        ShadowLooper.idleMainLooper(63, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, player.thumbImage.getVisibility());
        assertTrue(MobclickAgent.lastEvents.contains("视频_播放完毕"));

        // a share-locked video asks for a share; once shared, the same row plays
        Server.lock("a1", 1);
        // After the server locks a1 with level 1, a pull-to-refresh reloads the page. The
        // converter maps the wire isLock to playCount, so waiting for playCount 1 on row 1 waits
        // for the locked copy of that item to reach the adapter.
        feed.onRefresh();
        assertTrue(AppHost.runUntil(() -> item(list, 1).playCount == 1));
        JCVideoPlayer shared = (JCVideoPlayer) row(list, 1).findViewById(R.id.video_view);
        shared.thumbImage.performClick();
        assertTrue(AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("share") != null));
        ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("share")).getView().findViewById(R.id.qzone).performClick();
        assertTrue(AppHost.runUntil(() -> LockedArticles.isArticleUnlocked("a1")));
        AppHost.runUntil(() -> true);
        // The same player view is clicked a second time; now that a1 is unlocked, its thumbnail
        // hiding shows that playback started.
        shared.thumbImage.performClick();
        assertTrue(AppHost.runUntil(() -> shared.thumbImage.getVisibility() == View.GONE));

        // the login-locked video asks a signed-out user to log in instead of playing
        JCVideoPlayer locked = (JCVideoPlayer) row(list, 0).findViewById(R.id.video_view);
        locked.thumbImage.performClick();
        assertTrue(AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("login") != null));
        assertEquals(View.VISIBLE, locked.thumbImage.getVisibility());
    }

    @Test
    public void handpickedFeedShowsTheHeadlineBannerAndGatesLockedArticles() throws Exception {
        AppHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentContainerActivity news = openNews(main);
        HandpickedFragment feed = find(news, HandpickedFragment.class);
        ListView list = (ListView) feed.getView().findViewById(R.id.listview);
        // The handpicked feed is expected to fill six rows, and the titles of the first and last
        // rows fix their order.
        waitRows(list, 6);
        assertEquals("一张照片里的地铁站", item(list, 0).title);
        assertEquals("一分钟看懂潮汐", item(list, 5).title);
        ViewPager banner = bannerPager(list);
        // A banner adapter that is not yet set, or that has fewer than three pages, keeps the wait
        // going.
        assertTrue(AppHost.runUntil(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3));

        // the headline of an article opens that article
        ((View) banner.getAdapter().instantiateItem(banner, 0)).performClick();
        Intent detail = Shadows.shadowOf(news).getNextStartedActivity();
        assertEquals(DetailArticle.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the list item as a Parcelable under "item", and the banner's
        // first page points at article a2.
        assertEquals("a2", ((NewsListItem) detail.getParcelableExtra("item")).getId());

        // the share-locked article asks to be shared instead of opening
        click(list, 0);
        assertTrue(AppHost.runUntil(() -> news.getSupportFragmentManager().findFragmentByTag("share") != null));
        // All started intents are drained and none may target DetailArticle. An intent with no
        // component, such as an implicit share intent, is compared as null instead of throwing.
        // The banner's intent was already consumed above, so it is not checked here.
        for (Intent next; (next = Shadows.shadowOf(news).getNextStartedActivity()) != null; ) {
            assertFalse(DetailArticle.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        }
    }

    @Test
    public void feedAndSplashShowNoAdsWhenTheAdServersHaveNone() throws Exception {
        AppHost.startServer();
        // Own ads have a share of the splash, but none is up.
        Server.config("loading_ad_rate", "1:1:1");
        Server.withdrawAds();
        // The first start fetches the server's config: ad rates for the next start's splash and feeds.
        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> "1:1:1".equals(AppSettings.getSplashAdConfig(RuntimeEnvironment.getApplication()))));
        assertEquals("1:1:1", AppSettings.getFeedAdConfig(RuntimeEnvironment.getApplication()));
        assertTrue(AdManager.getInstance().hasSplashAd());
        // The second launch is the one that reads the stored ad rates when it builds its splash
        // and feeds.
        MainActivity main = AppHost.launch();
        FragmentContainerActivity news = openNews(main);
        ListView list = (ListView) find(news, HandpickedFragment.class).getView().findViewById(R.id.listview);
        waitRows(list, 6);
        // The test counts any row whose type is 41 or above as an ad, so all six handpicked rows
        // must stay below that.
        for (int i = 0; i < 6; i++) {
            assertTrue(item(list, i).type < 41);
        }
        assertEquals(null, AdLoader.getAppAds());
    }

    @Test
    public void ownSplashAdShowsItsPictureOpensItsUrlAndThenMain() throws Exception {
        String base = AppHost.startServer();
        // A rate of 1:0:0 leaves own ads as the only non-zero share. The wait below also needs
        // AdLoader to have loaded the app's ads, because the splash shown next picks its picture
        // from them.
        Server.config("loading_ad_rate", "1:0:0");
        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> "1:0:0".equals(AppSettings.getSplashAdConfig(RuntimeEnvironment.getApplication()))
                && AdLoader.getAppAds() != null));
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The splash is started through the package's launcher intent rather than by class, so
        // whatever activity the manifest declares as the launcher is the one tested.
        android.app.Activity splash = AppHost.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ViewGroup container = (ViewGroup) splash.findViewById(R.id.container);
        assertTrue(AppHost.runUntil(() -> container.getChildCount() == 1
                && ((ImageView) container.getChildAt(0)).getDrawable() instanceof BitmapDrawable));
        // The own ad's picture must be decoded into a BitmapDrawable; the expected height of 320
        // pins the image served by the test server.
        assertEquals(320, ((BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable()).getBitmap().getHeight());

        container.getChildAt(0).performClick();
        Intent opened = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), opened.getComponent().getClassName());
        // Clicking the ad opens the in-app browser on the ad's target URL, built from the server
        // base.
        assertEquals(base + "client/article/detail.htm?id=a3", opened.getStringExtra("url"));
        // Three more seconds of main-looper time let the splash finish its wait and hand over to
        // MainActivity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rankFeedListsTheMostSharedArticleFirstAndPagesToItsEnd() throws Exception {
        String base = AppHost.startServer();
        // Hitting the server's share statistics endpoint for a3 before the app starts gives a3 at
        // least one share, ahead of the 20 articles published next.
        HttpURLConnection share = (HttpURLConnection) new URL(base + "client/share/stat.do?art_id=a3").openConnection();
        assertEquals(200, share.getResponseCode());
        for (int i = 1; i <= 20; i++) {
            Server.publish("n" + i, "新文章" + i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentContainerActivity news = openNews(main);
        // The news screen's first run receives a flush order from the server, version "1". The
        // rank tab is opened only after that, so the flush cannot empty a rank page that has
        // already loaded.
        assertTrue(AppHost.runUntil(() -> "1".equals(AppSettings.getFlushVersion(news))));
        AppHost.tapTab(news, "精华");
        assertTrue(AppHost.runUntil(() -> find(news, RankFeedFragment.class) != null
                && find(news, RankFeedFragment.class).getView() != null));
        ListView list = (ListView) find(news, RankFeedFragment.class).getView().findViewById(R.id.listview);
        waitRows(list, 20);
        assertEquals("深夜的出租车司机", item(list, 0).title);
        // The first rank page of 20 rows is also written to the local rank_feed_tb cache.
        assertEquals(20, new LocalDataStore().loadFeed("rank_feed_tb").size());

        // scrolled to the end: the rest of the ranking follows, nothing repeats, nothing is left out
        scrollToEnd(find(news, RankFeedFragment.class), list);
        // Scrolling to the end appends the rest of the ranking: 20 + 6 = 26 rows. Collecting their
        // ids in a set and expecting 26 distinct ones shows that no row was repeated across the
        // two pages.
        waitRows(list, 26);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 26; i++) {
            ids.add(item(list, i).id);
        }
        assertEquals(26, ids.size());
        assertEquals("一分钟看懂潮汐", item(list, 25).title);
    }

    @Test
    public void seriesAreSubscribedListedAndUnsubscribed() throws Exception {
        AppHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A signed-in account is needed here, and the video feed's login flow is the way to get
        // one.
        login(main);
        FragmentContainerActivity news = openNews(main);
        assertTrue(news.getTabStrip().isShown());
        AppHost.tapTab(news, "系列");
        assertTrue(AppHost.runUntil(() -> find(news, SeriesFragment.class) != null
                && find(news, SeriesFragment.class).getView() != null));
        SeriesFragment seriesTab = find(news, SeriesFragment.class);
        ListView list = (ListView) seriesTab.getView().findViewById(R.id.list_view);
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 2));
        // The series list's adapter has no header wrapper, so position 1 is the second series
        // itself, cast straight to PBSeries.
        assertEquals("一分钟实验室", ((PBSeries) list.getAdapter().getItem(1)).getName());

        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.series_item_btn_subscribe).performClick();
        // ListenerRegistry records the subscription to series 102, the id of the series on row 1.
        assertTrue(AppHost.runUntil(() -> ListenerRegistry.getInstance().isSubscribed(102)));
        // refresh reloads the series from the server. The wait below checks that the server's copy
        // now reports the subscription, not only the local registry.
        seriesTab.refresh();
        assertTrue(AppHost.runUntil(() -> ((PBSeries) list.getAdapter().getItem(1)).getIsSubscribed() == 1));
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list)
                .findViewById(R.id.series_item_btn_subscribe).getVisibility());

        // the series page lists its articles and its bar unsubscribes
        list.performItemClick(row, 1, 1);
        Intent page = Shadows.shadowOf(news).getNextStartedActivity();
        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class, page).setup().get();
        ListView articles = (ListView) series.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> articles.getAdapter().getCount() == 2));
        assertEquals("纸飞机为什么能飞", ((FeedNewsItem) articles.getAdapter().getItem(0)).title);
        // The subscribe control of the series page toggles the subscription off. The series tab,
        // refreshed again, must then show isSubscribed 0.
        series.findViewById(R.id.subscribe).performClick();
        assertTrue(AppHost.runUntil(() -> !ListenerRegistry.getInstance().isSubscribed(102)));
        seriesTab.refresh();
        assertTrue(AppHost.runUntil(() -> ((PBSeries) list.getAdapter().getItem(1)).getIsSubscribed() == 0));
    }

    @Test
    public void articleOpensFromAFeedRow() throws Exception {
        String base = AppHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentContainerActivity news = openNews(main);
        ListView list = (ListView) find(news, HandpickedFragment.class).getView().findViewById(R.id.listview);
        waitRows(list, 6);
        assertEquals("a5", item(list, 1).id);
        click(list, 1);
        Intent intent = Shadows.shadowOf(news).getNextStartedActivity();
        DetailArticle article = Robolectric.buildActivity(DetailArticle.class, intent).setup().get();
        // The detail screen puts the article's title in the action bar.
        assertEquals("春天适合读的五本书", article.getSupportActionBar().getTitle());
        WebView page = (WebView) article.findViewById(R.id.web_view);
        // Only the prefix of the loaded URL is checked, because the page URL ends in a v=
        // parameter whose value the test does not fix.
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith(base + "client/article/detail.htm?id=a5&v="));
        // Opening the article marks a5 as read in ArticleHistory.
        assertTrue(ArticleHistory.getInstance(news).isRead("a5"));
    }

    @Test
    public void webBannerOpensTheInAppBrowser() throws Exception {
        String base = AppHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentContainerActivity news = openNews(main);
        ListView list = (ListView) find(news, HandpickedFragment.class).getView().findViewById(R.id.listview);
        ViewPager banner = bannerPager(list);
        assertTrue(AppHost.runUntil(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3));
        ((View) banner.getAdapter().instantiateItem(banner, 2)).performClick();
        Intent intent = Shadows.shadowOf(news).getNextStartedActivity();
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
        WebView web = (WebView) browser.findViewById(R.id.test_web);
        // R.id.test_web is the browser's WebView, which must have loaded the banner's URL built
        // from the server base.
        assertEquals(base + "client/article/detail.htm?id=a5", Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void converterMapsAFeedArticleParsedFromTheWire() throws Exception {
        byte[] wire = PBFeedArticles.newBuilder().addArticles(PBFeedArticle.newBuilder().setId("a9").setTitle("标题")
                .setType(31).setCover("导语").setIcon("http://127.0.0.1/i.jpg").setMediaUrl("http://127.0.0.1/m.mp3")
                .setContent("正文").setCommentNum(3).setCollectNum(4).setShareNum(5).setSeriesId(102)
                .setSeriesName("一分钟实验室").setIsRecommended(1).setMediaShareUrl("http://127.0.0.1/s?id=a9")
                .setPublishTime("2016-03-01 08:00:00").setIndex(62).setAppPos(7).setIsLock(2).setVideoId("v9")
                .setVideoUrl("http://127.0.0.1/v.mp4").setVideoPoster("http://127.0.0.1/p.jpg").setPraiseNum(8)
                .setHasPraised(1)).build().toByteArray();
        FeedNewsItem item = PbItemConverter.toFeedNewsItem(PBFeedArticles.parseFrom(wire).getArticles(0));
        assertEquals("a9", item.id);
        assertEquals("标题", item.title);
        assertEquals(31, item.type);
        assertEquals("导语", item.intro);
        assertEquals("http://127.0.0.1/i.jpg", item.coverUrl);
        assertEquals("http://127.0.0.1/m.mp3", item.audioUrl);
        assertEquals("正文", item.tag);
        assertEquals(3, item.likeCount);
        assertEquals(4, item.readCount);
        assertEquals(3, item.commentCount);
        assertEquals(102, item.seriesId);
        assertEquals("一分钟实验室", item.seriesName);
        assertEquals(1, item.isReaded);
        assertEquals("http://127.0.0.1/s?id=a9", item.mediaShareUrl);
        assertEquals("2016-03-01 08:00:00", item.publishTime);
        assertEquals(62, item.duration);
        assertEquals(5, item.shareCount);
        assertTrue(item.playable);
        assertEquals(2, item.playCount);
        assertEquals("v9", item.cover2);
        assertEquals("http://127.0.0.1/v.mp4", item.shareUrl);
        assertEquals("http://127.0.0.1/p.jpg", item.source);
        assertEquals(8, item.position);
        assertTrue(item.pinned);
    }

    @Test
    public void handpickedPageIsCachedAndShownOnTheNextStartWithoutTheServer() throws Exception {
        AppHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentContainerActivity news = openNews(main);
        HandpickedFragment first = find(news, HandpickedFragment.class);
        ListView list = (ListView) first.getView().findViewById(R.id.listview);
        waitRows(list, 6);
        // the first run's flush order from the server empties the caches; a pull-to-refresh fills them again
        assertTrue(AppHost.runUntil(() -> "1".equals(AppSettings.getFlushVersion(news))));
        first.onRefresh();
        assertTrue(AppHost.runUntil(() -> new LocalDataStore().loadFeed("handpicked_feed_tb").size() == 6));
        // The server is stopped, so the second news screen below can only get its rows from the
        // local cache.
        Server.stop();

        FragmentContainerActivity again = openNews(main);
        HandpickedFragment feed = find(again, HandpickedFragment.class);
        ListView cached = (ListView) feed.getView().findViewById(R.id.listview);
        // The wait also requires the refresh spinner to have stopped, so the six rows are the
        // settled result and not a view captured before a failed network refresh.
        assertTrue(AppHost.runUntil(() -> feedAdapter(cached).getCount() == 6
                && !((SwipeRefreshLayout) feed.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing()));
        assertEquals("一张照片里的地铁站", item(cached, 0).title);
        assertEquals("一分钟看懂潮汐", item(cached, 5).title);
    }

    @Test
    public void signedInAndShareUnlockedItemsPassTheLockGates() throws Exception {
        AppHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(main);
        ListView videos = (ListView) find(main, PgcVideoFragment.class).getView().findViewById(R.id.listview);
        // A 75-second clip is registered for row 0's video so that the fake player can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(videos, 0).shareUrl), new ShadowMediaPlayer.MediaInfo(75000, 0));
        JCVideoPlayer player = (JCVideoPlayer) feedAdapter(videos).getView(0, null, videos).findViewById(R.id.video_view);
        // Row 0 is the login-locked video that showed the login dialog before sign-in. Now it
        // plays, because its thumbnail hides.
        player.thumbImage.performClick();
        assertTrue(AppHost.runUntil(() -> player.thumbImage.getVisibility() == View.GONE));

        FragmentContainerActivity news = openNews(main);
        ListView list = (ListView) find(news, HandpickedFragment.class).getView().findViewById(R.id.listview);
        waitRows(list, 6);
        // a6, the share-locked article on row 0, is unlocked locally without a share, so the click
        // below must open its detail screen directly.
        LockedArticles.unlockArticle(news, "a6");
        click(list, 0);
        Intent detail = Shadows.shadowOf(news).getNextStartedActivity();
        assertEquals(DetailArticle.class.getName(), detail.getComponent().getClassName());
        assertEquals("a6", ((NewsListItem) detail.getParcelableExtra("item")).getId());
    }

    @Test
    public void handpickedRefreshWithNothingNewGuidesToTheRank() throws Exception {
        AppHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentContainerActivity news = openNews(main);
        HandpickedFragment feed = find(news, HandpickedFragment.class);
        ListView list = (ListView) feed.getView().findViewById(R.id.listview);
        waitRows(list, 6);
        // A refresh with nothing new is expected to show the go_rank prompt. The rows are checked
        // again afterwards, so the refresh keeps the six rows it already had.
        feed.onRefresh();
        assertTrue(AppHost.runUntil(() -> news.findViewById(R.id.go_rank) != null));
        waitRows(list, 6);
        news.findViewById(R.id.go_rank).performClick();
        // The prompt switches the home pager to page 2.
        assertEquals(2, ((ViewPager) news.findViewById(R.id.homeViewPager)).getCurrentItem());
    }

    /**
     * Signs in by clicking the login-locked video on row 0, which opens the login dialog, and then
     * pressing its Weibo sign-in button. The wait ends when AccountManager2 holds a valid account.
     * The dialog's view must exist before the button can be looked up, which is why the second
     * wait also checks getView.
     */
    private static void login(MainActivity main) throws Exception {
        ListView list = (ListView) find(main, PgcVideoFragment.class).getView().findViewById(R.id.listview);
        assertTrue(AppHost.runUntil(() -> feedAdapter(list).getCount() == 2));
        ((JCVideoPlayer) row(list, 0).findViewById(R.id.video_view)).thumbImage.performClick();
        assertTrue(AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("login") != null
                && main.getSupportFragmentManager().findFragmentByTag("login").getView() != null));
        main.getSupportFragmentManager().findFragmentByTag("login").getView().findViewById(R.id.btn_signin_weibo).performClick();
        assertTrue(AppHost.runUntil(() -> AccountManager2.getUserAccount(main).isValid()));
    }

    private static void waitRows(ListView list, int n) throws Exception {
        // The result of the wait is ignored on purpose. If the count never reaches n, assertEquals
        // then reports the expected and actual counts, which says more than a failed assertTrue.
        AppHost.runUntil(() -> feedAdapter(list).getCount() == n);
        assertEquals(n, feedAdapter(list).getCount());
    }

    private static void click(ListView list, int position) {
        // ListView positions count header rows, while adapter positions do not. With one header,
        // item 0 is list position 1.
        int p = position + list.getHeaderViewsCount();
        list.performItemClick(row(list, position), p, p);
    }

    private static ViewPager bannerPager(ListView list) {
        // The feed's header view is found by its tag, and the banner's ViewPager is the first
        // child of its slide_banner container.
        ViewGroup banner = (ViewGroup) list.findViewWithTag("TLXM_NEWS_HEADVIEW_TAG").findViewById(R.id.slide_banner);
        return (ViewPager) banner.getChildAt(0);
    }

    /**
     * Opens the news screen the way a user does: the options menu is inflated into a RoboMenu, the
     * item titled 资讯 is selected, and the FragmentContainerActivity that MainActivity starts is
     * built from the recorded intent. If several items share that title, the last one wins. If
     * none matches, null is passed to onOptionsItemSelected.
     */
    private static FragmentContainerActivity openNews(MainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem news = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("资讯".contentEquals(menu.getItem(i).getTitle())) {
                news = menu.getItem(i);
            }
        }
        main.onOptionsItemSelected(news);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the given type, searching the activity's fragments and
        // then each one's child fragments, one level deep. It returns null when nothing matches,
        // so callers that chain getView() fail with a NullPointerException rather than an
        // assertion.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
            // The support fragment list can contain null slots; isInstance returns false for them,
            // and this check keeps them from being dereferenced.
            if (f != null && f.getChildFragmentManager().getFragments() != null) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(c)) {
                        return (T) c;
                    }
                }
            }
        }
        return null;
    }

    private static FeedListAdapter feedAdapter(ListView list) {
        // The list wraps FeedListAdapter in a HeaderViewListAdapter once headers or footers are
        // added, and this unwraps it, so positions here exclude the header rows.
        return (FeedListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static FeedNewsItem item(ListView list, int position) {
        return (FeedNewsItem) feedAdapter(list).getItem(position);
    }

    /** The shown row of the item, or the row the adapter makes for it when it is off screen. */
    private static View row(ListView list, int position) {
        // Converts an adapter position into the index of an attached child. With one header and
        // the first visible position at 0, item 1 is child 2.
        int shown = position + list.getHeaderViewsCount() - list.getFirstVisiblePosition();
        if (shown >= 0 && shown < list.getChildCount()) {
            return list.getChildAt(shown);
        }
        // For an off-screen item, getView with a null convertView builds a new row that is not
        // attached to the list. Clicks on it still run its listeners.
        return feedAdapter(list).getView(position, null, list);
    }

    /** Scrolls the list to its last row and lets it come to rest; returns the load-more footer. */
    private static View scrollToEnd(BaseFeedFragment feed, ListView list) throws Exception {
        // The private scrollListener and footerView fields are read by reflection, so renaming
        // either one in BaseFeedFragment breaks every test that scrolls.
        Field f = BaseFeedFragment.class.getDeclaredField("scrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) f.get(feed);
        int last = feedAdapter(list).getCount() - 1;
        // The scroll event reports the last item as the first visible row, covering it and every
        // footer. With two items, one header and one footer, first = 1 + 1 = 2, visible = 2 and
        // total = 4, so first + visible reaches the total. That end-of-list condition is what the
        // listener is handed.
        listener.onScroll(list, last + list.getHeaderViewsCount(), 1 + list.getFooterViewsCount(), list.getCount());
        // The idle state follows the onScroll call, as it does when a real fling comes to rest.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Field footer = BaseFeedFragment.class.getDeclaredField("footerView");
        footer.setAccessible(true);
        return (View) footer.get(feed);
    }
}
