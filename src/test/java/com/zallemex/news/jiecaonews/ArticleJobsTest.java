package com.zallemex.news.jiecaonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.service.MusicIntentReceiver;
import com.zallemex.news.jiecaonews.service.MusicPreferences;
import com.zallemex.news.jiecaonews.service.MusicService;
import com.zallemex.news.jiecaonews.util.view.FeedItemBottomView;
import com.zallemex.news.jiecaonews.util.view.PlayAudioView;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.activity.CommentListActivity;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest {
    /** Each test is a fresh process: no unlocked articles left from an earlier test either. */
    @Before
    public void freshProcess() throws Exception {
        AppHost.freshProcess();
        java.lang.reflect.Field locked = com.zallemex.news.jiecaonews.util.LockedArticles.class.getDeclaredField("unlockedItems");
        locked.setAccessible(true);
        locked.set(null, null);
    }

    @After
    public void stopServer() {
        Server.stop();
    }

    @Test
    public void commentsArePostedRepliedListedAndDeleted() throws Exception {
        MainActivity main = start();
        String friend = serverLogin("qql", "friend");
        serverPost("client/cmt/add.pb", "art_id=a1&content=" + enc("月亮真厉害"), friend);
        signIn(main);
        rowOf(main, "一分钟看懂潮汐").findViewById(R.id.comment_container).performClick();
        CommentListActivity comments = (CommentListActivity) follow(main);
        View list = comments.findViewById(R.id.list_view);
        assertTrue(AppHost.runUntil(() -> textsUnder(list).contains("月亮真厉害")));

        Thread.sleep(1100);
        send(comments, "潮汐真有意思");
        assertTrue(AppHost.runUntil(() -> textsUnder(list).contains("潮汐真有意思")));

        clickRow(list, "月亮真厉害");
        EditText edit = (EditText) comments.findViewById(R.id.edt_content);
        assertTrue(edit.getHint().toString().startsWith("回复 QQ用户"));
        Thread.sleep(1100);
        send(comments, "同意");
        assertTrue(AppHost.runUntil(() -> textsUnder(list).contains("同意")));

        swipeRefresh(comments);
        assertTrue(textsUnder(list).containsAll(List.of("月亮真厉害", "潮汐真有意思", "同意")));
        assertTrue(textsUnder(list).toString().contains("回复QQ用户"));

        appClassLoader(comments);
        clickRow(list, "潮汐真有意思");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> !textsUnder(list).contains("潮汐真有意思")));

        rowOf(main, "一分钟看懂潮汐").findViewById(R.id.comment_container).performClick();
        CommentListActivity again = (CommentListActivity) follow(main);
        View list2 = again.findViewById(R.id.list_view);
        assertTrue(AppHost.runUntil(() -> textsUnder(list2).contains("同意")));
        assertFalse(textsUnder(list2).contains("潮汐真有意思"));

        View row = rowOf(main, "一分钟看懂潮汐");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        row.performClick();
        DetailArticle article = (DetailArticle) follow(main);
        send(article, "   ");
        assertTrue(AppHost.runUntil(() -> AppHost.texts(article).contains("评论内容不能为空")));
        send(article, "潮汐每天两次");
        EditText input = (EditText) article.findViewById(R.id.edt_content);
        assertTrue(AppHost.runUntil(() -> input.length() == 0));
        CommentListActivity opened = (CommentListActivity) follow(article);
        assertFalse(opened.getIntent().getBooleanExtra("from", true));
        assertTrue(AppHost.runUntil(() -> textsUnder(opened.findViewById(R.id.list_view)).contains("潮汐每天两次")));

        CommentListActivity paused = Robolectric.buildActivity(CommentListActivity.class, new Intent().putExtra("id", "a1"))
                .create().start().resume().pause().resume().visible().get();
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) paused.findViewById(R.id.swipe_refresh_layout);
        assertTrue(AppHost.runUntil(() -> textsUnder(paused.findViewById(R.id.list_view)).contains("潮汐每天两次") && !spinner.isRefreshing()));
    }

    @Test
    public void likeCountsOnceAndTheServerKeepsIt() throws Exception {
        MainActivity main = start();
        signIn(main);
        FeedItemBottomView row = rowOf(main, "一分钟看懂潮汐");
        row.findViewById(R.id.praise_container).performClick();
        CheckBox praise = (CheckBox) row.findViewById(R.id.cb_praise);
        assertTrue(praise.isChecked());
        assertTrue(AppHost.runUntil(() -> {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
            return "1".equals(((TextView) row.findViewById(R.id.tv_like)).getText().toString());
        }));
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedItemBottomView again = rowOf(other, "一分钟看懂潮汐");
        assertTrue(AppHost.runUntil(() -> ((CheckBox) again.findViewById(R.id.cb_praise)).isChecked()));
        assertEquals("1", ((TextView) again.findViewById(R.id.tv_like)).getText().toString());
    }

    @Test
    public void sharingALockedArticleUnlocksItAndCountsTheShare() throws Exception {
        MainActivity main = start();
        Activity news = menu(main, "资讯");
        FeedItemBottomView row = rowOf(news, "一张照片里的地铁站");
        row.findViewById(R.id.comment_container).performClick();
        AppHost.runUntil(() -> true);
        DialogFragment share = (DialogFragment) ((FragmentActivity) news).getSupportFragmentManager().findFragmentByTag("share");
        assertNotNull(share);
        for (Intent i; (i = Shadows.shadowOf(news).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(CommentListActivity.class.getName()));
        }
        assertEquals(View.GONE, share.getView().findViewById(R.id.qq).getVisibility());
        View item = row;
        while (!(item.getParent() instanceof ListView)) item = (View) item.getParent();
        List<Thread> redraws = new java.util.concurrent.CopyOnWriteArrayList<>();
        ((ListView) item.getParent()).getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                redraws.add(Thread.currentThread());
            }
        });
        share.getView().findViewById(R.id.qzone).performClick();
        assertTrue(AppHost.runUntil(() -> "1".equals(((TextView) row.findViewById(R.id.tv_share)).getText().toString())));
        assertTrue(com.zallemex.news.jiecaonews.util.LockedArticles.isArticleUnlocked("a6"));
        // The feed redraws the unlocked row on the main thread.
        assertTrue(AppHost.runUntil(() -> !redraws.isEmpty()));
        assertTrue(redraws.toString(), redraws.stream().allMatch(t -> t == Thread.currentThread()));
        row.findViewById(R.id.comment_container).performClick();
        assertTrue(follow(news) instanceof CommentListActivity);

        Activity again = menu(Robolectric.buildActivity(MainActivity.class).setup().get(), "资讯");
        FeedItemBottomView fresh = rowOf(again, "一张照片里的地铁站");
        assertTrue(AppHost.runUntil(() -> "1".equals(((TextView) fresh.findViewById(R.id.tv_share)).getText().toString())));

        // With the statistics host down a share still counts, and its task (on a thread of its own, to be joined) does not crash.
        String stat = AppConfig.shareStatUrl;
        AppConfig.shareStatUrl = "http://127.0.0.1:1/client/share/stat.do";
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        List<Thread> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(r -> { Thread t = new Thread(r); tasks.add(t); t.start(); });
        fresh.findViewById(R.id.share_container).performClick();
        android.support.v4.app.FragmentManager fm = ((FragmentActivity) again).getSupportFragmentManager();
        assertTrue(AppHost.runUntil(() -> fm.findFragmentByTag("share") != null));
        ((DialogFragment) fm.findFragmentByTag("share")).getView().findViewById(R.id.qzone).performClick();
        assertTrue(AppHost.runUntil(() -> "2".equals(((TextView) fresh.findViewById(R.id.tv_share)).getText().toString())));
        for (Thread t : tasks) t.join();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        AppConfig.shareStatUrl = stat;
        assertEquals(List.of(), crashes);
    }

    @Test
    public void myTabSendsFeedbackRatesOpensAboutAndSharesTheApp() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.tab_setting).performClick();
        AppHost.runUntil(() -> true);
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + main.getPackageName())), mail);

        main.findViewById(R.id.feedback).performClick();
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("feedback@app.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(android.os.Build.VERSION.RELEASE));

        main.findViewById(R.id.app_comment_score).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), Shadows.shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.about_us).performClick();
        Intent about = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(com.zallemex.news.jiecaonews.view.DetailArticle.class.getName(), about.getComponent().getClassName());
        assertEquals("ng", ((com.zallemex.news.jiecaonews.pojo.NewsListItem) about.getParcelableExtra("item")).getId());
        assertEquals(2, about.getIntExtra("type", 0));
        android.webkit.WebView page = (android.webkit.WebView) Robolectric.buildActivity(
                com.zallemex.news.jiecaonews.view.DetailArticle.class, about).setup().get().findViewById(R.id.web_view);
        java.net.HttpURLConnection shown = (java.net.HttpURLConnection) new java.net.URL(Shadows.shadowOf(page).getLastLoadedUrl()).openConnection();
        assertEquals(200, shown.getResponseCode());
        assertTrue(new String(shown.getInputStream().readAllBytes(), "UTF-8").contains("关于我们"));

        main.findViewById(R.id.app_share).performClick();
        AppHost.runUntil(() -> true);
        DialogFragment share = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("share");
        assertTrue(textsUnder(share.getView()).contains("这里遍地是节操，总有一颗属于你"));
        share.getView().findViewById(R.id.sina).performClick();
        assertTrue(AppHost.runUntil(() -> !share.isAdded()));
    }

    @Test
    public void searchShowsHotWordsResultsAndKeepsHistory() throws Exception {
        MainActivity main = start();
        Activity search = menu(main, "搜索");
        View hot = search.findViewById(R.id.hot_keywords_container);
        assertTrue(AppHost.runUntil(() -> textsUnder(hot).contains("城市夜谈")));

        EditText query = (EditText) search.findViewById(R.id.search_edit_text);
        query.setText("火星");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        View none = search.findViewById(R.id.no_result_hint);
        assertTrue(AppHost.runUntil(() -> none.isShown()));
        query.setText("面馆");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(search).contains("老街的面馆")));
        assertFalse(AppHost.texts(search).contains("深夜的出租车司机"));
        assertFalse(none.isShown());

        query.setText("");
        AppHost.runUntil(() -> true);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(search).contains("面馆")));
        textView(hot, "城市夜谈").performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(search).containsAll(List.of("老街的面馆", "深夜的出租车司机"))));

        Activity again = menu(main, "搜索");
        View hot2 = again.findViewById(R.id.hot_keywords_container);
        assertTrue(AppHost.runUntil(() -> textsUnder(hot2).contains("面馆")));
        assertTrue(AppHost.runUntil(() -> AppHost.texts(again).containsAll(List.of("城市夜谈", "面馆"))));
    }

    @Test
    public void collectedArticleIsPendingUntilMyCollectionSyncsIt() throws Exception {
        MainActivity main = start();
        signIn(main);
        FeedItemBottomView row = rowOf(main, "一分钟看懂潮汐");
        row.findViewById(R.id.like_container).performClick();
        assertTrue(((CheckBox) row.findViewById(R.id.cb_like)).isChecked());
        com.zallemex.news.jiecaonews.cache.LocalDataStore store = new com.zallemex.news.jiecaonews.cache.LocalDataStore();
        assertEquals(List.of("a1"), store.getPendingIds());

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        Activity collection = openCollection(main);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(collection).contains("一分钟看懂潮汐")));
        assertTrue(AppHost.runUntil(() -> store.getPendingIds() == null || store.getPendingIds().isEmpty()));
        // On Wi-Fi the collected articles are handed to the offline cache service.
        android.content.Intent offline = Shadows.shadowOf(main.getApplication()).getNextStartedService();
        while (offline != null && !offline.getComponent().getClassName().endsWith("DataService")) {
            offline = Shadows.shadowOf(main.getApplication()).getNextStartedService();
        }
        String[] urls = offline.getStringArrayExtra("com.zallemex.news.jiecaonews.service.extra.ARTICLE_URL");
        assertTrue(urls.length == 1 && urls[0].contains("detail.htm?id=a1"));

        // A sync that can't reach the server keeps the list shown.
        String sync = AppConfig.collectSyncUrl;
        AppConfig.collectSyncUrl = "http://127.0.0.1:1/collect/sync";
        List<Thread> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(r -> { Thread t = new Thread(r); tasks.add(t); t.start(); });
        for (android.support.v4.app.Fragment f : ((FragmentActivity) collection).getSupportFragmentManager().getFragments()) {
            if (f instanceof SwipeRefreshLayout.OnRefreshListener) ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
        }
        assertEquals(1, tasks.size());
        tasks.get(0).join();
        AppHost.runUntil(() -> true);
        assertTrue(AppHost.texts(collection).contains("一分钟看懂潮汐"));
        AppConfig.collectSyncUrl = sync;

        FeedItemBottomView fresh = rowOf(Robolectric.buildActivity(MainActivity.class).setup().get(), "一分钟看懂潮汐");
        assertTrue(AppHost.runUntil(() -> "1".equals(((TextView) fresh.findViewById(R.id.tv_collect_num)).getText().toString())));
        assertTrue(((CheckBox) fresh.findViewById(R.id.cb_like)).isChecked());
    }

    @Test
    public void undoingALikeAndACollectReachesTheServer() throws Exception {
        MainActivity main = start();
        signIn(main);
        FeedItemBottomView row = rowOf(main, "一分钟看懂潮汐");
        row.findViewById(R.id.like_container).performClick();
        Activity collection = openCollection(main);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(collection).contains("一分钟看懂潮汐")));
        row.findViewById(R.id.praise_container).performClick();
        AppHost.runUntil(() -> {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
            return "1".equals(((TextView) row.findViewById(R.id.tv_like)).getText().toString());
        });

        row.findViewById(R.id.like_container).performClick();
        row.findViewById(R.id.praise_container).performClick();
        assertFalse(((CheckBox) row.findViewById(R.id.cb_like)).isChecked());
        assertEquals("", ((TextView) row.findViewById(R.id.tv_like)).getText().toString());

        FeedItemBottomView fresh = rowOf(Robolectric.buildActivity(MainActivity.class).setup().get(), "一分钟看懂潮汐");
        assertTrue(AppHost.runUntil(() -> "".contentEquals(((TextView) fresh.findViewById(R.id.tv_collect_num)).getText())
                && "".contentEquals(((TextView) fresh.findViewById(R.id.tv_like)).getText())
                && !((CheckBox) fresh.findViewById(R.id.cb_praise)).isChecked()));
        Activity again = openCollection(main);
        assertTrue(AppHost.runUntil(() -> again.findViewById(R.id.empty).getVisibility() == View.VISIBLE));
        assertFalse(AppHost.texts(again).contains("一分钟看懂潮汐"));
    }

    private static Activity openCollection(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_setting).performClick();
        AppHost.runUntil(() -> true);
        main.findViewById(R.id.app_collect).performClick();
        return follow(main);
    }

    @Test
    public void shakeAfterTheSignInEggShowsARandomArticle() throws Exception {
        MainActivity main = start();
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) main.getSystemService(android.content.Context.SENSOR_SERVICE);
        Shadows.shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        // No present screen hosts SignInFragment; it is shown here in the app's fragment container.
        com.zallemex.news.jiecaonews.view.activity.FragmentContainerActivity.startWithFragment(main,
                new com.zallemex.news.jiecaonews.view.fragment.SignInFragment());
        Activity signIn = follow(main);
        View egg = signIn.findViewById(R.id.egg);
        for (char c : "0111000101001111".toCharArray()) {
            if (c == '0') egg.performClick();
            else egg.performLongClick();
        }
        Activity shake = follow(signIn);
        assertTrue(shake instanceof com.zallemex.news.jiecaonews.view.activity.ShakeActivity);
        AppHost.runUntil(() -> true);

        Shadows.shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER), new float[] {15f, 0f, 9.8f}).build());
        List<String> titles = List.of("一分钟看懂潮汐", "纸飞机为什么能飞", "深夜的出租车司机", "老街的面馆", "春天适合读的五本书", "一张照片里的地铁站");
        assertTrue(AppHost.runUntil(() -> {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
            return shake.findViewById(R.id.shake_resule_container).getVisibility() == View.VISIBLE;
        }));
        String title = ((TextView) shake.findViewById(R.id.title)).getText().toString();
        assertTrue(title, titles.contains(title));
        shake.findViewById(R.id.shake_resule_container).performClick();
        Intent detail = Shadows.shadowOf(shake).getNextStartedActivityForResult().intent;
        assertEquals(title, ((com.zallemex.news.jiecaonews.pojo.NewsListItem) detail.getParcelableExtra("item")).getTitle());
    }

    @Test
    public void audioPlaysInTheBackgroundAndAnswersTheNotificationAndHeadset() throws Exception {
        MainActivity main = start();
        String url = AppConfig.apiHost + "media/a3.mp3";
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600000, 0));
        Activity news = menu(main, "资讯");
        PlayAudioView play = rowOf(news, "深夜的出租车司机", PlayAudioView.class);
        play.performClick();
        android.app.Application app = main.getApplication();
        Intent start = musicIntent(app);
        assertEquals(MusicService.ACTION_URL, start.getAction());
        assertEquals(url, start.getDataString());
        org.robolectric.android.controller.ServiceController<MusicService> service =
                Robolectric.buildService(MusicService.class, start).create().startCommand(0, 1);
        MusicPreferences prefs = MusicPreferences.getInstance(app);
        assertTrue(AppHost.runUntil(() -> "Playing".equals(state(service.get()))));
        assertTrue(prefs.isPlaying());
        assertEquals("a3", prefs.getCurrentPlayingId());
        android.app.Notification shown = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(shown);

        ViewGroup frame = new android.widget.FrameLayout(app);
        View panel = shown.contentView.apply(app, frame);
        assertTrue(textsUnder(panel).contains("深夜的出租车司机"));
        panel.findViewById(R.id.statusbar_pause).performClick();
        assertTrue(AppHost.runUntil(() -> "Paused".equals(state(service.get()))));
        assertFalse(prefs.isPlaying());

        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_HEADSETHOOK));
        new MusicIntentReceiver().onReceive(app, key);
        service.withIntent(musicIntent(app)).startCommand(0, 2);
        assertTrue(AppHost.runUntil(() -> "Playing".equals(state(service.get()))));
        // Another sound that lets this one duck leaves it playing.
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        Shadows.shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals("Playing", state(service.get()));
        assertTrue(prefs.isPlaying());
        // The headset's next key starts the current track again.
        new MusicIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_NEXT)));
        service.withIntent(musicIntent(app)).startCommand(0, 3);
        assertEquals("Playing", state(service.get()));
        assertTrue(prefs.isPlaying());
        new MusicIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        assertEquals(MusicService.ACTION_REWIND, musicIntent(app).getAction());
        new MusicIntentReceiver().onReceive(app, new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        service.withIntent(musicIntent(app)).startCommand(0, 4);
        assertTrue(AppHost.runUntil(() -> "Paused".equals(state(service.get()))));

        // Another article's audio: the notification then opens that article.
        String url4 = AppConfig.apiHost + "media/a4.mp3";
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url4),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(540000, 0));
        rowOf(news, "老街的面馆", PlayAudioView.class).performClick();
        service.withIntent(musicIntent(app)).startCommand(0, 5);
        assertTrue(AppHost.runUntil(() -> "a4".equals(prefs.getCurrentPlayingId()) && "Playing".equals(state(service.get()))));
        Intent[] opens = Shadows.shadowOf(Shadows.shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntents();
        assertEquals("a4", ((com.zallemex.news.jiecaonews.pojo.NewsListItem) opens[opens.length - 1].getParcelableExtra(MusicService.EXTRA_ITEM)).getId());
    }

    /** The next intent the app sent to MusicService, which the host then hands to the service. */
    private static Intent musicIntent(android.app.Application app) {
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (MusicService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("no intent for MusicService");
    }

    private static String state(MusicService service) throws Exception {
        java.lang.reflect.Field f = MusicService.class.getDeclaredField("playbackState");
        f.setAccessible(true);
        return String.valueOf(f.get(service));
    }

    /** Picks an item of MainActivity's options menu and opens what it starts. */
    private static Activity menu(MainActivity main, String title) {
        android.view.Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                main.onOptionsItemSelected(menu.getItem(i));
                return follow(main);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Framework drawables named by class (the progress dialog's spinner) load through the Resources
     * class loader, which is the JVM's here and holds an uninstrumented android-all; the device's
     * would be the app's.
     */
    private static void appClassLoader(Activity activity) throws Exception {
        java.lang.reflect.Field loader = android.content.res.Resources.class.getDeclaredField("mClassLoader");
        java.lang.reflect.Field inflater = android.content.res.Resources.class.getDeclaredField("mDrawableInflater");
        loader.setAccessible(true);
        inflater.setAccessible(true);
        for (android.content.res.Resources r : new android.content.res.Resources[] {activity.getResources(),
                activity.getBaseContext().getResources(), activity.getApplication().getResources()}) {
            loader.set(r, activity.getClassLoader());
            inflater.set(r, null);
        }
    }

    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.edt_content)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
    }

    private static void clickRow(View list, String text) {
        ListView lv = (ListView) list;
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (textsUnder(lv.getChildAt(i)).contains(text)) {
                int pos = lv.getFirstVisiblePosition() + i;
                lv.performItemClick(lv.getChildAt(i), pos, lv.getItemIdAtPosition(pos));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Pulls to refresh once the running load is done, and waits for the refresh to finish. */
    private static void swipeRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout);
        assertTrue(AppHost.runUntil(() -> !layout.isRefreshing()));
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        assertTrue(AppHost.runUntil(() -> !layout.isRefreshing()));
    }

    /** Another user's client: signs in at the stand-in and returns its token. */
    private static String serverLogin(String platform, String token) throws Exception {
        byte[] body = serverPost("user/auth/" + platform, "access_token=" + token, null);
        return com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserLoginResult.parseFrom(body).getJcdata().getJcToken();
    }

    private static byte[] serverPost(String path, String form, String token) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppConfig.apiHost + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) c.setRequestProperty("Cookie", "jiecao_token=\"" + token + "\"");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String enc(String s) throws Exception {
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

    private static int port;

    /**
     * The app keeps its hosts in static state for the life of the process, which spans the tests of
     * this class, so every test's stand-in takes the first one's port.
     */
    private static MainActivity start() throws Exception {
        if (port == 0) {
            port = new java.net.URL(AppHost.startServer()).getPort();
        } else {
            Server.start(port);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains("一分钟看懂潮汐")));
        return main;
    }

    /** Signs in from the "my" tab through the login dialog's Weibo button. */
    private static void signIn(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_setting).performClick();
        AppHost.runUntil(() -> true);
        main.findViewById(R.id.signin_container).performClick();
        AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("login") != null);
        DialogFragment login = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("login");
        AppHost.runUntil(() -> login.getView() != null);
        login.getView().findViewById(R.id.btn_signin_weibo).performClick();
        assertTrue(AppHost.runUntil(() -> AccountManager2.getUserAccount(main).isValid()));
        main.findViewById(R.id.tab_home).performClick();
        AppHost.runUntil(() -> true);
    }

    /** The action bar of the list row that shows the title, scrolling down to it. */
    private static FeedItemBottomView rowOf(Activity activity, String title) throws Exception {
        return rowOf(activity, title, FeedItemBottomView.class);
    }

    private static <T extends View> T rowOf(Activity activity, String title, Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        AppHost.runUntil(() -> {
            List<T> rows = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), type, rows);
            for (T r : rows) {
                View item = r;
                while (item.getParent() instanceof View && !(item.getParent() instanceof ListView)) item = (View) item.getParent();
                if (textsUnder(item).contains(title)) return found.add(r);
            }
            List<ListView> lists = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), ListView.class, lists);
            for (ListView lv : lists) {
                if (lv.isShown() && lv.getLastVisiblePosition() > lv.getFirstVisiblePosition()) lv.setSelection(lv.getLastVisiblePosition());
            }
            return false;
        });
        if (found.isEmpty()) throw new AssertionError("no row " + title);
        return found.get(0);
    }

    private static Activity follow(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        try {
            return (Activity) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static TextView textView(View root, String text) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView t : views) {
            if (text.equals(t.getText().toString())) return t;
        }
        throw new AssertionError("no text " + text);
    }

    private static List<String> textsUnder(View view) {
        List<android.widget.TextView> views = new ArrayList<>();
        collect(view, android.widget.TextView.class, views);
        List<String> out = new ArrayList<>();
        for (android.widget.TextView t : views) out.add(t.getText().toString());
        return out;
    }

    private static <T> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}
