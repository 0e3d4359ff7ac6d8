package com.zallemex.news.jiecaonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.manager.SettingsManager;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutInvitation.PBInvitationResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserLoginResult;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserResponse;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.CryptoUtils;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.view.activity.BlacklistActivity;
import com.zallemex.news.jiecaonews.view.activity.FragmentContainerActivity;
import com.zallemex.news.jiecaonews.view.activity.InviteFriendsActivity;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;
import com.zallemex.news.jiecaonews.view.activity.RelationListActivity;
import com.zallemex.news.jiecaonews.view.activity.UserProfileActivity;
import com.zallemex.news.jiecaonews.view.activity.UserProfileEditActivity;
import com.zallemex.news.jiecaonews.view.fragment.BaseRelationListFragment;
import com.zallemex.news.jiecaonews.view.fragment.MyFragment;
import com.zallemex.news.jiecaonews.view.fragment.PgcVideoFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private String base;

    @Before
    public void start() throws Exception {
        base = AppHost.startServer();
        AppHost.freshProcess();
    }

    @After
    public void stop() throws Exception {
        Server.stop();
        Field f = SettingsManager.class.getDeclaredField("nightMode");
        f.setAccessible(true);
        f.set(SettingsManager.getInstance(), false);
    }

    @Test
    public void job16_signInWithWeiboFromTheMessageTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_message).performClick();
        DialogFragment login = dialog(main, "login");
        click(login.getView(), R.id.btn_signin_weibo);
        assertTrue(AppHost.runUntil(() -> AccountManager2.getUserAccount(main).isValid()));

        AccountManager2.UserAccount account = AccountManager2.getUserAccount(main);
        assertTrue(account.getName().startsWith("微博用户"));
        assertTrue(AppHost.runUntil(() -> !login.isAdded()));
        Intent edit = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserProfileEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra(UserProfileEditActivity.EXTRA_FORCE_LOGOUT, false));

        main.findViewById(R.id.tab_message).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(0, main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f != null && "login".equals(f.getTag()) && f.isAdded()).count());
    }

    @Test
    public void job16_httpsTokenIsStoredEncryptedAndReadBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, R.id.btn_signin_qq);
        String stored = main.getSharedPreferences("jiecao_account", Context.MODE_PRIVATE).getString("https_token", "");
        String token = AccountManager2.getHttpsToken();
        assertTrue(token.matches("[0-9a-f]{32}"));
        assertNotEquals(token, stored);
        assertEquals(token, CryptoUtils.decryptString(stored, AccountManager2.getUserAccount(main).getUid()));
    }

    @Test
    public void cryptoUtilsRoundTripsAndRefusesAnotherKey() {
        String sealed = CryptoUtils.encryptString("jc-https-token", "u1");
        assertNotEquals("jc-https-token", sealed);
        assertNotEquals(sealed, CryptoUtils.encryptString("jc-https-token", "u1"));
        assertEquals("jc-https-token", CryptoUtils.decryptString(sealed, "u1"));
        assertEquals(sealed, CryptoUtils.decryptString(sealed, "u2"));
    }

    @Test
    public void job17_signOutFromMyTab() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        signIn(main, R.id.btn_signin_weibo);
        c.pause().resume();
        View my = fragment(main, MyFragment.class).getView();
        assertEquals(View.VISIBLE, my.findViewById(R.id.signout).getVisibility());

        click(my, R.id.signout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(AccountManager2.getUserAccount(main).isValid());
        assertEquals(View.GONE, my.findViewById(R.id.signout).getVisibility());
        assertEquals(View.VISIBLE, my.findViewById(R.id.signin_container).getVisibility());
        main.findViewById(R.id.tab_message).performClick();
        dialog(main, "login");
    }

    @Test
    public void job18_editProfileAndUploadAnAvatar() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        Intent intent = signIn(main, R.id.btn_signin_weibo);
        c.pause();
        UserProfileEditActivity edit = Robolectric.buildActivity(UserProfileEditActivity.class, intent).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(edit);

        edit.findViewById(R.id.fl_head_container).performClick();
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.pickupPicture).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadow.getNextStartedActivity();
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", cropped);
        shadow.receiveResult(crop, Activity.RESULT_OK, null);

        ((EditText) edit.findViewById(R.id.nickname)).setText("潮汐观察员");
        edit.findViewById(R.id.age).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadow.clickMenuItem(R.id.finish_to_save);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(edit).contains("上传成功")));
        Shadows.shadowOf(edit.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(edit.isFinishing());
        assertTrue(AccountManager2.getUserAccount(main).isValid());

        c.resume();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains("潮汐观察员")));
        String uid = AccountManager2.getUserAccount(main).getUid();
        UserProfile saved = UserManager.getInstance(main).getProfile(uid);
        assertTrue(saved.avatar.startsWith(base + "pics/"));
        assertTrue(get(saved.avatar).length > 0);
        assertEquals("1995-06-15", saved.birthday);
    }

    @Test
    public void job19_userProfilePageFromARecommendedAvatar() throws Exception {
        String[] other = otherUser("other-19");
        post("moments/create?type=1&bb=" + java.net.URLEncoder.encode("今天去看潮汐", "UTF-8"), other[2]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, R.id.btn_signin_weibo);

        UserProfileActivity profile = openProfile(main, other[1]);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(profile).contains("今天去看潮汐")));
        assertTrue(AppHost.texts(profile).contains(other[1]));
        assertTrue(AppHost.texts(profile).contains("Ta共收到0.0元，打赏0.0元"));
    }

    @Test
    public void job20_followAndUnfollowARecommendedUserAndSeeTheLists() throws Exception {
        String[] other = otherUser("other-20");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, R.id.btn_signin_weibo);
        String me = AccountManager2.getUserAccount(main).getName();
        click(main.getWindow().getDecorView(), R.id.tab_home);
        FragmentActivity ugc = open(main, menuItem(main, "操友圈"));
        assertTrue(AppHost.runUntil(() -> find(ugc.getWindow().getDecorView(), other[1]) != null));
        View row = row(find(ugc.getWindow().getDecorView(), other[1]), R.id.follow);
        TextView state = (TextView) row.findViewById(R.id.button_text);
        assertEquals("关注", state.getText().toString());

        row.findViewById(R.id.buttonView).performClick();
        assertTrue(AppHost.runUntil(() -> "已关注".equals(state.getText().toString())));
        UserProfile mine = new UserProfile();
        mine.userId = AccountManager2.getUserAccount(main).getUid();
        Activity following = relations(ugc, mine, RelationListActivity.TYPE_FIRST);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(following).contains(other[1])));
        click(row, R.id.avatar);
        Activity theirs = open(ugc, null);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(theirs).contains(other[1])));
        click(theirs.getWindow().getDecorView(), R.id.followers);
        Activity fans = open(theirs, null);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(fans).contains(me)));

        row.findViewById(R.id.buttonView).performClick();
        assertTrue(AppHost.runUntil(() -> "关注".equals(state.getText().toString())));
        Activity again = relations(ugc, mine, RelationListActivity.TYPE_FIRST);
        assertTrue(AppHost.runUntil(() -> again.findViewById(R.id.empty_hint).getVisibility() == View.VISIBLE));
        assertFalse(AppHost.texts(again).contains(other[1]));

        fragment((FragmentActivity) following, BaseRelationListFragment.class).onRefresh();
        assertTrue(AppHost.runUntil(() -> following.findViewById(R.id.empty_hint).getVisibility() == View.VISIBLE));
        assertFalse(AppHost.texts(following).contains(other[1]));
        ListView list = following.findViewById(R.id.list_view);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, 0, 1, 1);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(View.VISIBLE, following.findViewById(R.id.empty_hint).getVisibility());
    }

    @Test
    public void job21_blacklistAndReportAUserThenReleaseFromSettings() throws Exception {
        String[] other = otherUser("other-21");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, R.id.btn_signin_weibo);
        UserProfileActivity profile = openProfile(main, other[1]);
        assertTrue(AppHost.runUntil(() -> UserManager.getInstance(profile).getProfile(other[0]) != null));

        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_main);
        click(dialog(profile, "MainMenu").getView(), R.id.blacklist);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认拉黑吗?", Shadows.shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(profile).contains("已加入黑名单")));

        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_main);
        View menu = dialog(profile, "MainMenu").getView();
        assertEquals("解除黑名单", ((TextView) menu.findViewById(R.id.tv_blacklist)).getText().toString());
        click(menu, R.id.report);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(profile).contains("举报成功")));

        main.findViewById(R.id.tab_setting).performClick();
        Shadows.shadowOf(main).clickMenuItem(R.id.setting);
        FragmentActivity settings = open(main, null);
        click(settings.getWindow().getDecorView(), R.id.blacklist);
        Activity list = open(settings, null);
        assertTrue(AppHost.runUntil(() -> find(list.getWindow().getDecorView(), other[1]) != null));
        View row = row(find(list.getWindow().getDecorView(), other[1]), R.id.blacklist_button);
        TextView button = (TextView) row.findViewById(R.id.button_text);
        assertEquals("解除黑名单", button.getText().toString());
        click(row, R.id.follow_button_container);
        assertTrue(AppHost.runUntil(() -> "已解除".equals(button.getText().toString())));

        click(settings.getWindow().getDecorView(), R.id.blacklist);
        Activity empty = open(settings, null);
        ShadowLooper.idleMainLooper();
        assertFalse(AppHost.texts(empty).contains(other[1]));

        ActivityController<UserProfileActivity> c = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(main, UserProfileActivity.class).putExtra("UID", other[0])).setup();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(c.get()).contains(other[1])));
        Shadows.shadowOf(c.get()).clickMenuItem(R.id.menu_main);
        dialog(c.get(), "MainMenu");
        c.recreate();
        click(dialog(c.get(), "MainMenu").getView(), R.id.report);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(c.get()).contains("举报成功")));
    }

    @Test
    public void job41_inviteFriendsShownByTheInviteSwitch() throws Exception {
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, fragment(off, MyFragment.class).getView().findViewById(R.id.invite_container).getVisibility());

        // The first start from the launcher fetches the server's config, which turns invites on
        // from the next start.
        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppSettings.getInstance(off).getInviteCodeState() == 1));
        MainActivity main = AppHost.launch();
        View my = fragment(main, MyFragment.class).getView();
        assertEquals(View.VISIBLE, my.findViewById(R.id.invite_container).getVisibility());
        signIn(main, R.id.btn_signin_weibo);
        click(my, R.id.invite_friends);
        Activity invite = open(main, null);
        assertTrue(invite instanceof InviteFriendsActivity);
        assertTrue(AppHost.runUntil(() -> ((TextView) invite.findViewById(R.id.invide_code)).getText().toString().startsWith("INV")));
        String code = ((TextView) invite.findViewById(R.id.invide_code)).getText().toString();

        invite.findViewById(R.id.copy).performClick();
        ShadowLooper.idleMainLooper();
        String copied = ((ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        assertTrue(copied.startsWith("邀请码:" + code));
        assertTrue(copied.endsWith(base + "invite/" + code + "?channel={channel}"));
    }

    @Test
    public void job44_nightModeFromMyTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_setting).performClick();
        View my = fragment(main, MyFragment.class).getView();
        View feed = fragment(main, PgcVideoFragment.class).getView();
        TextView title = (TextView) my.findViewById(R.id.app_collect);
        int dayBackground = background(my);
        int dayText = title.getCurrentTextColor();
        assertFalse(SettingsManager.getInstance().isNightMode());

        click(my, R.id.change_skin);
        assertTrue(SettingsManager.getInstance().isNightMode());
        assertTrue(((android.widget.CheckBox) my.findViewById(R.id.cb_change_skin)).isChecked());
        assertTrue(new File(main.getCacheDir(), "skin-night.apk").exists());
        int night = background(my);
        assertNotEquals(dayBackground, night);
        assertNotEquals(dayText, title.getCurrentTextColor());
        assertTrue(Color.luminance(title.getCurrentTextColor()) > Color.luminance(night) + 0.5f);
        assertEquals(night, background(feed));
        assertEquals(night, SettingsManager.getInstance().getResourceManager().getColor(main, R.color.sk_app_background));

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        later.findViewById(R.id.tab_setting).performClick();
        assertEquals(night, background(fragment(later, MyFragment.class).getView()));

        click(my, R.id.change_skin);
        assertFalse(SettingsManager.getInstance().isNightMode());
        assertFalse(((android.widget.CheckBox) my.findViewById(R.id.cb_change_skin)).isChecked());
        assertEquals(dayBackground, background(my));
        assertEquals(dayText, title.getCurrentTextColor());
    }

    @Test
    public void job44_aSkinWithoutNightValuesShowsTheFailureTip() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_setting).performClick();
        View my = fragment(main, MyFragment.class).getView();
        byte[] emptyZip = new byte[22];
        System.arraycopy(new byte[]{'P', 'K', 5, 6}, 0, emptyZip, 0, 4);
        java.nio.file.Files.write(new File(main.getCacheDir(), "skin-night.apk").toPath(), emptyZip);
        int dayBackground = background(my);

        click(my, R.id.change_skin);
        assertTrue(AppHost.texts(main).contains("夜间模式切换失败"));
        assertFalse(SettingsManager.getInstance().isNightMode());
        assertEquals(dayBackground, background(my));
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void forcedProfileEditNeedsANicknameAndLogsOutWhenLeft() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = signIn(main, R.id.btn_signin_weibo);
        UserProfileEditActivity edit = Robolectric.buildActivity(UserProfileEditActivity.class, intent).setup().get();
        assertTrue(AppHost.texts(edit).contains(AccountManager2.getUserAccount(main).getName()));

        ((EditText) edit.findViewById(R.id.nickname)).setText("");
        Shadows.shadowOf(edit).clickMenuItem(R.id.finish_to_save);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(edit).contains("请补全信息")));
        assertFalse(edit.isFinishing());
        assertTrue(AccountManager2.getUserAccount(main).isValid());
        // Nothing is saved without a birthday, so leaving still logs out.
        ((EditText) edit.findViewById(R.id.nickname)).setText("潮汐观察员");
        Shadows.shadowOf(edit).clickMenuItem(R.id.finish_to_save);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(edit).contains(edit.getString(R.string.birthday_null_hint))));

        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        assertFalse(AccountManager2.getUserAccount(main).isValid());
    }

    @Test
    public void aReturningUserWithAnAvatarIsNotSentToProfileEdit() throws Exception {
        String[] before = otherUser("token-SINA");
        post("user/v1/profile/" + before[0] + ".pb?avatar=" + base + "pics/1.jpg", before[2]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, signIn(main, R.id.btn_signin_weibo));
        assertEquals(before[0], AccountManager2.getUserAccount(main).getUid());
    }

    @Test
    public void inviteCodeInProfileEditIsCheckedByTheServer() throws Exception {
        String[] inviter = otherUser("other-inviter");
        MainActivity main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppSettings.getInstance(main).getInviteCodeState() == 1));
        UserProfileEditActivity edit = Robolectric.buildActivity(UserProfileEditActivity.class,
                signIn(main, R.id.btn_signin_weibo)).setup().get();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.invide_layout).getVisibility());
        edit.findViewById(R.id.age).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ((EditText) edit.findViewById(R.id.invidecode)).setText("INV0");
        Shadows.shadowOf(edit).clickMenuItem(R.id.finish_to_save);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(edit).contains("邀请码无效")));
        Shadows.shadowOf(edit.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(edit.isFinishing());

        String code = PBInvitationResponse.parseFrom(get(base + "tasks/invite", inviter[2])).getJcdata(0).getInviteCode();
        ((EditText) edit.findViewById(R.id.invidecode)).setText(code);
        Shadows.shadowOf(edit).clickMenuItem(R.id.finish_to_save);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(edit).contains("上传成功")));
        Shadows.shadowOf(edit).clickMenuItem(R.id.finish_to_save);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(edit).contains("邀请码无效")));
    }

    @Test
    public void followRefusedByTheServerLeavesTheButtonUnfollowed() throws Exception {
        String[] other = otherUser("other-refuse");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, R.id.btn_signin_weibo);
        click(main.getWindow().getDecorView(), R.id.tab_home);
        FragmentActivity ugc = open(main, menuItem(main, "操友圈"));
        assertTrue(AppHost.runUntil(() -> find(ugc.getWindow().getDecorView(), other[1]) != null));
        View row = row(find(ugc.getWindow().getDecorView(), other[1]), R.id.follow);
        get(base + "users/addToBlacklist/" + AccountManager2.getUserAccount(main).getUid(), other[2]);

        row.findViewById(R.id.buttonView).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(ugc).contains("已拉黑，无法关注")));
        assertEquals("关注", ((TextView) row.findViewById(R.id.button_text)).getText().toString());
        assertTrue(row.findViewById(R.id.buttonView).isEnabled());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsRenewedWithTheStoredSignIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserProfileEditActivity edit = Robolectric.buildActivity(UserProfileEditActivity.class,
                signIn(main, R.id.btn_signin_weibo)).setup().get();
        edit.findViewById(R.id.age).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String cookie = AccountManager2.getCookie();
        Server.start(new URL(base).getPort());

        Shadows.shadowOf(edit).clickMenuItem(R.id.finish_to_save);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(edit).contains("更新资料失败")));
        assertTrue(AppHost.runUntil(() -> !cookie.equals(AccountManager2.getCookie())));
        assertTrue(AccountManager2.getUserAccount(main).isValid());
        Shadows.shadowOf(edit).clickMenuItem(R.id.finish_to_save);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(edit).contains("上传成功")));

        // The renewed session lapses too: it is renewed again.
        String renewed = AccountManager2.getCookie();
        Server.start(new URL(base).getPort());
        Shadows.shadowOf(edit).clickMenuItem(R.id.finish_to_save);
        assertTrue(AppHost.runUntil(() -> !renewed.equals(AccountManager2.getCookie())));
        assertTrue(AccountManager2.getUserAccount(main).isValid());

        // Without the stored sign-in the renewal fails, and the next refusal signs the user out.
        main.getSharedPreferences("jiecao_account", android.content.Context.MODE_PRIVATE).edit().putString("account_token", "").commit();
        Server.start(new URL(base).getPort());
        Shadows.shadowOf(edit).clickMenuItem(R.id.finish_to_save);
        Shadows.shadowOf(edit).clickMenuItem(R.id.finish_to_save);
        assertTrue(AppHost.runUntil(() -> !AccountManager2.isLoggedIn()));
        assertTrue(AppHost.runUntil(() -> "亲，您需要登录一下～".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void signInWithWechatSendsTheOpenId() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, R.id.btn_signin_weixin);
        assertTrue(AccountManager2.getUserAccount(main).getName().startsWith("微信用户"));
        PBUserLoginResult again = PBUserLoginResult.parseFrom(post("user/auth/wechat?access_token=x&openid=openid-WEIXIN", null));
        assertEquals(AccountManager2.getUserAccount(main).getUid(), again.getJcdata().getEncodedUserId());
    }

    @Test
    public void eachOpenProfilePageActsOnItsOwnUser() throws Exception {
        String[] first = otherUser("other-first");
        String[] second = otherUser("other-second");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, R.id.btn_signin_weibo);
        UserProfileActivity firstPage = openProfile(main, first[1]);
        openProfile(main, second[1]);
        assertTrue(AppHost.runUntil(() -> UserManager.getInstance(main).getProfile(first[0]) != null));

        Shadows.shadowOf(firstPage).clickMenuItem(R.id.menu_main);
        click(dialog(firstPage, "MainMenu").getView(), R.id.blacklist);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(firstPage).contains("已加入黑名单")));
        String token = AccountManager2.getCookie().replaceAll(".*\"(.*)\"", "$1");
        PBUserResponse blocked = PBUserResponse.parseFrom(get(base + "users/blackList", token));
        assertEquals(1, blocked.getJcdataCount());
        assertEquals(first[0], blocked.getJcdata(0).getEncodedUserId());
    }

    // ---- helpers

    /** Signs in from the My tab; returns the profile-edit screen the app then opens, if any. */
    private static Intent signIn(MainActivity main, int button) throws Exception {
        main.findViewById(R.id.tab_setting).performClick();
        click(fragment(main, MyFragment.class).getView(), R.id.signin_container);
        click(dialog(main, "login").getView(), button);
        assertTrue(AppHost.runUntil(() -> AccountManager2.getUserAccount(main).isValid()));
        Intent edit = null;
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(UserProfileEditActivity.class.getName())) {
                edit = i;
            }
        }
        return edit;
    }

    private static UserProfileActivity openProfile(MainActivity main, String nickname) throws Exception {
        click(main.getWindow().getDecorView(), R.id.tab_home);
        FragmentActivity ugc = open(main, menuItem(main, "操友圈"));
        assertTrue(AppHost.runUntil(() -> find(ugc.getWindow().getDecorView(), nickname) != null));
        row(find(ugc.getWindow().getDecorView(), nickname), R.id.avatar).findViewById(R.id.avatar).performClick();
        Activity profile = open(ugc, null);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(profile).contains(nickname)));
        return (UserProfileActivity) profile;
    }

    private static Activity relations(Activity from, UserProfile profile, int type) {
        RelationListActivity.start(from, profile, type);
        return open(from, null);
    }

    /** Selects the menu item (if any) and builds the activity the app started. */
    private static FragmentActivity open(Activity from, MenuItem item) {
        if (item != null) {
            from.onOptionsItemSelected(item);
        }
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            return (FragmentActivity) Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static MenuItem menuItem(Activity activity, String title) {
        ShadowLooper.idleMainLooper();
        android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) throws Exception {
        assertTrue(AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The nearest ancestor of the view that holds the given id. */
    private static View row(View view, int id) {
        View v = view;
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Another person signs up on their own device: {uid, nickname, jc token}. */
    private String[] otherUser(String accessToken) throws Exception {
        PBUserLoginResult r = PBUserLoginResult.parseFrom(post("user/auth/sinal?access_token=" + accessToken, null));
        return new String[] {r.getJcdata().getEncodedUserId(), r.getJcdata().getNickname(), r.getJcdata().getJcToken()};
    }

    private byte[] post(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        if (token != null) {
            c.setRequestProperty("Cookie", "jiecao_token=\"" + token + "\"");
        }
        return read(c);
    }

    private static byte[] get(String url) throws Exception {
        return get(url, null);
    }

    private static byte[] get(String url, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            c.setRequestProperty("Cookie", "jiecao_token=\"" + token + "\"");
        }
        return read(c);
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
