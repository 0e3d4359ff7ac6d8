/*
 * Robolectric tests that drive the app from launcher start-up through its background jobs against
 * a local server that is started before each test and stopped after it. Each test resets the
 * process through AppHost, builds activities, clicks their views, and then either drains the main
 * looper or polls with AppHost.runUntil until network work shows up in the UI, in shared
 * preferences, in the database, or in the server's map of registered devices. Private helpers at
 * the end turn started-activity intents into built activities, search fragment and view trees,
 * drain started-service intents, and reach the settings and news screens through the menus.
 * Assertions about asynchronous results are always wrapped in assertTrue(runUntil(...)), so a
 * condition that never comes true fails the test.
 */
package com.zallemex.news.jiecaonews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.cache.NewsDatabaseHelper;
import com.zallemex.news.jiecaonews.net.request.CacheFlushTask;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.service.DataService;
import com.zallemex.news.jiecaonews.service.MusicService;
import com.zallemex.news.jiecaonews.util.AccountManager;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheUrlResolver;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.activity.FragmentContainerActivity;
import com.zallemex.news.jiecaonews.view.activity.GuideV2Activity;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;
import com.zallemex.news.jiecaonews.view.activity.SplashActivity;
import com.zallemex.news.jiecaonews.view.fragment.HandpickedFragment;
import com.zallemex.news.jiecaonews.view.fragment.MyFragment;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import server.Server;

/**
 * Tests share static state across the JVM, such as the server, the account singletons and the
 * analytics event list, so the setup method resets it before each one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    /** The registration id that the push stand-in answers the app's own registration with. */
    private static final String REG_ID = "regid-com.zallemex.news.jiecaonews";

    /**
     * The Application for the current test, read in start only after the reset and the server
     * start.
     */
    private Application app;

    /**
     * Order matters here: the process reset runs before the server starts, and the Application is
     * read last, so every test begins from the same state.
     */
    @Before
    public void start() throws Exception {
        AppHost.freshProcess();
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs after failing tests too, so the next test's startServer never finds a server still
     * running from the one before.
     */
    @After
    public void stopServer() {
        Server.stop();
    }

    /**
     * First launch: the launcher's first activity must start the guide. Page 4 is its last page
     * and holds the start button. The second launch checks that the guide is skipped. Setting page
     * 5 on a new guide checks that swiping past the end also finishes it and opens MainActivity.
     */
    @Test
    public void firstStartShowsTheGuideAndTheNextStartSkipsIt() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GuideV2Activity guide = follow(AppHost.start(launcher), GuideV2Activity.class);
        ((ViewPager) guide.findViewById(R.id.guide_vp)).setCurrentItem(4, false);
        // Drains the main looper so the page change is fully applied before the button is clicked.
        idle();
        guide.findViewById(R.id.start).performClick();
        assertTrue(guide.isFinishing());
        MainActivity main = follow(guide, MainActivity.class);
        // The known headline appearing in the view tree shows that the home feed loaded from the
        // server.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains("一分钟看懂潮汐")));

        Activity next = AppHost.start(launcher);
        // The second launch may start its next activity only after a delay.
        // peekNextStartedActivity polls without taking the intent off the queue, so follow can
        // still read it.
        assertTrue(AppHost.runUntil(() -> shadowOf(next).peekNextStartedActivity() != null));
        follow(next, MainActivity.class);

        GuideV2Activity swiped = Robolectric.buildActivity(GuideV2Activity.class).setup().get();
        ((ViewPager) swiped.findViewById(R.id.guide_vp)).setCurrentItem(5, false);
        assertTrue(swiped.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(swiped).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Drags the pager half a page to the left. For a width of 480, scrollX becomes 240 and
     * position becomes -0.5. person1 must then sit at 480 * 1.2 * -0.5 = -288 and person2 at -144,
     * within one pixel.
     */
    @Test
    public void guidePagesMoveTheirChildrenAtTheirOwnSpeedAndBlendTheBackground() throws Exception {
        GuideV2Activity guide = Robolectric.buildActivity(GuideV2Activity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_vp);
        int width = pager.getWidth();
        assertTrue(width > 0);
        pager.beginFakeDrag();
        pager.fakeDragBy(-width / 2f);
        View person1 = guide.findViewById(R.id.guide0_person1);
        View person2 = guide.findViewById(R.id.guide0_person2);
        float position = -(float) pager.getScrollX() / width;
        assertEquals(width * 1.2f * position, person1.getTranslationX(), 1f);
        assertEquals(width * 0.6f * position, person2.getTranslationX(), 1f);
        int red = guide.getResources().getColor(R.color.guide_red_FB6155);
        int yellow = guide.getResources().getColor(R.color.guide_yellow_F68C4F);
        // The background must be a ColorDrawable whose colour is partway between the first two
        // pages' colours, at fraction scrollX / width (0.5 here), as ArgbEvaluator gives it.
        int shown = ((android.graphics.drawable.ColorDrawable) pager.getBackground()).getColor();
        assertTrue(shown != red && shown != yellow);
        assertEquals(shown, (int) (Integer) new android.animation.ArgbEvaluator()
                .evaluate((float) pager.getScrollX() / width, red, yellow));
    }

    /**
     * A single launch must ask for the two permissions in this order and upload the push token,
     * which must then appear in both the preferences and the server. The stored data version must
     * equal the app's version name. Once the feed is shown and the looper is drained, no dialog
     * may be open, so the automatic update check stays silent.
     */
    @Test
    public void startUpAsksPermissionsUploadsTheTokenAndChecksForUpdatesSilently() throws Exception {
        MainActivity main = AppHost.launch();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertTrue(AppHost.runUntil(() -> REG_ID.equals(prefs().getString("uploaded_device_token", ""))));
        assertTrue(devices().containsKey(REG_ID));
        assertEquals(KeyboardUtils.getVersionName(app), prefs().getString("data_version", ""));
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains("一分钟看懂潮汐")));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Signing in and waiting until the server lists the device first makes its later removal
     * observable. Picking item 0 in the confirmation dialog switches to the test server. That
     * choice must clear the account, kill the process and schedule an alarm whose PendingIntent
     * restarts SplashActivity.
     */
    @Test
    public void switchingToTheTestServerLogsOutAndRestartsTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main);
        assertTrue(AppHost.runUntil(() -> devices().containsKey(REG_ID)));
        FragmentActivity settings = openSettings(main);
        shadowOf(settings).clickMenuItem(R.id.switch_server);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("服务器切换后请重新登录账户！", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(0);

        assertTrue(AppSettings.isTestServer(app));
        assertFalse(AccountManager2.getUserAccount(app).isValid());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent is unwrapped through its shadow to reach the intent
        // that will relaunch the app.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(AppHost.runUntil(() -> !devices().containsKey(REG_ID)));
    }

    /**
     * Without a newer release, a manual check only shows a text and no dialog. After
     * Server.release("1.1", 0), the same click must bring up a dialog naming 1.1. Its positive
     * button must then start an install intent for the package archive.
     */
    @Test
    public void updateCheckAnswersUpToDateForTheLatestVersionAndDownloadsANewerOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains("一分钟看懂潮汐")));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        FragmentActivity settings = openSettings(main);
        settings.findViewById(R.id.check_update).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(settings).contains("已是最新版本")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Server.release("1.1", 0);
        settings.findViewById(R.id.check_update).performClick();
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(update).getMessage().toString().contains("发现新版本：1.1"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] install = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
                && "application/vnd.android.package-archive".equals(install[0].getType())));
        // The downloaded file must match the served archive byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/jiecaonews.apk")),
                Files.readAllBytes(Paths.get(install[0].getData().getPath())));
    }

    /**
     * After the launch uploads the token, a later register command that carries other ids must
     * leave the stored push id unchanged. A message whose main_tab is USER_CENTER and whose
     * sub_tab is remind raises the remind count by exactly one.
     */
    @Test
    public void pushRegistrationUploadsTheTokenAndANotificationOpensTheUserCenter() throws Exception {
        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> REG_ID.equals(prefs().getString("uploaded_device_token", ""))));
        assertEquals(REG_ID, AppSettings.getPushId(app));
        assertTrue(devices().containsKey(REG_ID));
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("key_message",
                new MiPushCommandMessage("register", Arrays.asList("reg-a", "reg-b"), 0, null)));
        idle();
        assertEquals(REG_ID, AppSettings.getPushId(app));

        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"main_tab\":\"USER_CENTER\",\"sub_tab\":\"remind\"}");
        int reminds = AccountManager.getInstance().getRemindCount();
        app.sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").putExtra("key_message", message));
        idle();
        assertEquals(reminds + 1, AccountManager.getInstance().getRemindCount());

        // The notification's tap starts the launcher with the message.
        MainActivity main = AppHost.launch(new Intent().putExtra("key_message", message));
        idle();
        // Opening with the message must select pager page 2 and disable that tab's title. It must
        // also reset the remind count to zero.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertFalse(main.findViewById(R.id.tab_setting_title).isEnabled());
        assertEquals(0, AccountManager.getInstance().getRemindCount());
    }

    /**
     * Danmu and push each start enabled, and one click on their switch turns them off. The about
     * entry must open DetailArticle with type 2. getIntExtra defaults to 0 here, so a missing
     * extra fails the check.
     */
    @Test
    public void settingsSwitchDanmuAndPushAndOpenAboutUs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentActivity settings = openSettings(main);
        assertTrue(AppHost.texts(settings).contains("当前版本 " + KeyboardUtils.getVersionName(app)));
        assertTrue(AppSettings.isDanmuEnabled(app));
        settings.findViewById(R.id.danmu_switch).performClick();
        assertFalse(AppSettings.isDanmuEnabled(app));
        assertTrue(AppSettings.isPushEnabled(app));
        settings.findViewById(R.id.push_switch).performClick();
        assertFalse(AppSettings.isPushEnabled(app));

        settings.findViewById(R.id.about_us).performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(DetailArticle.class.getName(), about.getComponent().getClassName());
        assertEquals(2, about.getIntExtra("type", 0));
    }

    /**
     * Seeds one rank-feed row and an offline file before the news screen opens. The server's flush
     * version "1" must then empty that table. The DataService intent the app started is run
     * synchronously and must delete the offline file.
     */
    @Test
    public void serverFlushVersionClearsTheCachedFeedsAndOfflineFiles() throws Exception {
        FeedNewsItem cached = new FeedNewsItem();
        cached.id = "old";
        cached.title = "旧缓存";
        new LocalDataStore().saveFeed(NewsDatabaseHelper.TABLE_RANK_FEED, Collections.singletonList(cached));
        File offline = new File(app.getFilesDir(), "offline/stale");
        offline.getParentFile().mkdirs();
        new FileOutputStream(offline).close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentActivity news = openNews(main);
        assertTrue(AppHost.runUntil(() -> "1".equals(AppSettings.getFlushVersion(app))));
        assertTrue(new LocalDataStore().loadFeed(NewsDatabaseHelper.TABLE_RANK_FEED).isEmpty());
        Intent clear = startedService(DataService.class);
        Robolectric.buildIntentService(DataService.class, clear).create().handleIntent();
        assertFalse(offline.exists());

        // Reseeds the table and refreshes the handpicked list. The listener sets the flag when any
        // finished request is a CacheFlushTask. With "1" already stored, the row must survive, so
        // one item remains.
        new LocalDataStore().saveFeed(NewsDatabaseHelper.TABLE_RANK_FEED, Collections.singletonList(cached));
        HandpickedFragment handpicked = fragment(news.getSupportFragmentManager(), HandpickedFragment.class);
        boolean[] flushed = {false};
        // The cast to Object keeps the instanceof check compiling whatever the listener's static
        // request type is.
        ImageLoader.getRequestManager().addRequestFinishedListener(r -> flushed[0] |= ((Object) r) instanceof CacheFlushTask);
        handpicked.onRefresh();
        assertTrue(AppHost.runUntil(() -> flushed[0]));
        idle();
        assertEquals(1, new LocalDataStore().loadFeed(NewsDatabaseHelper.TABLE_RANK_FEED).size());
    }

    /**
     * Without Wi-Fi the service runs but caches nothing. Once the active network is a connected
     * Wi-Fi one, the same request saves the page. The page must hold the known text, and the
     * service must be started again with exactly one link, the article's image.
     */
    @Test
    public void offlineServiceSavesAnArticlePageOnWifiAndQueuesItsLinks() throws Exception {
        String url = AppConfig.articleDetailUrl + "?id=a5&v=" + KeyboardUtils.getVersionName(app);
        DataService.startOffline(app, url);
        Robolectric.buildIntentService(DataService.class, startedService(DataService.class)).create().handleIntent();
        assertFalse(CacheUrlResolver.isOfflineCached(url));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DataService.startOffline(app, url);
        Robolectric.buildIntentService(DataService.class, startedService(DataService.class)).create().handleIntent();
        assertTrue(CacheUrlResolver.isOfflineCached(url));
        assertTrue(CacheUrlResolver.readOffline(url).contains("春天来了，这五本书值得慢慢读。"));
        String[] links = startedService(DataService.class)
                .getStringArrayExtra("com.zallemex.news.jiecaonews.service.extra.ARTICLE_URL");
        assertTrue(links.length == 1 && links[0].endsWith("img/a5.jpg"));
    }

    /**
     * The static event list is cleared first, so events left by earlier tests in the same JVM
     * cannot satisfy the checks.
     */
    @Test
    public void tappingAFeedVideoReachesTheAnalyticsStandIn() throws Exception {
        MobclickAgent.lastEvents.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the feed has laid out a video player, then taps its thumbnail. That must
        // record the event and start MusicService with the PAUSE action.
        assertTrue(AppHost.runUntil(() -> find(main.getWindow().getDecorView(), JCVideoPlayer.class) != null));
        find(main.getWindow().getDecorView(), JCVideoPlayer.class).thumbImage.performClick();
        assertTrue(MobclickAgent.lastEvents.contains("视频_开始_点击缩略图"));
        Intent pause = startedService(MusicService.class);
        assertEquals("com.zallemex.news.jiecaonews.action.PAUSE", pause.getAction());

        find(main.getWindow().getDecorView(), com.zallemex.news.jiecaonews.util.view.FeedItemBottomView.class)
                .findViewById(R.id.share_container).performClick();
        assertTrue(MobclickAgent.lastEvents.contains("FEED_ITEM_SHARE_CLICKED"));
        // A deep link with id=2 opens the topic screen. Its event may be recorded asynchronously,
        // hence the polling.
        Robolectric.buildActivity(com.zallemex.news.jiecaonews.view.activity.UgcTopicDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("newsapp://ugc_topic?id=2"))).setup();
        assertTrue(AppHost.runUntil(() -> MobclickAgent.lastEvents.contains("UGC_TOPIC_OPENED")));
    }

    /**
     * Sets the stored flush version to "1", the value the flush test waits for, before the news
     * screen opens. Once the handpicked table has rows, every public TABLE_ constant must name a
     * table in sqlite_master. The failure message names the constant.
     */
    @Test
    public void newsDatabaseTablesAreCreatedAndTheFeedIsReadBack() throws Exception {
        AppSettings.setFlushVersion(app, "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentActivity news = openNews(main);
        assertTrue(AppHost.runUntil(() -> !new LocalDataStore().loadFeed(NewsDatabaseHelper.TABLE_HANDPICKED_FEED).isEmpty()));
        List<String> tables = new ArrayList<>();
        try (Cursor c = NewsDatabaseHelper.getDatabase(app).rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (Field f : NewsDatabaseHelper.class.getFields()) {
            if (f.getName().startsWith("TABLE_")) {
                assertTrue(f.getName(), tables.contains((String) f.get(null)));
            }
        }
        List<String> titles = new ArrayList<>();
        for (FeedNewsItem item : new LocalDataStore().loadFeed(NewsDatabaseHelper.TABLE_HANDPICKED_FEED)) {
            titles.add(item.title);
        }
        assertTrue(titles.contains("春天适合读的五本书"));
        // The first stored title must also appear on the news screen, which shows that the view
        // reads back what the database holds.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(news).contains(titles.get(0))));
        // Checks the first stored conversation's last message against the expected value.
        assertEquals("ybmxpkpzxawkejzd", new LocalDataStore().getConversations().get(0).lastMessage);
    }

    /**
     * The preferences file in which the app stores the uploaded token, the data version and
     * similar values.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs_name", Context.MODE_PRIVATE);
    }

    /**
     * Depth-first search over fragments and their child managers, returning the first instance of
     * type in list order, or null. getFragments can return null and its list can hold null
     * entries, hence both checks.
     */
    private static <T extends Fragment> T fragment(android.support.v4.app.FragmentManager fm, Class<T> type) {
        if (fm.getFragments() != null) {
            for (Fragment f : fm.getFragments()) {
                if (type.isInstance(f)) {
                    return type.cast(f);
                }
                T child = f == null ? null : fragment(f.getChildFragmentManager(), type);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Runs only the tasks already queued on the main looper. It does not wait for background
     * threads, which is why network results are polled with runUntil.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the server's private static devices map by reflection. It copies the map while holding
     * the Server class monitor, so callers work on a snapshot.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> devices() throws Exception {
        Field f = Server.class.getDeclaredField("devices");
        f.setAccessible(true);
        synchronized (Server.class) {
            return new java.util.HashMap<>((Map<String, String>) f.get(null));
        }
    }

    /**
     * Takes the next started-activity intent off the queue and asserts its target class. It then
     * builds and sets up that activity with the same intent, so the intent's extras reach it.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Drains started-service intents until one targets type. Non-matching and implicit intents are
     * consumed on the way. It throws an AssertionError once the queue is empty.
     */
    private Intent startedService(Class<?> type) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /**
     * Depth-first over the view tree. Returns the view itself if it matches, otherwise the first
     * match in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Selects the user tab and drains the looper so the fragment is attached. Returns the view of
     * the first MyFragment, and throws if none is present.
     */
    private static View myFragmentView(MainActivity main) {
        main.findViewById(R.id.tab_setting).performClick();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no MyFragment");
    }

    /**
     * The sign-in container adds a fragment tagged "login", found after idling. Its button starts
     * the sign-in, and the method waits until the stored account is valid.
     */
    private static void signIn(MainActivity main) throws Exception {
        myFragmentView(main).findViewById(R.id.signin_container).performClick();
        idle();
        Fragment login = main.getSupportFragmentManager().findFragmentByTag("login");
        login.getView().findViewById(R.id.btn_signin_weibo).performClick();
        assertTrue(AppHost.runUntil(() -> AccountManager2.getUserAccount(main).isValid()));
    }

    /**
     * Shows the user tab first and then fires the setting menu item. It follows the intent into
     * the container activity and drains the looper so the settings fragment is laid out.
     */
    private static FragmentActivity openSettings(MainActivity main) {
        myFragmentView(main);
        shadowOf(main).clickMenuItem(R.id.setting);
        FragmentContainerActivity settings = follow(main, FragmentContainerActivity.class);
        idle();
        return settings;
    }

    /**
     * Builds a menu through the activity's own onCreateOptionsMenu and selects the item whose
     * title matches the news label. contentEquals compares it as the CharSequence the title is. If
     * no item matches, follow fails on a missing intent.
     */
    private static FragmentActivity openNews(MainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ("资讯".contentEquals(item.getTitle())) {
                main.onOptionsItemSelected(item);
            }
        }
        return follow(main, FragmentContainerActivity.class);
    }
}
