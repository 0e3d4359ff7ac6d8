package com.zallemex.news.jiecaonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserLoginResult;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentResponse;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcTopicDetailActivity;
import com.zallemex.news.jiecaonews.view.fragment.UgcFeedFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class UgcJobsTest {
    private String base;

    @Before
    public void hostAgent() {
        // The Android runtime sets the http.agent property; the host JVM does not.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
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

    // ---- helpers

    private static boolean until(Callable<Boolean> c) throws Exception {
        return AppHost.runUntil(c);
    }

    private static boolean shows(FragmentActivity a, String text) {
        return AppHost.texts(a).contains(text);
    }

    /** The data row at index i of a list with headers. */
    private static View row(ListView list, int i) {
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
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
