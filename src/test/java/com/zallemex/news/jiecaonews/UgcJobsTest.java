/*
 * Drives the community screens end to end under Robolectric against a local HTTP server, which
 * each test starts itself. Most tests first seed users, posts, comments or paid rewards through
 * the form POSTs made by http(). The app is then opened from the main activity's 操友圈 menu entry
 * and walked by clicking views, advancing the main looper and polling with until(). follow()
 * builds whichever activity the previous screen last asked to start, so the steps must come in the
 * order the app starts screens. Static DanmuManager flags and the UgcItemStore singleton are reset
 * before each test, and outcomes are checked in the views and in protobuf responses read back from
 * the server.
 */
package com.zallemex.news.jiecaonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutPicUpload.PBPicUploadResult;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment.PBUGCCommentResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMoment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserLoginResult;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentResponse;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.CacheAccess;
import com.zallemex.news.jiecaonews.util.UgcItemStore;
import com.zallemex.news.jiecaonews.view.activity.Base4RainbowActivity;
import com.zallemex.news.jiecaonews.view.activity.ImagePreviewActivity;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcContentActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcPublishActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcTopicDetailActivity;
import com.zallemex.news.jiecaonews.view.fragment.GifPreviewFragment;
import com.zallemex.news.jiecaonews.view.fragment.HotFeedFragment;
import com.zallemex.news.jiecaonews.view.fragment.NormalImagePreviewFragment;
import com.zallemex.news.jiecaonews.view.fragment.UgcFeedFragment;

import fm.jiecao.danmu.library.DMService;
import fm.jiecao.danmu.library.DanmuManager;
import fm.jiecao.danmu.library.DanmuView;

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
import java.util.Base64;
import java.util.List;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

import server.Server;

/**
 * Robolectric supplies the Android framework on the JVM, so activities, fragments, services and
 * dialogs are built and driven directly, without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class UgcJobsTest {
    /**
     * Root URL of the running server; http() and withPicture() append paths to it with no
     * separator. Each test sets it, which is why the helpers that use it are instance methods.
     */
    private String base;

    @Before
    public void freshProcess() throws Exception {
        AppHost.freshProcess();
        // No local posts or bullet-comment state left from an earlier test in this JVM.
        DanmuManager.ready = true;
        DanmuManager.serviceStarted = false;
        DanmuManager.danmuEnabled = true;
        // The singleton lives in a private static field named instance, so it can only be nulled
        // through reflection; the failed-item counts in job29 rely on it not being carried over
        // from an earlier test.
        Field store = UgcItemStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    @After
    public void stopServer() {
        // Runs after every test, failed ones included, so no test's server outlives it.
        Server.stop();
    }

    @Test
    public void job22_feedsShowHotLatestFollowingAndChannels() throws Exception {
        base = AppHost.startServer();
        // A second account, distinct from the one the app signs in to later; its post gives the
        // feeds content the app user did not write.
        String other = login("token-other");
        http("moments/create", other, "bb", "晚霞真好看", "type", "1", "tid", "1");
        FragmentActivity community = openCommunity();
        UgcFeedFragment feed = (UgcFeedFragment) community.getSupportFragmentManager().findFragmentById(R.id.container);

        // The tab strip shows the four pages and the feed opens on 热门.
        assertTrue(((Base4RainbowActivity) community).getTabStrip().isShown());
        // Pager page 1 is the hot page, which openPost() also assumes; 2 is the newest page and 3
        // the channel page in the steps below.
        assertEquals(1, feed.pager.getCurrentItem());
        assertTrue(until(() -> shows(community, "晚霞真好看") && shows(community, "随手拍")));
        AppHost.tapTab(community, "最新");
        assertTrue(until(() -> feed.newestFragment.items.size() == 1 && "晚霞真好看".equals(feed.newestFragment.items.get(0).content)));
        // A tap on the load-more footer row under the posts opens nothing.
        ListView latest = (ListView) feed.newestFragment.getView().findViewById(R.id.listview);
        Shadows.shadowOf(community).clearNextStartedActivities();
        // getCount() counts header and footer views too, so the last position is the footer row,
        // not a post.
        latest.performItemClick(null, latest.getCount() - 1, 0);
        assertEquals(null, Shadows.shadowOf(community).getNextStartedActivity());
        AppHost.tapTab(community, "频道");
        assertEquals(3, feed.pager.getCurrentItem());
        assertTrue(until(() -> shows(community, "深夜食堂")));

        AppHost.tapTab(community, "热门");
        ListView hot = (ListView) feed.hotFragment.getView().findViewById(R.id.listview);
        // The hot list has a header row, so more than one child means at least one post row has
        // been laid out.
        until(() -> hot.getChildCount() > 1);
        // Tapped while signed out, the like only brings up the login prompt, which signIn() then
        // answers; the second tap is the real like.
        row(hot, 0).findViewById(R.id.ll_like).performClick();
        signIn(community);
        // A like answered before its 300 ms animation ends is cached with the raised count once it ends.
        row(hot, 0).findViewById(R.id.ll_like).performClick();
        CacheAccess.CacheManager cache = new CacheAccess.CacheManager.Builder().build(community);
        // AppHost.runUntil does not move the looper clock, so this sees the cached like flag while
        // the animation is still running.
        assertTrue(AppHost.runUntil(() -> cache.get(HotFeedFragment.CACHE_KEY).getJcdata(0).getIsLike() == 1));
        // 400 ms of looper time outlasts the 300 ms animation, so the raised count must be in the
        // cache afterwards.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(1, cache.get(HotFeedFragment.CACHE_KEY).getJcdata(0).getStat().getLikeCount());
        // Follow the author from the row's own follow button.
        feed.hotFragment.onRefresh();
        assertTrue(until(() -> hot.getChildCount() > 1 && row(hot, 0).findViewById(R.id.follow_button).isShown()));
        // The click listener sits on the nested buttonView inside the follow_button layout, so
        // that is the view clicked.
        row(hot, 0).findViewById(R.id.follow_button).findViewById(R.id.buttonView).performClick();
        assertTrue(until(() -> shows(community, "已关注")));
        AppHost.tapTab(community, "关注");
        // Refreshed after the follow so the list is fetched for the newly followed author and
        // holds just that author's post.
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
        // Child 0 of the hot list is its header row, and the first view in that header opens a
        // topic page.
        ViewGroup header = (ViewGroup) ((ListView) feed.hotFragment.getView().findViewById(R.id.listview)).getChildAt(0);
        header.getChildAt(0).performClick();
        UgcTopicDetailActivity topic = follow(community);
        assertTrue(until(() -> shows(topic, "拍下你身边的瞬间") && shows(topic, "晚霞真好看")));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("newsapp://ugc_topic?id=2"));
        link.setComponent(topic.getPackageManager().resolveActivity(link, 0).activityInfo.getComponentName());
        UgcTopicDetailActivity night = Robolectric.buildActivity(UgcTopicDetailActivity.class, link).setup().get();
        assertTrue(until(() -> shows(night, "晒晒你的夜宵")));
        // As with likes, the first tap while signed out only prompts for login; the tap after
        // signIn opens the publish screen.
        night.findViewById(R.id.ll_ugc_create).performClick();
        signIn(night);
        night.findViewById(R.id.ll_ugc_create).performClick();
        UgcPublishActivity publish = follow(night);
        pick(publish, picture("p23.png"));
        // Removing the picked picture again makes this a text-only post, which the zero picture
        // count checked at the end confirms.
        publish.findViewById(R.id.btn_del).performClick();
        ((EditText) publish.findViewById(R.id.et_content)).setText("今晚的宵夜是馄饨");
        publish.onOptionsItemSelected(new RoboMenuItem(R.id.content_send));
        // The publish screen finishes as soon as send is chosen, before the post reaches the
        // server, so the server is polled below.
        assertTrue(publish.isFinishing());
        assertTrue(until(() -> PBUGCMomentResponse.parseFrom(http("moments/topic/2", null, "status", "2")).getJcdataCount() == 1));
        // The topic page does not show the new post until it is refreshed.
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
        // Two channels are listed; the first one is opened to post into.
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
        // A freshly posted item appears on the newest page with sourceType 0; the failed local
        // items further down carry sourceType 1.
        assertTrue(until(() -> feed.newestFragment.items.size() == 1 && feed.newestFragment.items.get(0).sourceType == 0));
        UgcContentItem posted = feed.newestFragment.items.get(0);
        assertEquals("楼下的猫", posted.content);
        // The picture URL sits under this server's pics/ path, showing the picture was uploaded
        // there and not kept as a local path.
        assertTrue(posted.picUri.startsWith(base + "pics/"));

        // the upload host is down: the post fails, then is retried once it is back
        String upload = AppConfig.streamHost;
        // Points uploads at loopback port 1, where nothing is expected to listen, so the picture
        // upload fails at once.
        AppConfig.streamHost = "http://127.0.0.1:1/";
        // Each change of AppConfig.streamHost is followed by clearServices(), so services are
        // created again with the new host.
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
        // bound() rather than row() is used because it binds the row through the adapter whether
        // or not the list has laid it out.
        assertTrue(until(() -> bound(latest, 0).findViewById(R.id.ll_retry).getVisibility() == View.VISIBLE));
        // The host is restored before the retry, so the retried upload reaches the server.
        AppConfig.streamHost = upload;
        RestPool.clearServices();
        bound(latest, 0).findViewById(R.id.ll_retry).performClick();
        // The retry row opens a dialog offering retry or removal; popup_retry is the retry choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_retry).performClick();
        assertTrue(until(() -> UgcItemStore.getInstance().getFailedItems().isEmpty()));
        feed.newestFragment.onRefresh();
        // String.valueOf turns a null picUri into the text "null", which fails the prefix check
        // instead of throwing; the retried post comes first as the newest.
        assertTrue(until(() -> feed.newestFragment.items.size() == 2 && "猫又来了".equals(feed.newestFragment.items.get(0).content)
                && String.valueOf(feed.newestFragment.items.get(0).picUri).startsWith(base + "pics/")));

        // a failed post removed
        AppConfig.streamHost = "http://127.0.0.1:1/";
        RestPool.clearServices();
        topic.findViewById(R.id.ll_ugc_create).performClick();
        publish = follow(topic);
        pick(publish, picture("p29c.png"));
        // No text is entered this time, so this failed post carries only its picture.
        publish.onOptionsItemSelected(new RoboMenuItem(R.id.content_send));
        assertTrue(until(() -> UgcItemStore.getInstance().getFailedItems().size() == 1
                && UgcItemStore.getInstance().getFailedItems().get(0).sourceType == 1));
        feed.newestFragment.onRefresh();
        assertTrue(until(() -> bound(latest, 0).findViewById(R.id.ll_retry).getVisibility() == View.VISIBLE));
        bound(latest, 0).findViewById(R.id.ll_retry).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_remove).performClick();
        // Checked without polling: removal from the failed list happens within the click itself.
        assertTrue(UgcItemStore.getInstance().getFailedItems().isEmpty());
        // Removal touches only the local failed item, so the two posts already on the server stay
        // listed.
        assertEquals(2, feed.newestFragment.items.size());
    }

    @Test
    public void job24_openAPostWithItsCommentsAndTips() throws Exception {
        base = AppHost.startServer();
        String author = login("token-author"), fan = login("token-fan");
        String id = moment(author, "晚霞真好看");
        http("comments/add", fan, "version", "1", "ugcid", id, "content", "真美");
        // Orders a reward of amount 100 on the post; once paid, the post page shows it as 1.0元, so
        // the amount is in hundredths (100 / 100 = 1.0).
        http("reward/order", fan, "amount", "100", "targetId", id, "targetType", "1", "channel", "alipay", "msg", "拍得好");
        // The order only counts once it is marked paid; it is the single pending order created
        // just above.
        Server.payOrder(Server.pendingOrders().get(0));
        UgcContentActivity post = openPost(openCommunity(), 0);
        assertTrue(until(() -> shows(post, "晚霞真好看") && shows(post, "拍得好") && shows(post, "1.0元")));
        // Comments are found through the adapter, since the comment row may lie below the laid-out
        // part of the list.
        assertTrue(until(() -> commentRow((ListView) post.findViewById(R.id.list_view), "真美") != null));
    }

    @Test
    public void job25_likeReportAndDeleteAPost() throws Exception {
        base = AppHost.startServer();
        moment(login("token-other"), "晚霞真好看");
        // Posted last, so it is newest and takes hot row 0, while the other account's post moves
        // to row 1; this account is the one that gets the 删除 choice below.
        moment(login("token-QQ"), "我的早餐");
        FragmentActivity community = openCommunity();
        UgcContentActivity other = openPost(community, 1);
        assertTrue(until(() -> shows(other, "晚霞真好看")));
        other.findViewById(R.id.like_container).performClick();
        signIn(other);
        other.findViewById(R.id.like_container).performClick();
        // The checkbox is set at once, before the server confirms the like.
        assertTrue(((CheckBox) other.findViewById(R.id.like_checkbox)).isChecked());
        assertTrue(until(() -> latestOnServer("晚霞真好看").getStat().getLikeCount() == 1));
        // menu_main opens the dialog fragment tagged share, from which clickText() picks 举报 or 删除.
        other.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main));
        clickText(other, "share", "举报");
        assertTrue(until(() -> shows(other, "内容已举报")));

        UgcContentActivity mine = openPost(community, 0);
        assertTrue(until(() -> shows(mine, "我的早餐")));
        mine.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main));
        clickText(mine, "share", "删除");
        assertTrue(until(mine::isFinishing));
        // latestOnServer returns null once the post is gone from the server's latest list.
        assertEquals(null, latestOnServer("我的早餐"));
    }

    @Test
    public void job26_commentAndReplyOnAPost() throws Exception {
        base = AppHost.startServer();
        String fan = login("token-fan");
        String id = moment(login("token-other"), "晚霞真好看");
        http("comments/add", fan, "version", "1", "ugcid", id, "content", "真美");
        UgcContentActivity post = openPost(openCommunity(), 0);
        assertTrue(until(() -> shows(post, "真美")));
        View field = post.findViewById(R.id.bottom_bar).findViewById(R.id.et_comment);
        // The comment field reacts to a touch, not to performClick(), so a down and up pair is
        // sent; the first, signed-out touch only brings up login.
        touch(field);
        signIn(post);
        touch(field);
        send(post, "同感");
        assertTrue(until(() -> shows(post, "同感")));

        ListView list = (ListView) post.findViewById(R.id.list_view);
        // Item positions count the list's header views, so they are added to reach the data row;
        // tapping a comment opens the dialog as a reply.
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        send(post, "谢谢");
        assertTrue(until(() -> shows(post, "回复QQ用户1001:谢谢")));
        PBUGCCommentResponse onServer = PBUGCCommentResponse.parseFrom(http("GET comments/moment/" + id, null));
        // The server lists comments newest first, so the reply is at 0 and 同感 at 1.
        assertEquals("谢谢", onServer.getJcdata(0).getContent());
        assertEquals("QQ用户1001", onServer.getJcdata(0).getReceiver().getNickname());
        assertEquals("同感", onServer.getJcdata(1).getContent());
    }

    @Test
    public void job27_likeReportAndDeleteComments() throws Exception {
        base = AppHost.startServer();
        String id = moment(login("token-other"), "晚霞真好看");
        http("comments/add", login("token-fan"), "version", "1", "ugcid", id, "content", "真美");
        http("comments/add", login("token-QQ"), "version", "1", "ugcid", id, "content", "我先说一句");
        UgcContentActivity post = openPost(openCommunity(), 0);
        ListView list = (ListView) post.findViewById(R.id.list_view);
        assertTrue(until(() -> commentRow(list, "真美") != null));
        commentRow(list, "真美").findViewById(R.id.like_layout).performClick();
        signIn(post);
        // Fetched again after signing in, because commentRow() binds a new view each call and only
        // a view bound now shows the signed-in state of its buttons.
        View fans = commentRow(list, "真美");
        fans.findViewById(R.id.like_layout).performClick();
        // Newest comes first, so index 1 is the older 真美 and index 0 is 我先说一句.
        assertTrue(until(() -> comments(id).getJcdata(1).getPraise() == 1));
        // The same button reads 举报 on others' comments and 删除 on the signed-in user's own.
        assertEquals("举报", ((TextView) fans.findViewById(R.id.btn_report)).getText().toString());
        fans.findViewById(R.id.btn_report).performClick();
        assertEquals("评论已举报", ShadowToast.getTextOfLatestToast());

        View mine = commentRow(list, "我先说一句");
        assertEquals("删除", ((TextView) mine.findViewById(R.id.btn_report)).getText().toString());
        mine.findViewById(R.id.btn_report).performClick();
        assertTrue(until(() -> comments(id).getJcdataCount() == 1));
        assertEquals(null, commentRow(list, "我先说一句"));
    }

    @Test
    public void job28_bulletCommentsFlyOverAPost() throws Exception {
        base = AppHost.startServer();
        String id = moment(login("token-other"), "晚霞真好看");
        http("comments/add", login("token-fan"), "version", "1", "ugcid", id, "content", "真美");
        // The overlay service is built and started here so its view exists before the post page
        // asks for it.
        DMService overlay = Robolectric.buildService(DMService.class).create().startCommand(0, 1).get();
        Field view = DMService.class.getDeclaredField("danmuView");
        view.setAccessible(true);
        // danmuView is private to DMService, so it is read through reflection.
        DanmuView danmus = (DanmuView) view.get(overlay);
        List<String> flown = new ArrayList<>();
        ((ViewGroup) danmus.getChildAt(0)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                flown.addAll(texts(child));
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        UgcContentActivity post = openPost(openCommunity(), 0);
        // Opening a post asks for DMService to be started, which peekNextStartedService shows
        // without consuming the request.
        assertEquals(DMService.class.getName(), org.robolectric.Shadows.shadowOf(post.getApplication())
                .peekNextStartedService().getComponent().getClassName());
        assertTrue(until(() -> flown.contains("真美")));

        post.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main));
        clickText(post, "share", post.getString(R.string.danmu));
        // freshProcess() set the manager flag to true, so both of these going false shows that the
        // menu choice switched bullets off in settings and in the running manager.
        assertFalse(AppSettings.isDanmuEnabled(post));
        assertFalse(DanmuManager.danmuEnabled);
    }

    @Test
    public void job37_previewAndSaveAPictureAndAGif() throws Exception {
        base = AppHost.startServer();
        String author = login("token-author");
        // The picture post is made first, so after the GIF post it sits at hot row 1 and the GIF
        // post at row 0.
        withPicture(author, moment(author, "一张照片"), png());
        withPicture(author, moment(author, "一张动图"), Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"));
        FragmentActivity community = openCommunity();
        // Saving needs external storage reported as mounted; the saved files land in the
        // jiecao/images directory named on the next line.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File saved = new File(Environment.getExternalStorageDirectory(), "jiecao/images");

        ImagePreviewActivity photo = preview(openPost(community, 1));
        assertTrue(photo.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NormalImagePreviewFragment);
        Field loaded = NormalImagePreviewFragment.class.getDeclaredField("loadedBitmap");
        loaded.setAccessible(true);
        // The preview fragment keeps its bitmap in a private field; saving is tried only after
        // that field is set.
        assertTrue(until(() -> loaded.get(photo.getSupportFragmentManager().findFragmentById(R.id.container)) != null));
        photo.findViewById(R.id.save).performClick();
        assertTrue(until(() -> saved.list() != null && saved.list().length == 1));

        ImagePreviewActivity gif = preview(openPost(community, 0));
        assertTrue(gif.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GifPreviewFragment);
        assertTrue(until(() -> ((ImageView) gif.findViewById(R.id.gif_image_view)).getDrawable() instanceof GifDrawable));
        gif.findViewById(R.id.btn_save).performClick();
        assertTrue(until(() -> shows(gif, "图片已保存在存储卡jiecao目录下")));
        // File.list() gives no fixed order, so either of the two saved names may be the GIF.
        assertTrue(saved.list()[0].endsWith(".gif") || saved.list()[1].endsWith(".gif"));
    }

    @Test
    public void postOpenedByIdLoadsItOrShowsItIsGone() throws Exception {
        base = AppHost.startServer();
        String author = login("token-author");
        String live = moment(author, "还在的动态"), gone = moment(author, "删掉的动态");
        // Deleted before the app starts, so opening it by id must show the load-failed prompt.
        http("moments/delete/" + gone, author);
        FragmentActivity community = openCommunity();
        // Opens a post by id alone, not from a feed row; follow() then builds the screen it
        // starts.
        UgcContentActivity.createView(community, live, "提醒");
        UgcContentActivity shown = follow(community);
        assertTrue(until(() -> shows(shown, "还在的动态")));
        UgcContentActivity.createView(community, gone, "提醒");
        UgcContentActivity missing = follow(community);
        assertTrue(until(() -> missing.findViewById(R.id.content_load_failed_prompt_container).getVisibility() == View.VISIBLE));
    }

    @Test
    public void commentDialogRefusesBlankTextAndShowsWhyTheServerRefused() throws Exception {
        base = AppHost.startServer();
        String author = login("token-author");
        String id = moment(author, "晚霞真好看");
        UgcContentActivity post = openPost(openCommunity(), 0);
        View field = post.findViewById(R.id.bottom_bar).findViewById(R.id.et_comment);
        touch(field);
        signIn(post);
        touch(field);
        assertTrue(until(() -> post.getSupportFragmentManager().findFragmentByTag("UgcCommentDialog") != null));
        DialogFragment dialog = (DialogFragment) post.getSupportFragmentManager().findFragmentByTag("UgcCommentDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.et_comment)).setText("   ");
        dialog.getDialog().findViewById(R.id.btn_post_comment).performClick();
        assertTrue(dialog.isAdded());
        assertEquals(0, comments(id).getJcdataCount());

        // Deleting the post on the server before sending makes the server refuse the comment.
        http("moments/delete/" + id, author);
        ((EditText) dialog.getDialog().findViewById(R.id.et_comment)).setText("还来得及吗");
        TextView send = (TextView) dialog.getDialog().findViewById(R.id.btn_post_comment);
        send.performClick();
        // After the refusal the send button reads 重试, stays enabled and the error row is shown, so
        // the user can send again.
        assertTrue(until(() -> "重试".contentEquals(send.getText())));
        assertTrue(send.isEnabled());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.ll_cmt_error).getVisibility());
        assertTrue(until(() -> shows(post, "内容已删除")));
    }

    // ---- helpers

    /** As AppHost.runUntil, letting the clock run so that changed lists are laid out again. */
    private static boolean until(Callable<Boolean> c) throws Exception {
        // Up to 500 rounds, each giving 20 ms of looper time and 20 ms of real sleep, so it gives
        // up after about 10 s of looper clock and 20 s of wall time and returns false for the
        // caller to assert.
        for (int i = 0; i < 500; i++) {
            // The looper is run before each check, so posted callbacks and layout passes happen
            // before the condition is read.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (c.call()) {
                return true;
            }
            // The real sleep gives background threads, such as HTTP calls to the server, time to
            // finish between checks.
            Thread.sleep(20);
        }
        return false;
    }

    private static boolean shows(FragmentActivity a, String text) {
        // Compares whole texts, so a view whose text only contains the string does not count.
        return AppHost.texts(a).contains(text);
    }

    /** The data row at index i of a list with headers. */
    private static View row(ListView list, int i) {
        // Children are numbered from the first visible row: with one header, nothing scrolled and
        // i 0, this is child 1. It returns null when the row is not laid out.
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    /** The row the list's adapter binds for data index i. */
    private static View bound(ListView list, int i) {
        // Passing no convertView makes the adapter build a new, unattached view, so it does not
        // depend on what the list has laid out.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private String moment(String token, String text) throws Exception {
        // The create response carries the new post as its first item, whose id is returned.
        return PBUGCMomentResponse.parseFrom(http("moments/create", token, "bb", text, "type", "1", "tid", "1")).getJcdata(0).getId();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written with the desktop JVM's ImageIO, not an Android Bitmap, giving a 4 by 3 black PNG
        // to upload as raw bytes.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private void withPicture(String token, String momentId, byte[] picture) throws Exception {
        // The picture is sent as the raw request body, with the post id in the query string.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "pic/v1/upload/ugc.pb?ugc_id=" + momentId).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", "jiecao_token=\"" + token + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(picture);
        }
        String url;
        try (InputStream in = c.getInputStream()) {
            // The URL the server gives the uploaded picture, read from the first entry of the
            // upload result.
            url = PBPicUploadResult.parseFrom(in).getPicList(0).getUrl();
        }
        // Attaches the uploaded picture to the post, using the same URL as both picture and
        // thumbnail and an empty md5.
        http("moments/put/" + momentId, token, "uri", url, "thum", url, "md5", "");
    }

    private PBUGCMoment latestOnServer(String text) throws Exception {
        // Only the server's latest list is searched, and the first post whose content matches
        // exactly is returned.
        for (PBUGCMoment m : PBUGCMomentResponse.parseFrom(http("moments/latest", null, "status", "2")).getJcdataList()) {
            if (m.getContent().equals(text)) {
                return m;
            }
        }
        return null;
    }

    private PBUGCCommentResponse comments(String momentId) throws Exception {
        return PBUGCCommentResponse.parseFrom(http("GET comments/moment/" + momentId, null));
    }

    /** Opens the post in data row i of the hot tab. */
    private static UgcContentActivity openPost(FragmentActivity community, int i) throws Exception {
        UgcFeedFragment feed = (UgcFeedFragment) community.getSupportFragmentManager().findFragmentById(R.id.container);
        feed.pager.setCurrentItem(1);
        ListView hot = (ListView) feed.hotFragment.getView().findViewById(R.id.listview);
        // Waits until the hot list holds data row i, so the click below lands on a post and not on
        // the footer.
        assertTrue(until(() -> feed.hotFragment.items.size() > i));
        // The item position counts header views, and the clicked view is one bound through the
        // adapter.
        hot.performItemClick(bound(hot, i), hot.getHeaderViewsCount() + i, 0);
        return follow(community);
    }

    /** Taps the post's picture and opens the preview it asks for. */
    private static ImagePreviewActivity preview(UgcContentActivity post) throws Exception {
        View picture = post.findViewById(R.id.content_image_webview);
        assertTrue(until(() -> picture.getVisibility() == View.VISIBLE));
        // A down and an up at the same point 100 ms apart make a tap on the picture view.
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
        return follow(post);
    }

    private static void touch(View view) {
        // A quick 10 ms tap near the view's corner, for views that act on touch events rather than
        // on clicks.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Types into the comment dialog the post shows and sends it. */
    private static void send(FragmentActivity post, String text) throws Exception {
        assertTrue(until(() -> post.getSupportFragmentManager().findFragmentByTag("UgcCommentDialog") != null));
        DialogFragment dialog = (DialogFragment) post.getSupportFragmentManager().findFragmentByTag("UgcCommentDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.et_comment)).setText(text);
        dialog.getDialog().findViewById(R.id.btn_post_comment).performClick();
        // The dialog is gone once the comment has been sent and accepted; polling for that makes
        // the caller wait for the send.
        assertTrue(until(() -> post.getSupportFragmentManager().findFragmentByTag("UgcCommentDialog") == null));
    }

    /** The comment row whose text contains the given text, as the list's adapter binds it. */
    private static View commentRow(ListView list, String text) {
        // Every adapter position is tried, header rows included; rows without a comment_content
        // view are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView content = row == null ? null : (TextView) row.findViewById(R.id.comment_content);
            // Matches by containment, so a reply shown with a 回复 prefix is still found by its own
            // text.
            if (content != null && content.getText().toString().contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** Clicks the button labelled text in the dialog fragment with the given tag. */
    private static void clickText(FragmentActivity a, String tag, String text) throws Exception {
        assertTrue(until(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null));
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        View label = find(dialog.getDialog().getWindow().getDecorView(), text);
        // The matched text is often a child of the clickable row, so parents are climbed until one
        // has a click listener.
        while (!label.hasOnClickListeners()) {
            label = (View) label.getParent();
        }
        label.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares the displayed CharSequence, styled text included, without
        // converting it first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first search of the view tree; the first matching view wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            // Collects every text in the subtree, depth first, the parent's own text before its
            // children's.
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static FragmentActivity openCommunity() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The community screen is reached through the main menu entry whose title is 操友圈.
            if ("操友圈".equals(String.valueOf(item.getTitle()))) {
                main.onOptionsItemSelected(item);
            }
        }
        return follow(main);
    }

    /** Starts the activity the given one started last. */
    @SuppressWarnings("unchecked")
    private static <T extends FragmentActivity> T follow(FragmentActivity from) throws Exception {
        // Robolectric records a started activity without launching it; this takes that intent off
        // the queue so the same intent is not followed twice.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent.getComponent() == null) {
            // Implicit intents, such as deep links, get their component from the package manager
            // before the class is loaded by name.
            intent.setComponent(from.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
        }
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume, so its views are ready
        // for the caller.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 40 by 30 picture filled red, written as PNG into the app's cache directory so the
        // publish screen can read it by path.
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
        // The chosen picture goes back as the select_result string list, as the result of the
        // selector request the publish screen started.
        Shadows.shadowOf(publish).receiveResult(selector, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", result));
    }

    /** Signs in through the login prompt the app has just shown (QQ). */
    private static void signIn(FragmentActivity a) throws Exception {
        // Waits for the prompt tagged login; the assertion below fails if signing in never
        // completes.
        AppHost.runUntil(() -> a.getSupportFragmentManager().findFragmentByTag("login") != null);
        DialogFragment login = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("login");
        login.getDialog().findViewById(R.id.btn_signin_qq).performClick();
        assertTrue(AppHost.runUntil(() -> AccountManager2.getUserAccount(a).isValid()));
    }

    /** Signs a user in at the back-end stand-in directly (another user than the app's) and returns its token. */
    private String login(String accessToken) throws Exception {
        // No token is sent: this call is itself the sign-in and returns the new token.
        return PBUserLoginResult.parseFrom(http("user/auth/qql", null, "access_token", accessToken)).getJcdata().getJcToken();
    }

    private byte[] http(String path, String token, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // Arguments come as name and value pairs, with values URL-encoded: ("bb", "a b") becomes
        // bb=a+b.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // A leading "GET " makes a GET with no body; any other path is POSTed with the encoded
        // form.
        boolean get = path.startsWith("GET ");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path.substring(get ? 4 : 0)).openConnection();
        c.setRequestMethod(get ? "GET" : "POST");
        c.setDoOutput(!get);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            // The server reads the signed-in user from the jiecao_token cookie, with the token in
            // double quotes.
            c.setRequestProperty("Cookie", "jiecao_token=\"" + token + "\"");
        }
        if (!get) {
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // getInputStream throws for an HTTP error status, so a refused request fails the calling
        // test.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        // The raw body is returned for the caller to parse as the protobuf type it expects.
        return bytes.toByteArray();
    }
}
