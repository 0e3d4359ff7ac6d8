package com.zallemex.news.jiecaonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alimama.mobile.sdk.shell.AlimamaWall;
import com.cache.store.CacheMgr;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardAmountResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserDetailInfo;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserLoginResult;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserResponse;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.view.activity.AlipayWithdrawActivity;
import com.zallemex.news.jiecaonews.view.activity.ChatActivity;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;
import com.zallemex.news.jiecaonews.view.activity.MyWalletActivity;
import com.zallemex.news.jiecaonews.view.activity.RewardPayActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcContentActivity;
import com.zallemex.news.jiecaonews.view.activity.UserProfileActivity;
import com.zallemex.news.jiecaonews.view.activity.WithdrawSuccessActivity;
import com.zallemex.news.jiecaonews.view.fragment.ChatFriendFragment;
import com.zallemex.news.jiecaonews.view.fragment.MessageFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import payment.ChargePayment;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    private static int port;
    private String base;

    @Before
    public void freshProcess() throws Exception {
        AppHost.freshProcess();
        // The stand-in restarts with fresh ids for each test; forget what the app kept of another test's.
        ChatActivity.setConversations(new ArrayList<>());
        CacheMgr.write(MessageFragment.MESSAGE_CACHE_KEY, null);
    }

    @After
    public void stopServer() {
        ChargePayment.setPaidForTest(false);
        AccountManager2.logout2();
        Server.stop();
    }

    @Test
    public void reminderFromAnotherUserShowsInTheMessageTabAndTheBadgeFollowsTheCounts() throws Exception {
        MainActivity main = signedIn();
        String me = AccountManager2.getUserAccount(main).getUid();
        PBUserDetailInfo other = otherUser("fan");
        call("GET", "users/follow/" + me, other.getJcToken(), null);

        main.findViewById(R.id.tab_message).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains(other.getNickname())));

        View badge = main.findViewById(R.id.fucker_point);
        assertEquals(View.GONE, badge.getVisibility());
        main.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE_ARRIVED).setPackage(main.getPackageName())
                .putExtra("key_message", new MiPushMessage()));
        assertTrue(AppHost.runUntil(() -> badge.getVisibility() == View.VISIBLE));

        Activity centre = open(main, menuItem(main, "提醒和私信"));
        AppHost.tapTab(centre, "提醒");
        assertTrue(AppHost.runUntil(() -> AppHost.texts(centre).contains(other.getNickname())));
    }

    @Test
    public void chatMessageFromAnotherUserIsListedAndAnsweredThroughTheChatService() throws Exception {
        MainActivity main = signedIn();
        PBUserDetailInfo other = otherUser("friend");
        EMMessage in = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        in.setFrom(other.getChatUserId());
        in.setTo(AccountManager2.getUserAccount(main).getChatUid());
        in.addBody(new TextMessageBody("在吗"));
        EMChatManager.getInstance().saveMessage(in);
        main.sendOrderedBroadcast(new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction())
                .putExtra("from", other.getChatUserId()).putExtra("msgid", in.getMsgId()), null);
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.fucker_point).getVisibility() == View.VISIBLE));

        FragmentActivity centre = (FragmentActivity) open(main, menuItem(main, "提醒和私信"));
        AppHost.tapTab(centre, "私信");
        assertTrue(AppHost.runUntil(() -> AppHost.texts(centre).containsAll(Arrays.asList(other.getNickname(), "在吗", "1"))));
        // A later message from the sender, now known, is stored with its time.
        long listed = new com.zallemex.news.jiecaonews.cache.LocalDataStore().getConversations().get(0).lastTime;
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(1));
        main.sendOrderedBroadcast(new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction())
                .putExtra("from", other.getChatUserId()), null);
        assertTrue(AppHost.runUntil(() -> new com.zallemex.news.jiecaonews.cache.LocalDataStore().getConversations().get(0).lastTime > listed));
        ListView list = chatList(centre);
        int row = rowNamed(list, other.getNickname());
        list.performItemClick(list.getChildAt(row), row, 0);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                Shadows.shadowOf(centre).getNextStartedActivity()).setup();
        Activity chat = controller.get();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(chat).contains("在吗")));
        ((EditText) chat.findViewById(R.id.editText)).setText("你好");
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(chat).contains("你好")));
        EMMessage sent = EMChatManager.getInstance().getConversation(other.getChatUserId()).getLastMessage();
        assertEquals("你好", ((TextMessageBody) sent.getBody()).getMessage());
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
        assertEquals(0, EMChatManager.getInstance().getConversation(other.getChatUserId()).getUnreadMsgCount());
        // Recreated, as on a rotation, the chat has lost its conversation and closes.
        controller.recreate();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void appWallOpensFromTheSettings() throws Exception {
        base = startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_setting).performClick();
        AppHost.runUntil(() -> true);
        Shadows.shadowOf(main).clickMenuItem(R.id.setting);
        Activity settings = follow(main);
        AppHost.runUntil(() -> settings.findViewById(R.id.app_recommand) != null);
        settings.findViewById(R.id.app_recommand).performClick();
        Intent wall = Shadows.shadowOf(settings).peekNextStartedActivity();
        assertEquals(AlimamaWall.class.getName(), wall.getComponent().getClassName());
        assertEquals("YOUR_ALIMAMA_SLOT_ID", wall.getBundleExtra("msg").getString("slotid"));
        assertTrue(follow(settings) instanceof AlimamaWall);
    }

    @Test
    public void emptyWalletRefusesWithdrawalAndTheFormRefusesMoreThanTheBalance() throws Exception {
        MainActivity main = signedIn();
        main.findViewById(R.id.tab_setting).performClick();
        main.findViewById(R.id.my_wallet_container).performClick();
        ActivityController<MyWalletActivity> wallet = Robolectric.buildActivity(MyWalletActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        TextView balance = (TextView) wallet.get().findViewById(R.id.balance);
        assertTrue(AppHost.runUntil(() -> "0.0".equals(balance.getText().toString())));
        wallet.get().findViewById(R.id.withdraw).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(wallet.get()).contains("余额大于0.01元才可以提现")));
        assertNull(Shadows.shadowOf(wallet.get()).getNextStartedActivity());

        Server.credit(AccountManager2.getUserAccount(main).getUid(), 100);
        wallet.pause().resume();
        assertTrue(AppHost.runUntil(() -> "1.0".equals(balance.getText().toString())));
        wallet.get().findViewById(R.id.withdraw).performClick();
        Activity withdraw = follow(wallet.get());
        AppHost.runUntil(() -> withdraw.findViewById(R.id.btn_forward) != null);
        ((EditText) withdraw.findViewById(R.id.name)).setText("张三");
        ((EditText) withdraw.findViewById(R.id.account)).setText("zhangsan@example.com");
        ((EditText) withdraw.findViewById(R.id.amount)).setText("5");
        withdraw.findViewById(R.id.btn_forward).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(withdraw).contains("输入金额超出可用余额")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void receivedAndSentTipTotalsShowWhatTheStandInRecorded() throws Exception {
        MainActivity main = signedIn();
        String moment = PBUGCMomentResponse.parseFrom(call("POST", "moments/create", myToken(), "type=1&bb=" + "今天的晚霞"))
                .getJcdata(0).getId();
        PBUserDetailInfo fan = otherUser("fan");
        call("POST", "reward/order", fan.getJcToken(), "amount=500&channel=alipay&targetType=1&msg=&targetId=" + moment);
        assertTrue(Server.payOrder(Server.pendingOrders().get(0)));

        main.findViewById(R.id.tab_setting).performClick();
        main.findViewById(R.id.my_received_rewards).performClick();
        Activity received = follow(main);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(received).contains("5.0")));
        main.findViewById(R.id.my_sended_rewards).performClick();
        Activity sent = follow(main);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(sent).contains("0.0")));
    }

    @Test
    public void tipStaysUnpaidUntilTheTestPaysItAndThenShowsUnderThePost() throws Exception {
        MainActivity main = signedIn();
        PBUserDetailInfo author = otherUser("author");
        call("POST", "moments/create", author.getJcToken(), "type=1&bb=" + "今天的晚霞");

        Activity feed = open(main, menuItem(main, "操友圈"));
        assertTrue(AppHost.runUntil(() -> AppHost.texts(feed).contains("今天的晚霞")));
        feed.findViewById(R.id.ll_comment).performClick();
        Activity post = follow(feed);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(post).contains("今天的晚霞")));
        post.findViewById(R.id.reward).performClick();
        Intent payIntent = Shadows.shadowOf(post).getNextStartedActivityForResult().intent;
        RewardPayActivity pay = Robolectric.buildActivity(RewardPayActivity.class, payIntent).setup().get();

        tip(pay, "加油");
        assertTrue(AppHost.runUntil(() -> AppHost.texts(pay).contains("支付未完成")));
        assertFalse(pay.isFinishing());
        assertEquals(1, Server.pendingOrders().size());

        ChargePayment.setPaidForTest(true);
        tip(pay, "加油");
        assertTrue(AppHost.runUntil(pay::isFinishing));
        assertTrue(Server.payOrder(Server.pendingOrders().get(1)));
        Shadows.shadowOf(post).receiveResult(payIntent, Shadows.shadowOf(pay).getResultCode(), null);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(post).containsAll(Arrays.asList("1.0元", "加油"))));
    }

    @Test
    public void withdrawalWithinTheBalanceNeedsTheSmsCodeAndEmptiesTheWallet() throws Exception {
        MainActivity main = signedIn();
        String me = AccountManager2.getUserAccount(main).getUid();
        Server.credit(me, 123);
        Intent toWithdraw = new Intent(main, AlipayWithdrawActivity.class).putExtra("balance", 123);
        Activity withdraw = Robolectric.buildActivity(AlipayWithdrawActivity.class, toWithdraw).setup().get();
        AppHost.runUntil(() -> withdraw.findViewById(R.id.btn_forward) != null);
        ((EditText) withdraw.findViewById(R.id.name)).setText("张三");
        ((EditText) withdraw.findViewById(R.id.account)).setText("zhangsan@example.com");
        ((EditText) withdraw.findViewById(R.id.amount)).setText("1.234");
        assertEquals("1.23", ((EditText) withdraw.findViewById(R.id.amount)).getText().toString());
        withdraw.findViewById(R.id.btn_forward).performClick();
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认向账号:张三(zhangsan@example.com)提现1.23元吗", Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppHost.runUntil(() -> withdraw.findViewById(R.id.phone_num) != null
                && withdraw.findViewById(R.id.phone_num).isEnabled()));
        View step = (View) withdraw.findViewById(R.id.phone_num_container).getParent();
        assertEquals(android.graphics.PixelFormat.OPAQUE, step.getBackground().getOpacity());
        View next = withdraw.findViewById(R.id.btn_forward);
        int[] at = new int[2];
        next.getLocationInWindow(at);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            withdraw.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action,
                    at[0] + next.getWidth() / 2, at[1] + next.getHeight() / 2, 0));
        }
        AppHost.runUntil(() -> true);
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) withdraw.findViewById(R.id.phone_num)).setText("13800000000");
        withdraw.findViewById(R.id.fetch_verify_code).performClick();
        assertTrue(AppHost.runUntil(() -> Server.verificationCode("13800000000") != null));
        ((EditText) withdraw.findViewById(R.id.verify_code)).setText(Server.verificationCode("13800000000"));
        withdraw.findViewById(R.id.confirm_btn).performClick();
        assertTrue(AppHost.runUntil(withdraw::isFinishing));
        assertEquals(WithdrawSuccessActivity.class.getName(),
                Shadows.shadowOf(withdraw).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, PBRewardAmountResponse.parseFrom(call("GET", "reward/wallet/" + me, null, null)).getJcdata(0).getBalance());
    }

    @Test
    public void messageArrivingForTheOpenChatShowsInIt() throws Exception {
        MainActivity main = signedIn();
        PBUserDetailInfo other = otherUser("friend");
        MainActivity fromPush = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)
                .putExtra("chatType", 1).putExtra("userId", other.getChatUserId())).setup().get();
        Activity chat = follow(fromPush);
        assertTrue(AppHost.runUntil(() -> chat.findViewById(R.id.btn_send) != null));

        EMMessage in = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        in.setFrom(other.getChatUserId());
        in.addBody(new TextMessageBody("还在吗"));
        EMChatManager.getInstance().saveMessage(in);
        chat.sendOrderedBroadcast(new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction())
                .putExtra("from", other.getChatUserId()).putExtra("msgid", in.getMsgId()), null);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(chat).contains("还在吗")));
    }

    @Test
    public void chatWithABlockedUserRefusesToSendUntilUnblocked() throws Exception {
        MainActivity main = signedIn();
        String myToken = myToken();
        PBUserDetailInfo other = otherUser("pest");
        call("GET", "users/addToBlacklist/" + other.getEncodedUserId(), myToken, null);

        UserProfileActivity.launch(main, other.getEncodedUserId());
        Activity page = follow(main);
        assertTrue(AppHost.runUntil(() -> UserManager.getInstance(page).getProfile(other.getEncodedUserId()) != null));
        page.findViewById(R.id.rl_chat).performClick();
        Activity fromPage = follow(page);
        assertEquals("对方已被您拉黑, 确定解除黑名单?", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) fromPage.findViewById(R.id.editText)).setText("你好");
        fromPage.findViewById(R.id.btn_send).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(fromPage).contains("对方已被您拉黑")));
        assertEquals(0, EMChatManager.getInstance().getConversation(other.getChatUserId()).getMsgCount());

        android.app.AlertDialog pageDialog = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity fromPush = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)
                .putExtra("chatType", 1).putExtra("userId", other.getChatUserId())).setup().get();
        Activity chat = follow(fromPush);
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != pageDialog
                && chat.findViewById(R.id.editText) != null));
        android.app.AlertDialog unblock = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("对方已被您拉黑, 确定解除黑名单?", Shadows.shadowOf(unblock).getMessage().toString());
        ((EditText) chat.findViewById(R.id.editText)).setText("你好");
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(chat).contains("对方已被您拉黑")));
        assertEquals(0, EMChatManager.getInstance().getConversation(other.getChatUserId()).getMsgCount());

        unblock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(chat).contains("已解除黑名单")));
        assertEquals(0, PBUserResponse.parseFrom(call("GET", "users/blackList", myToken, null)).getJcdataCount());
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(AppHost.runUntil(() -> EMChatManager.getInstance().getConversation(other.getChatUserId()).getMsgCount() == 1));
        assertEquals(EMMessage.Status.SUCCESS, EMChatManager.getInstance().getConversation(other.getChatUserId()).getLastMessage().status);
    }

    @Test
    public void tappedCommentAndTipRemindersOpenTheCommentedPost() throws Exception {
        MainActivity main = signedIn();
        String moment = PBUGCMomentResponse.parseFrom(call("POST", "moments/create", myToken(), "type=1&bb=" + "今天的晚霞"))
                .getJcdata(0).getId();
        PBUserDetailInfo fan = otherUser("fan");
        call("POST", "reward/order", fan.getJcToken(), "amount=100&channel=alipay&targetType=1&msg=&targetId=" + moment);
        assertTrue(Server.payOrder(Server.pendingOrders().get(0)));
        call("POST", "comments/add", fan.getJcToken(), "version=1&content=" + "好看&ugcid=" + moment);

        main.findViewById(R.id.tab_message).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains("回复了你:好看")));
        ListView reminders = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            reminders = f instanceof MessageFragment ? (ListView) f.getView().findViewById(R.id.list_view) : reminders;
        }
        reminders.performItemClick(null, 0, 0);
        android.app.AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, options.getWindow().findViewById(R.id.reply).getVisibility());
        options.getWindow().findViewById(R.id.to_artical).performClick();
        Activity commented = follow(main);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(commented).contains("今天的晚霞")));

        reminders.performItemClick(null, 1, 1);
        Activity tipped = follow(main);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(tipped).contains("今天的晚霞")));
    }

    @Test
    public void failedReminderRefreshClearsTheList() throws Exception {
        MainActivity main = signedIn();
        PBUserDetailInfo fan = otherUser("fan");
        call("GET", "users/follow/" + AccountManager2.getUserAccount(main).getUid(), fan.getJcToken(), null);
        main.findViewById(R.id.tab_message).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains(fan.getNickname())));

        Server.stop();
        main.findViewById(R.id.tab_message).performClick();
        assertTrue(AppHost.runUntil(() -> !AppHost.texts(main).contains(fan.getNickname())));
    }

    @Test
    public void conversationsAreDeletedOnLongPressExceptTheEditors() throws Exception {
        MainActivity main = signedIn();
        PBUserDetailInfo other = otherUser("friend");
        EMMessage in = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        in.setFrom(other.getChatUserId());
        in.addBody(new TextMessageBody("在吗"));
        EMChatManager.getInstance().saveMessage(in);

        FragmentActivity centre = (FragmentActivity) open(main, menuItem(main, "提醒和私信"));
        assertTrue(AppHost.runUntil(() -> AppHost.texts(centre).containsAll(Arrays.asList("小编", other.getNickname()))));
        ListView list = chatList(centre);
        int editor = rowNamed(list, "小编");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(editor), editor, 0);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(centre).contains("么么哒，节操姐不可以删除～")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        int row = rowNamed(list, other.getNickname());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> list.getChildCount() == 1));
        assertEquals(0, rowNamed(list, "小编"));
        assertFalse(EMChatManager.getInstance().getAllConversations().containsKey(other.getChatUserId()));
    }

    @Test
    public void tipIsRefusedOnOwnPostsAndForAPostDeletedBeforePaying() throws Exception {
        MainActivity main = signedIn();
        String mine = PBUGCMomentResponse.parseFrom(call("POST", "moments/create", myToken(), "type=1&bb=" + "我的晚霞"))
                .getJcdata(0).getId();
        UgcContentActivity.createView(main, mine, "test");
        Activity own = follow(main);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(own).contains("我的晚霞")));
        own.findViewById(R.id.reward).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(own).contains("不能打赏自己")));
        assertNull(Shadows.shadowOf(own).getNextStartedActivity());

        PBUserDetailInfo author = otherUser("author");
        String theirs = PBUGCMomentResponse.parseFrom(call("POST", "moments/create", author.getJcToken(), "type=1&bb=" + "今天的晚霞"))
                .getJcdata(0).getId();
        UgcContentActivity.createView(main, theirs, "test");
        Activity post = follow(main);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(post).contains("今天的晚霞")));
        post.findViewById(R.id.reward).performClick();
        RewardPayActivity pay = Robolectric.buildActivity(RewardPayActivity.class,
                Shadows.shadowOf(post).getNextStartedActivityForResult().intent).setup().get();
        call("POST", "moments/delete/" + theirs, author.getJcToken(), null);
        tip(pay, "");
        assertTrue(AppHost.runUntil(() -> AppHost.texts(pay).contains("加载失败")));
        assertTrue(Server.pendingOrders().isEmpty());
    }

    private static ListView chatList(FragmentActivity centre) {
        for (Fragment f : centre.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (f instanceof ChatFriendFragment) {
                return (ListView) f.getView().findViewById(R.id.list_view);
            }
        }
        throw new AssertionError("no chat list");
    }

    private static int rowNamed(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_chatfirend_tv_name)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    private static String myToken() {
        return AccountManager2.getCookie().replaceAll(".*jiecao_token=\"?([^\";]*).*", "$1");
    }

    private static void tip(RewardPayActivity pay, String message) throws Exception {
        ListView prices = (ListView) pay.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> prices.getAdapter().getCount() > 0));
        prices.performItemClick(null, 0, 0);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(AppHost.runUntil(() -> pay.getSupportFragmentManager().findFragmentByTag("reward_comment") != null));
        View comment = pay.getSupportFragmentManager().findFragmentByTag("reward_comment").getView();
        ((EditText) comment.findViewById(R.id.comment_content)).setText(message);
        comment.findViewById(R.id.confirm).performClick();
    }

    /** As AppHost.startServer, but always on the port of the first test: the app keeps some URLs in constants. */
    private static String startServer() throws Exception {
        port = Server.start(port);
        String url = "http://127.0.0.1:" + port + "/";
        System.setProperty(AppConfig.HOST_PROPERTY, url);
        AppConfig.init(false);
        return url;
    }

    private MainActivity signedIn() throws Exception {
        base = startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_message).performClick();
        AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("login") != null);
        DialogFragment login = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("login");
        login.getView().findViewById(R.id.btn_signin_weibo).performClick();
        assertTrue(AppHost.runUntil(() -> AccountManager2.getUserAccount(main).isValid()));
        // A new user without an avatar is sent to the profile editor; left unanswered here.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    private static MenuItem menuItem(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError(title);
    }

    private static Activity open(Activity from, MenuItem item) {
        from.onOptionsItemSelected(item);
        return follow(from);
    }

    private static Activity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Another user signs in on the stand-in, as the app would with a QQ token. */
    private PBUserDetailInfo otherUser(String token) throws Exception {
        return PBUserLoginResult.parseFrom(call("POST", "user/auth/qql", null, "access_token=" + token)).getJcdata();
    }

    private byte[] call(String method, String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Cookie", "jiecao_token=\"" + token + "\"");
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
