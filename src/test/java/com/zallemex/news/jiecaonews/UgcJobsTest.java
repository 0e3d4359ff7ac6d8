package com.zallemex.news.jiecaonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserLoginResult;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentResponse;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.UgcItemStore;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcPublishActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcTopicDetailActivity;
import com.zallemex.news.jiecaonews.view.fragment.UgcFeedFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class UgcJobsTest {
    private String base;

    @Before
    public void freshProcess() throws Exception {
        // The Android runtime sets the http.agent property; the host JVM does not.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // No account, services or local posts left from an earlier test in this JVM.
        for (String name : new String[] {"appContext", "cookie", "httpsToken"}) {
            Field f = AccountManager2.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        AccountManager2.init(RuntimeEnvironment.getApplication());
        RestPool.clearServices();
        Field store = UgcItemStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    @After
    public void stopServer() {
        Server.stop();
    }

    @Test
    public void job22_feedsShowHotLatestFollowingAndChannels() throws Exception {
        base = AppHost.startServer();
        String other = login("token-other");
        http("moments/create", other, "bb", "晚霞真好看", "type", "1", "tid", "1");
        FragmentActivity community = openCommunity();
        UgcFeedFragment feed = (UgcFeedFragment) community.getSupportFragmentManager().findFragmentById(R.id.container);

        feed.pager.setCurrentItem(1);
        assertTrue(until(() -> shows(community, "晚霞真好看") && shows(community, "随手拍")));
        feed.pager.setCurrentItem(2);
        assertTrue(until(() -> feed.newestFragment.items.size() == 1 && "晚霞真好看".equals(feed.newestFragment.items.get(0).content)));
        feed.pager.setCurrentItem(3);
        assertTrue(until(() -> shows(community, "深夜食堂")));

        feed.pager.setCurrentItem(1);
        ListView hot = (ListView) feed.hotFragment.getView().findViewById(R.id.listview);
        until(() -> hot.getChildCount() > 1);
        row(hot, 0).findViewById(R.id.ll_like).performClick();
        signIn(community);
        feed.pager.setCurrentItem(0);
        feed.followFragment.onRefresh();
        ListView following = (ListView) feed.followFragment.getView().findViewById(R.id.listview);
        assertTrue(until(() -> shows(community, "推荐关注")));
        following.getChildAt(0).findViewById(R.id.follow).findViewById(R.id.buttonView).performClick();
        assertTrue(until(() -> shows(community, "已关注")));
        feed.followFragment.onRefresh();
        assertTrue(until(() -> feed.followFragment.items.size() == 1));
        assertEquals("晚霞真好看", feed.followFragment.items.get(0).content);
    }

    @Test
    public void job23_topicPageFromTheHotHeaderAndByDeepLinkAndPostingIntoIt() throws Exception {
        base = AppHost.startServer();
        http("moments/create", login("token-other"), "bb", "晚霞真好看", "type", "1", "tid", "1");
        FragmentActivity community = openCommunity();
        UgcFeedFragment feed = (UgcFeedFragment) community.getSupportFragmentManager().findFragmentById(R.id.container);
        feed.pager.setCurrentItem(1);
        assertTrue(until(() -> shows(community, "随手拍")));
        ViewGroup header = (ViewGroup) ((ListView) feed.hotFragment.getView().findViewById(R.id.listview)).getChildAt(0);
        header.getChildAt(0).performClick();
        UgcTopicDetailActivity topic = follow(community);
        assertTrue(until(() -> shows(topic, "拍下你身边的瞬间") && shows(topic, "晚霞真好看")));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("newsapp://ugc_topic?id=2"));
        link.setComponent(topic.getPackageManager().resolveActivity(link, 0).activityInfo.getComponentName());
        UgcTopicDetailActivity night = Robolectric.buildActivity(UgcTopicDetailActivity.class, link).setup().get();
        assertTrue(until(() -> shows(night, "晒晒你的夜宵")));
        night.findViewById(R.id.ll_ugc_create).performClick();
        signIn(night);
        night.findViewById(R.id.ll_ugc_create).performClick();
        UgcPublishActivity publish = follow(night);
        pick(publish, picture("p23.png"));
        publish.findViewById(R.id.btn_del).performClick();
        ((EditText) publish.findViewById(R.id.et_content)).setText("今晚的宵夜是馄饨");
        publish.onOptionsItemSelected(new RoboMenuItem(R.id.content_send));
        assertTrue(publish.isFinishing());
        assertTrue(until(() -> PBUGCMomentResponse.parseFrom(http("moments/topic/2", null, "status", "2")).getJcdataCount() == 1));
        night.onRefresh();
        assertTrue(until(() -> shows(night, "今晚的宵夜是馄饨")));
        PBUGCMomentResponse onServer = PBUGCMomentResponse.parseFrom(http("moments/topic/2", null, "status", "2"));
        assertEquals("今晚的宵夜是馄饨", onServer.getJcdata(0).getContent());
        assertEquals(0, onServer.getJcdata(0).getPicsCount());
    }

    @Test
    public void job29_publishAPictureAndRetryOrRemoveAFailedOne() throws Exception {
        base = AppHost.startServer();
        FragmentActivity community = openCommunity();
        UgcFeedFragment feed = (UgcFeedFragment) community.getSupportFragmentManager().findFragmentById(R.id.container);
        feed.pager.setCurrentItem(3);
        ListView channels = (ListView) feed.channelFragment.getView().findViewById(R.id.lv_topic);
        assertTrue(until(() -> channels.getChildCount() == 2));
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        UgcTopicDetailActivity topic = follow(community);
        topic.findViewById(R.id.ll_ugc_create).performClick();
        signIn(topic);

        topic.findViewById(R.id.ll_ugc_create).performClick();
        UgcPublishActivity publish = follow(topic);
        pick(publish, picture("p29.png"));
        assertEquals(View.VISIBLE, publish.findViewById(R.id.image_layout).getVisibility());
        ((EditText) publish.findViewById(R.id.et_content)).setText("楼下的猫");
        publish.onOptionsItemSelected(new RoboMenuItem(R.id.content_send));
        feed.pager.setCurrentItem(2);
        assertTrue(until(() -> feed.newestFragment.items.size() == 1 && feed.newestFragment.items.get(0).sourceType == 0));
        UgcContentItem posted = feed.newestFragment.items.get(0);
        assertEquals("楼下的猫", posted.content);
        assertTrue(posted.picUri.startsWith(base + "pics/"));

        // the upload host is down: the post fails, then is retried once it is back
        String upload = AppConfig.streamHost;
        AppConfig.streamHost = "http://127.0.0.1:1/";
        RestPool.clearServices();
        topic.findViewById(R.id.ll_ugc_create).performClick();
        publish = follow(topic);
        pick(publish, picture("p29b.png"));
        ((EditText) publish.findViewById(R.id.et_content)).setText("猫又来了");
        publish.onOptionsItemSelected(new RoboMenuItem(R.id.content_send));
        ListView latest = (ListView) feed.newestFragment.getView().findViewById(R.id.listview);
        assertTrue(until(() -> UgcItemStore.getInstance().getFailedItems().size() == 1
                && UgcItemStore.getInstance().getFailedItems().get(0).sourceType == 1));
        feed.newestFragment.onRefresh();
        assertTrue(until(() -> bound(latest, 0).findViewById(R.id.ll_retry).getVisibility() == View.VISIBLE));
        AppConfig.streamHost = upload;
        RestPool.clearServices();
        bound(latest, 0).findViewById(R.id.ll_retry).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_retry).performClick();
        assertTrue(until(() -> UgcItemStore.getInstance().getFailedItems().isEmpty()));
        feed.newestFragment.onRefresh();
        assertTrue(until(() -> feed.newestFragment.items.size() == 2 && "猫又来了".equals(feed.newestFragment.items.get(0).content)
                && feed.newestFragment.items.get(0).picUri.startsWith(base + "pics/")));

        // a failed post removed
        AppConfig.streamHost = "http://127.0.0.1:1/";
        RestPool.clearServices();
        topic.findViewById(R.id.ll_ugc_create).performClick();
        publish = follow(topic);
        pick(publish, picture("p29c.png"));
        publish.onOptionsItemSelected(new RoboMenuItem(R.id.content_send));
        assertTrue(until(() -> UgcItemStore.getInstance().getFailedItems().size() == 1
                && UgcItemStore.getInstance().getFailedItems().get(0).sourceType == 1));
        feed.newestFragment.onRefresh();
        assertTrue(until(() -> bound(latest, 0).findViewById(R.id.ll_retry).getVisibility() == View.VISIBLE));
        bound(latest, 0).findViewById(R.id.ll_retry).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_remove).performClick();
        assertTrue(UgcItemStore.getInstance().getFailedItems().isEmpty());
        assertEquals(2, feed.newestFragment.items.size());
    }

    // ---- helpers

    /** As AppHost.runUntil, letting the clock run so that changed lists are laid out again. */
    private static boolean until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (c.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static boolean shows(FragmentActivity a, String text) {
        return AppHost.texts(a).contains(text);
    }

    /** The data row at index i of a list with headers. */
    private static View row(ListView list, int i) {
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    /** The row the list's adapter binds for data index i. */
    private static View bound(ListView list, int i) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static FragmentActivity openCommunity() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ("操友圈".equals(String.valueOf(item.getTitle()))) {
                main.onOptionsItemSelected(item);
            }
        }
        return follow(main);
    }

    /** Starts the activity the given one started last. */
    @SuppressWarnings("unchecked")
    private static <T extends FragmentActivity> T follow(FragmentActivity from) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent.getComponent() == null) {
            intent.setComponent(from.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
        }
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Answers the image selector the publish screen opened with the given picture. */
    private static void pick(FragmentActivity publish, String path) {
        Intent selector = Shadows.shadowOf(publish).getNextStartedActivity();
        ArrayList<String> result = new ArrayList<>();
        result.add(path);
        Shadows.shadowOf(publish).receiveResult(selector, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", result));
    }

    /** Signs in through the login prompt the app has just shown (QQ). */
    private static void signIn(FragmentActivity a) throws Exception {
        AppHost.runUntil(() -> a.getSupportFragmentManager().findFragmentByTag("login") != null);
        DialogFragment login = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("login");
        login.getDialog().findViewById(R.id.btn_signin_qq).performClick();
        assertTrue(AppHost.runUntil(() -> AccountManager2.getUserAccount(a).isValid()));
    }

    /** Signs a user in at the back-end stand-in directly (another user than the app's) and returns its token. */
    private String login(String accessToken) throws Exception {
        return PBUserLoginResult.parseFrom(http("user/auth/qql", null, "access_token", accessToken)).getJcdata().getJcToken();
    }

    private byte[] http(String path, String token, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            c.setRequestProperty("Cookie", "jiecao_token=\"" + token + "\"");
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return bytes.toByteArray();
    }
}
