package com.zallemex.news.jiecaonews.view.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.subscribe.UpdateCheckTask;
import com.zallemex.news.jiecaonews.net.request.UserInfoRequest;
import com.zallemex.news.jiecaonews.pojo.ChatUser;
import com.zallemex.news.jiecaonews.pojo.ConversationItem;
import com.zallemex.news.jiecaonews.service.MusicPreferences;
import com.zallemex.news.jiecaonews.service.MusicService;
import com.zallemex.news.jiecaonews.util.AccountManager;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.ActivityTracker;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.PageCountUtil;
import com.zallemex.news.jiecaonews.util.PermissionUtils;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog;
import com.zallemex.news.jiecaonews.view.ScrollableFragment;
import com.zallemex.news.jiecaonews.view.fragment.MessageFragment;
import com.zallemex.news.jiecaonews.view.fragment.MyFragment;
import com.zallemex.news.jiecaonews.view.fragment.PgcVideoFragment;
import com.umeng.socialize.UMShareAPI;
import com.xiaomi.mipush.sdk.MiPushMessage;

import fm.jiecao.jcvideoplayer_lib.JCBuriedPoint;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

public class MainActivity extends Base4RainbowActivity implements View.OnClickListener {

    public static final String TAB_DEFAULT_EXTRA = "tab_default";
    /**
     * The order here must match the order of pages added to the pager in onCreate, because
     * selectTab uses pager indices 0, 1 and 2 for these tabs.
     */
    private static final int[] TAB_IDS = { R.id.tab_home, R.id.tab_message, R.id.tab_setting };
    public static final int DEFAULT_TAB_ID = TAB_IDS[0];

    private static final String TAG = MainActivity.class.getSimpleName();

    private long lastBackPressTime;

    private LocalDataStore chatDao;

    private LoadingDialog loadingDialog;
    private MainActivityListener callback;
    /**
     * Playing and paused actions toggle the audio menu, and UPDATE_MESSAGE refreshes the unread
     * badge. Any other action is ignored.
     */
    private BroadcastReceiver tabReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zallemex.news.jiecaonews.action.NOTIFYPAUSED".equals(action)
                    || "com.zallemex.news.jiecaonews.action.PAUSE".equals(action)) {
                showAudioMenu(false);
            } else if ("com.zallemex.news.jiecaonews.action.NOTIFYPLAYING".equals(action)
                    || "com.zallemex.news.jiecaonews.action.PLAY".equals(action)) {
                showAudioMenu(true);
            } else if ("com.zallemex.news.jiecaonews.action.UPDATE_MESSAGE".equals(action)) {
                refreshUnreadBadge();
            }
        }
    };
    private boolean skipNextResume = true;
    /**
     * The first two callbacks send PAUSE to MusicService before logging. The remaining callbacks
     * only log an analytics event with the video name.
     */
    private JCBuriedPoint buriedPointListener = new JCBuriedPoint() {
        @Override
        public void onStartFromIcon(String videoName, String ad) {
            Intent intent = new Intent("com.zallemex.news.jiecaonews.action.PAUSE");
            intent.setClass(MainActivity.this, MusicService.class);
            startService(intent);
            EventTracker.logEventWithPairs(MainActivity.this, "视频_开始_点击图标", "视频名字" , videoName);
        }

        @Override
        public void onStartFromThumb(String videoName, String ad) {
            Intent intent = new Intent("com.zallemex.news.jiecaonews.action.PAUSE");
            intent.setClass(MainActivity.this, MusicService.class);
            startService(intent);
            EventTracker.logEventWithPairs(MainActivity.this, "视频_开始_点击缩略图", "视频名字" , videoName);
        }

        @Override
        public void onPauseInFullscreen(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_暂停_全屏", "视频名字" , videoName);
        }

        @Override
        public void onPauseVideo(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_暂停", "视频名字" , videoName);
        }

        @Override
        public void onResumeInFullscreen(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_继续_全屏", "视频名字" , videoName);
        }

        @Override
        public void onResumeVideo(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_继续", "视频名字" , videoName);
        }

        @Override
        public void onEnterFullscreen(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_进入全屏", "视频名字" , videoName);
        }

        @Override
        public void onBlankTapInFullscreen(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_点击空白_全屏", "视频名字" , videoName);
        }

        @Override
        public void onBlankTap(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_点击空白", "视频名字" , videoName);
        }

        @Override
        public void onQuitFullscreen(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_退出全屏", "视频名字" , videoName);
        }

        @Override
        public void onSeekInFullscreen(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_点击进度条_全屏", "视频名字" , videoName);
        }

        @Override
        public void onSeek(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_点击进度条", "视频名字" , videoName);
        }

        @Override
        public void onCompleteInFullscreen(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_播放完毕_全屏", "视频名字" , videoName);
        }

        @Override
        public void onComplete(String videoName, String ad) {
            EventTracker.logEventWithPairs(MainActivity.this, "视频_播放完毕", "视频名字" , videoName);
        }
    };


    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            Fragment fg = null;
            boolean select = false;
            switch (id) {
                case R.id.tab_home: {
                    homeSelected = true;
                    select = selectTab(0);
                    fg = homeFragment;
                    break;
                }
                case R.id.tab_message: {
                    AccountManager2.UserAccount account = AccountManager2.getUserAccount(getApplicationContext());

                    // Without a valid account the listener returns early, so selectedTabId, the
                    // highlight and the account refresh stay as they were.
                    if (account.isValid()) {
                        homeSelected = false;
                        select = selectTab(1);
                        fg = messageFragment;
                        EventTracker.logEnd(MainActivity.this, "切换到消息");
                    } else {
                        KeyboardUtils.showLoginPrompt(MainActivity.this);
                        return;
                    }
                    break;
                }
                // 切换到我的
                case R.id.tab_setting: {
                    homeSelected = false;
                    select = selectTab(2);
                    fg = settingFragment;
                    EventTracker.logEnd(MainActivity.this, "切换到我的");
                    break;
                }

                default:
                    break;
            }

            // selectTab returns true only when the tapped tab is already the current page, so
            // tapping the active tab refreshes it. A real switch, or an out-of-range index,
            // redraws the tab highlight instead.
            if (select) {
                if (fg != null && fg instanceof ScrollableFragment) {
                    ((ScrollableFragment) fg).refresh();
                }
            } else {
                updateTabEnabled(v.getId());
            }

            // This is only reached after a completed tap. onResume reapplies this id to the tab
            // highlight.
            selectedTabId = id;
            AccountManager.getInstance().refresh();

        }
    };

    @Override
    protected String getPageName2() {
        return "PAGE_MAIN";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (JieCaoApplication.consumeMainProcessFlag()) {
            JieCaoApplication.getInstance().initFriendStore();
        }

        this.getWindow().setFormat(PixelFormat.TRANSPARENT);
        AccountManager.init(this);
        // Missing permissions are collected first so they can be requested in a single call.
        List<String> list = new ArrayList<String>();
        if (!PermissionUtils.hasPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)){
            list.add(Manifest.permission.READ_PHONE_STATE);
        }
        // Only permissions not already held are requested. When both are granted, no request is
        // made.
        if (list.size() > 0){
            String[] permissions = new String[list.size()];
            for (int i = 0; i < permissions.length; i++){
                permissions[i] = list.get(i);
            }
            requestAppPermissions(permissions);
        }
        tabs = (ViewGroup) findViewById(R.id.tabs);

        tabsContainer = findViewById(R.id.tabs_container);
        tabHome = findViewById(R.id.tab_home);
        tabMessage = findViewById(R.id.tab_message);
        tabSetting = findViewById(R.id.tab_setting);

        tabHomeIcon = (ImageView) findViewById(R.id.tab_home_icon);
        tabMessageIcon = (ImageView) findViewById(R.id.tab_message_icon);
        tabSettingIcon = (ImageView) findViewById(R.id.tab_setting_icon);
        tabHomeTitle = (TextView) findViewById(R.id.tab_home_title);
        tabMessageTitle = (TextView) findViewById(R.id.tab_message_title);
        tabSettingTitle = (TextView) findViewById(R.id.tab_setting_title);

        tabHome.setOnClickListener(tabClickListener);
        tabMessage.setOnClickListener(tabClickListener);
        tabSetting.setOnClickListener(tabClickListener);

        chatDao = new LocalDataStore();

        badgeView = findViewById(R.id.fucker_point);



        viewPager = (ViewPager) findViewById(R.id.view_pager);
        homeFragment = new PgcVideoFragment();
        messageFragment = new MessageFragment();
        settingFragment = new MyFragment();
        List<Fragment> viewPagerList = new ArrayList<Fragment>();
        viewPagerList.add(homeFragment);
        viewPagerList.add(messageFragment);
        viewPagerList.add(settingFragment);

        // A limit of 3 is at least the page count minus one, so all three fragments stay attached
        // while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), viewPagerList));


        // 上传token
        AccountManager2.uploadDeviceToken2(AppSettings.getDeviceToken(this), 0);

        initAppData();
        registerChatReceiver();
        navigateToChatIfNeeded(getIntent());
        // Runs on every create, after the chat receiver is registered and any chat navigation has
        // started.
        if (AppSettings.shouldLogout(this)) {
            AccountManager2.logout2();
        }

        // 是否需要迁移应用数据
        if (AppSettings.needsMigration(this)) {
            AppSettings.migrate(this);
        }

        handlePushMessage(getIntent());


        // The stored switch defaults to "0x00", which parses to 0 with no bits set.
        SharedPreferences prefs = getSharedPreferences("prefs_name", MODE_PRIVATE);

        String featureSwitch = prefs.getString("featureSwitch", "0x00");

        if (featureSwitch != null) {
            // The stored value must be "0x" followed by hex digits, because the first two
            // characters are dropped before parsing in base 16; "0x1F", for example, gives 31,
            // which has bit 0 set. A value shorter than two characters or with non-hex digits
            // throws here, and nothing in this method catches it.
            int switchInt = Integer.parseInt(featureSwitch.substring(2), 16);
            if ((switchInt & 1) == 1) {
            }
        }
        // Registered on JCVideoPlayer as the last step of onCreate, after the pager and fragments
        // exist.
        JCVideoPlayer.setJcBuriedPoint(this.buriedPointListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onActivityStopped(this);
    }

    @Override
    protected void onStart() {
        ActivityTracker.onActivityStarted(this);
        super.onStart();
    }

    @Override
    protected boolean useCustomToolbar(Toolbar toolbar) {
        super.useCustomToolbar(toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        return true;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }


    private void handlePushMessage(Intent intent) {
        if (intent == null) return;
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
        if (message == null) return;
        String content = message.getContent();

        Logger.debug(TAG, content);

        if (content != null && !TextUtils.isEmpty(content.trim())) {
            try {
                JSONObject contentJson = new JSONObject(content.trim());
                // getString throws JSONException when a key is absent, so a payload must carry
                // both main_tab and sub_tab. If sub_tab is missing, the USER_CENTER switch below
                // never runs.
                String mainTab = contentJson.getString("main_tab");
                String subTab = contentJson.getString("sub_tab");
                // 处理主页切换逻辑
                if (mainTab != null && !TextUtils.isEmpty(mainTab) && "USER_CENTER".equalsIgnoreCase(mainTab)) {
                    // Going through the click listener keeps selectedTabId, the pager page and the
                    // highlight in step with a manual tap. TAB_IDS[2] is the setting tab.
                    tabClickListener.onClick(findViewById(TAB_IDS[2]));
                    // 进入用户中心
                    AccountManager.getInstance().openUserCenter();
                    PageCountUtil.resetCount();
                }

                if (subTab != null && !TextUtils.isEmpty(subTab.trim())) {
                    MessageFragment fragment = this.messageFragment;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.debug(TAG, "MiPushMessage Payload convert2Json Failed:" + content);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Logger.debug(TAG, "MiPushMessage Payload id convert Failed:" + content);
            }
        }
        // These refreshes run whether the payload parsed or not. They are skipped only when there
        // is no intent or no MiPushMessage extra.
        AccountManager.getInstance().refresh();
        refreshUnreadBadge();

    }

    private void registerChatReceiver() {

        if (EMChatManager.getInstance() != null) {
            try {
                messageReceiver = new MessageReceiver();
                IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
                        .getNewMessageBroadcastAction());
                MainActivity.this.registerReceiver(messageReceiver, intentFilter);

                // 设置一个标志位，表示初始化完成
                EMChat.getInstance().setAppInited();
                // This stays false if anything above throws, and onDestroy relies on it to decide
                // whether to unregister.
                receiverRegistered = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void navigateToChatIfNeeded(Intent intent) {
        Logger.error(TAG, "navigateToChatActivityIfNeccessary");
        // Only chatType 1 with a non-blank userId opens a chat. A missing extra, -1 or any other
        // type does nothing.
        if (intent == null || !intent.hasExtra("chatType")) {
            return;
        }

        int chatType = intent.getIntExtra("chatType", -1);
        if (chatType == -1) return;

        if (chatType == 1) {
            String userId = intent.getStringExtra("userId");
            if (userId == null || TextUtils.isEmpty(userId.trim())) return;

            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("userId", userId);
            i.putExtra("uidType", UserInfoRequest.UserIdType.TYPE_CHATUID);
            startActivity(i);
        }
    }

    private void initAppData() {
        UpdateCheckTask updateCheckTask = new UpdateCheckTask(this, true);
        updateCheckTask.executeCompat(new String[0]);
    }



    @Override
    protected void onResume() {
        super.onResume();

        openCurrentAudio();
        updateTabEnabled(selectedTabId);

        IntentFilter ift = new IntentFilter();
        ift.addAction("com.zallemex.news.jiecaonews.action.NOTIFYPAUSED");
        ift.addAction("com.zallemex.news.jiecaonews.action.PLAY");
        ift.addAction("com.zallemex.news.jiecaonews.action.PAUSE");
        ift.addAction("com.zallemex.news.jiecaonews.action.NOTIFYPLAYING");
        ift.addAction("com.zallemex.news.jiecaonews.action.UPDATE_MESSAGE");

        // Registered on every resume and unregistered on every pause. The two calls must stay
        // paired, or the pause unregisters a receiver that was never registered.
        registerReceiver(tabReceiver, ift);

        // skipNextResume is true by default, so every resume syncs the account. onNewIntent sets
        // it to false, so the resume that follows a new intent skips the sync once and then
        // restores the flag to true.
        if (skipNextResume) {
            AccountManager.getInstance().resumeSync();
        } else {
            skipNextResume = true;
        }

        MusicPreferences mp = MusicPreferences.getInstance(this);
        showAudioMenu(mp.isPlaying());

        // The flag is set as soon as the timer is scheduled, so the tips are attempted once per
        // install even if the activity leaves before the 3000 ms delay ends.
        if (!AppSettings.isTipsShown(this)) {
            final Timer tipsTimer = new Timer("tips");
            tipsTimer.schedule(new TipsTimerTask() {
                @Override
                public void run() {
                    super.run();
                    tipsTimer.cancel();
                }
            }, 3000);
            AppSettings.setTipsShown(this, true);
        }

        AnalyticsEvents.logEvent(this.getApplicationContext(), "TestTest");
    }

    private void resetFirstLaunchFlag() {
        if (AppConfig.logEnabled) {
            AppConfig.logEnabled = false;
        }
    }


    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // The extra carries a tab view id and falls back to the home tab. It is replayed as a
        // click, so a missing login still triggers the prompt for the message tab.
        if (intent.hasExtra(TAB_DEFAULT_EXTRA) && tabs != null) {
            tabClickListener.onClick(findViewById(intent.getIntExtra(TAB_DEFAULT_EXTRA, R.id.tab_home)));
        }
        navigateToChatIfNeeded(intent);
        handlePushMessage(intent);
        // This makes the onResume that follows skip one account sync; see onResume.
        skipNextResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // This pairs with the registration in onResume.
        unregisterReceiver(tabReceiver);
    }

    /**
     * This runs on the Timer's own thread, so it only posts a message to the handler instead of
     * touching views.
     */
    private class TipsTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * This handler is created in a field initializer on the activity's thread, so messages from
     * TipsTimerTask are handled on that thread. It is bound to the thread that creates it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                default:
                    break;
            }

        }
    };


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.audio:
                handleAudioItem();
                break;
            default:
                // Any menu item other than the audio item posts an EventMessage of type 1 and
                // returns to the home state before the default handling.
                de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(1));
                openCurrentAudio();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This acts only when isHomeTab is false. It sets the flag back to true and refreshes the
     * unread badge after a 300 ms delay.
     */
    public void openCurrentAudio() {
        if (!isHomeTab) {
            isHomeTab = true;
            if (tabsContainer != null) {
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshUnreadBadge();
                }
            }, 300);

        }
    }

    private Subscription unreadSubscription;

    private void refreshUnreadBadge() {
        // Each call replaces the stored subscription. onDestroy unsubscribes whichever one was
        // stored last.
        unreadSubscription = PageCountUtil.getInstance().subscribeUnreadCount(new Action1<Integer>() {
            @Override
            public void call(Integer count) {
                if (count > 0) {
                    if (!isHomeTab) {
                        badgeView.setVisibility(View.GONE);
                    } else { badgeView.setVisibility(View.VISIBLE); }
                } else {
                    badgeView.setVisibility(View.GONE);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    public void showAudioMenu(boolean show) {
        if (audioMenuItem != null) {
            audioMenuItem.setVisible(show);
        }
    }

    private boolean selectTab(int index) {
        boolean result = false;
        setSearchIconVisible(index == 0);
        setAudioIconVisible(index != 3);
        // An index outside the adapter's range returns false without moving the pager. The toolbar
        // icons are still updated first.
        if (index > viewPager.getAdapter().getCount() - 1 || index < 0) {
            return result;
        }
        if (viewPager.getCurrentItem() == index) {
            result = true;
            return result;
        } else {
            viewPager.setCurrentItem(index, true);//选择的item与当前item不同时定位到被选中的item
            JCVideoPlayer.releaseAllVideos();
        }
        return result;
    }



    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

        }
    }

    /**
     * Pages come from the given list, so their positions are fixed by the order in which onCreate
     * adds them.
     */
    private class FragmentListPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = null;

        public FragmentListPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Every result goes to UMShareAPI. It is also forwarded to the message fragment's "signin"
        // child, but only while the message fragment is visible and that child exists.
        if (messageFragment != null && messageFragment.isVisible()) {
            Fragment fg = messageFragment.getChildFragmentManager().findFragmentByTag("signin");

            if (fg != null) {
                fg.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // While a "signin" fragment is attached, back goes to the default handling, which pops it,
        // before the tab and exit logic below.
        Fragment loginFg = getSupportFragmentManager().findFragmentByTag("signin");
        if (loginFg != null) {
            super.onBackPressed();
            return;
        }

        // Off the home state, the first back press returns to it through openCurrentAudio instead
        // of starting the exit countdown.
        if (!isHomeTab) {
            openCurrentAudio();
        } else {
            // A second press within 2000 ms of the previous one exits. The timestamp is updated on
            // every press, so presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms
            // only show the toast again and restart the window.
            long diff = System.currentTimeMillis() - lastBackPressTime;

            if (diff < 2000) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
                super.onBackPressed();
            } else {
                ToastUtils.showTipLong(this,"再按一次退出节操");
            }
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ToastUtils.dismissTip();
        // The subscription is checked for null because onDestroy can run before any badge refresh
        // has happened.
        if (unreadSubscription != null && !unreadSubscription.isUnsubscribed()) {
            unreadSubscription.unsubscribe();
        }

        // messageReceiver is only unregistered when registerChatReceiver finished without an
        // exception.
        if (receiverRegistered) {
            unregisterReceiver(messageReceiver);
        }
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * The conversation is looked up by chatUserId, and lastTime is the moment the entry is built.
     */
    public ConversationItem buildChatEntry(ChatUser user) {
        ConversationItem item = new ConversationItem();
        item.user = user;
        item.title = user.icon;
        item.lastMessage = user.chatUserId;
        item.lastTime = System.currentTimeMillis();
        item.conversation = EMChatManager.getInstance().getConversation(user.chatUserId);
        return item;
    }


    public static interface MainActivityListener {
        public void onIntentReceived(Intent intent);
    }

    public void setCallback(MainActivityListener callback) {
        this.callback = callback;
    }

    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A conversation entry is saved only while the activity is not finishing and the sender
            // is known to chatDao. The badge refresh and the callback run for every broadcast.
            if (!isFinishing()) {
                String extraFrom = intent.getStringExtra("from");
                ChatUser user = chatDao.findChatUser(extraFrom);
                if (user != null) {
                    ConversationItem item = buildChatEntry(user);
                    chatDao.saveConversation(item);
                }
            }

            refreshUnreadBadge();
            // callback is optional. When no listener has been set, only the badge refresh happens.
            if (callback != null) {
                callback.onIntentReceived(intent);
            }
        }
    }

    private boolean receiverRegistered;
    private MessageReceiver messageReceiver;

    private ViewPager viewPager;
    PgcVideoFragment homeFragment;
    private View tabsContainer;

    private ViewGroup tabs;

    private View tabHome, tabMessage, tabSetting;
    private ImageView tabHomeIcon, tabMessageIcon, tabSettingIcon;
    private TextView tabHomeTitle, tabMessageTitle, tabSettingTitle;
    private MessageFragment messageFragment;
    private Fragment settingFragment;

    private MenuItem audioMenuItem;

    private View badgeView;
    /**
     * This starts on the home tab and is only changed by a completed tab tap.
     */
    private int selectedTabId = TAB_IDS[0];
    private boolean isHomeTab = true, homeSelected = true;

    private boolean publishToggle = false;


    /**
     * An icon and title that are not enabled mark the selected tab. All three are re-enabled
     * first, so an unknown id leaves every tab unselected.
     */
    private void updateTabEnabled(int id) {
        tabHomeIcon.setEnabled(true);
        tabMessageIcon.setEnabled(true);
        tabSettingIcon.setEnabled(true);

        tabHomeTitle.setEnabled(true);
        tabMessageTitle.setEnabled(true);
        tabSettingTitle.setEnabled(true);

        switch (id) {
            case R.id.tab_home:
                tabHomeIcon.setEnabled(false);
                tabHomeTitle.setEnabled(false);
                break;

            case R.id.tab_message:
                tabMessageIcon.setEnabled(false);
                tabMessageTitle.setEnabled(false);
                break;

            case R.id.tab_setting:
                tabSettingIcon.setEnabled(false);
                tabSettingTitle.setEnabled(false);
                break;

            default:
                break;
        }

    }

    private void onPublishClicked() {
        publishToggle = !publishToggle;

        AccountManager2.UserAccount account = AccountManager2.getUserAccount(this);

        if (account != null && account.isValid()) {
            UgcPublishActivity.start(this, null, null);
        } else {
            showLoginPrompt();
        }
    }

    public void clearSelection() {}
}
