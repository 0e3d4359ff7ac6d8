/*
 * Shows the settings screen and turns its taps into preference writes, push and chat-notification
 * changes, update checks, sharing, a contribution email, sign-out and a server switch.
 * onCreateView inflates the layout, has the injector fill the view fields, and initViews registers
 * this fragment as the click, long-click and check-change listener. A tap on either switch row
 * only flips its checkbox; onCheckedChanged then does the real work by saving the value through
 * AppSettings and applying it to the danmu manager or the push client. The toolbar title and the
 * danmu state are refreshed on every resume, while the push state is read once when the view is
 * created.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alimama.mobile.sdk.shell.AlimamaWall;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.skin.manager.SettingsManager;
import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.service.MusicPreferences;
import com.zallemex.news.jiecaonews.subscribe.UpdateCheckTask;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UgcItemStore;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.activity.BlacklistActivity;
import com.xiaomi.mipush.sdk.MiPushClient;
import fm.jiecao.danmu.library.DanmuManager;
import fm.jiecao.share.ShareDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String logTag = SettingFragment.class.getSimpleName();

    /**
     * Row container for the danmu setting; a click on it toggles mDanmuSwitchCb, and that
     * checkbox's listener saves the change.
     */
    @InjectView(R.id.danmu_switch)
    View mDanmuSwitch;
    @InjectView(R.id.cb_danmu_switch)
    CheckBox mDanmuSwitchCb;
    @InjectView(R.id.push_switch)
    View mPushSwitch;
    @InjectView(R.id.cb_push_switch)
    CheckBox mPushSwitchCb;
    @InjectView(R.id.check_update)
    View mCheckUpdate;
    @InjectView(R.id.version_info)
    TextView mVersionInfo;
    @InjectView(R.id.app_recommand)
    View mAppRecommand;
    @InjectView(R.id.app_share)
    View mAppShare;
    @InjectView(R.id.contribute)
    View mContribute;
    @InjectView(R.id.about_us)
    View mAboutUs;
    @InjectView(R.id.blacklist)
    View mBlacklist;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_setting, null);
        // Must come before initViews, because initViews dereferences the injected fields, which
        // stay null until this call fills them.
        ButterKnife.inject(this, contentView);

        initViews();

        // Without this call onCreateOptionsMenu is never invoked for this fragment, so the
        // server-switch item would not appear.
        setHasOptionsMenu(true);

        return contentView;
    }

    private void initViews() {

        // Fills the version_info format string with the app's version name, as returned by
        // KeyboardUtils.
        mVersionInfo.setText(getResources().getString(R.string.version_info,
                KeyboardUtils.getVersionName(getActivity())));

        mDanmuSwitch.setOnClickListener(this);
        mPushSwitch.setOnClickListener(this);
        mCheckUpdate.setOnClickListener(this);
        // Long press on the update row copies the push ID instead of checking for updates; see
        // onLongClick.
        mCheckUpdate.setOnLongClickListener(this);

        mAppRecommand.setOnClickListener(this);
        mAppShare.setOnClickListener(this);
        mContribute.setOnClickListener(this);
        mAboutUs.setOnClickListener(this);
        mBlacklist.setOnClickListener(this);


        // The box is set from the stored preference before the listener is attached, so this
        // initial setChecked does not run setPushEnabled or log an analytics event.
        mPushSwitchCb.setChecked(AppSettings.isPushEnabled(getActivity()));
        mPushSwitchCb.setOnCheckedChangeListener(this);


    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar belongs to the host activity, so the title is set and the logo cleared again
        // on each resume.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting);
        toolbar.setLogo(null);

        // Re-read on every resume so a value changed while paused is shown. The listener is
        // attached only after setChecked, so restoring the state does not write it back or log a
        // toggle event.
        boolean isOpen = AppSettings.isDanmuEnabled(getActivity());
        Logger.error(logTag, "Danmu Switch Status:" + isOpen);
        mDanmuSwitchCb.setChecked(isOpen);
        mDanmuSwitchCb.setOnCheckedChangeListener(this);


    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with onResume: detaching here and re-attaching there keeps one registration and
        // keeps onResume's setChecked from firing the listener.
        mDanmuSwitchCb.setOnCheckedChangeListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any tip still showing through ToastUtils, such as the checking-version tip
        // from checkUpdate, so it does not outlive the screen.
        ToastUtils.dismissTip();
    }

    @Override
    public void onClick(View v) {
        // Both switch rows only invert their checkbox, so onCheckedChanged is the single place a
        // setting is applied, whether the user taps the row or the box itself.
        switch (v.getId()) {
            case R.id.blacklist:
                openBlacklist();
                break;
            case R.id.danmu_switch:
                mDanmuSwitchCb.setChecked(!mDanmuSwitchCb.isChecked());
                break;
            case R.id.app_share:
                showShareDialog();
                break;
            case R.id.about_us:
                openAboutUs();
                break;
            case R.id.signout:
                showSignOutDialog();
                break;
            case R.id.push_switch:
                mPushSwitchCb.setChecked(!mPushSwitchCb.isChecked());
                break;
            case R.id.check_update:
                checkUpdate();
                break;
            case R.id.app_recommand:
                openAppWall();
                break;
            case R.id.contribute:
                contributeByEmail();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {

            // Saves the preference, applies it to DanmuManager at once, then logs an on or off
            // event plus a tracker event for the current user.
            case R.id.cb_danmu_switch:
                Logger.error(logTag, "Danmu Swtich status in Setting:" + isChecked);
                AppSettings.setDanmuEnabled(getActivity(), isChecked);
                DanmuManager.setDanmuEnabled(isChecked);

                if (isChecked) {
                    AnalyticsEvents.logEvent(getActivity(),
                            "SETTING_DANMU_SWITCH_TURN_ON");
                } else {
                    AnalyticsEvents.logEvent(getActivity(),
                            "SETTING_DANMU_SWITCH_TURN_OFF");
                }

                EventTracker.logEvent(getActivity(), UserManager.getInstance(getActivity()).getCurrentUser());

                break;

            case R.id.cb_push_switch:
                setPushEnabled(isChecked);
                break;
        }
    }

    private void openBlacklist() {
        // The blacklist needs a non-null, valid account; otherwise the user is sent to the login
        // screen instead.
        AccountManager2.UserAccount userAccount = AccountManager2.getUserAccount(getActivity());
        if (userAccount != null && userAccount.isValid()) {
            BlacklistActivity.start(getActivity());
        } else {
            KeyboardUtils.startLogin(getActivity());
        }
    }

    private void setPushEnabled(boolean enabled) {
        // The preference is saved first. The push client is then resumed or paused with the
        // application instance rather than the activity, and chat notifications follow the same
        // flag.
        AppSettings.setPushEnabled(getActivity(), enabled);


        if (enabled) {
            MiPushClient.resumePush(JieCaoApplication.getInstance(), "push state on");
            AnalyticsEvents.logEvent(getActivity(), "SETTING_PUSH_SWITCH_TURN_ON");
        } else {
            AnalyticsEvents.logEvent(getActivity(), "SETTING_PUSH_SWITCH_TURN_OFF");
            MiPushClient.pausePush(JieCaoApplication.getInstance(), "push state off");
        }

        updateChatNotification(enabled);
    }

    private void updateChatNotification(boolean enabled) {
        AccountManager2.UserAccount userAccount = AccountManager2.getUserAccount(getActivity());
        // Chat options change only when the account is logged into chat and the chat manager
        // returns options. Sound/vibrate, notifications and background notifications are all
        // switched together to match the push setting.
        if (userAccount != null && userAccount.isChatLogined(getActivity())) {
            EMChatOptions chatOptions = EMChatManager.getInstance().getChatOptions();
            if (chatOptions != null) {
                chatOptions.setNotifyBySoundAndVibrate(enabled);
                chatOptions.setNotificationEnable(enabled);
                chatOptions.setShowNotificationInBackgroud(enabled);
            }
        }
    }

    private void checkUpdate() {

        // Offline, only a network error is shown and no task starts. Online, a tip is shown, the
        // click is logged and UpdateCheckTask runs with false and an empty argument array.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showNetworkError(getActivity());
        } else {
            ToastUtils.showTip(getActivity(), R.string.checking_version);
            AnalyticsEvents.logEvent(getActivity(), "SETTING_CHECK_UPDATE_CLICKED");
            new UpdateCheckTask(getActivity(), false).execute(new String[0]);
        }
    }


    private void openAppWall() {
        // The ad wall activity receives a bundle under the extra key "msg" that holds the slot ID
        // and a type of "slotid".
        Intent intent = new Intent(getActivity(), AlimamaWall.class);

        Bundle bundle = new Bundle();
        bundle.putString("slotid", "YOUR_ALIMAMA_SLOT_ID");
        bundle.putString("type", "slotid");

        intent.putExtra("msg", bundle);
        startActivity(intent);
    }

    private void showShareDialog() {
        AnalyticsEvents.logEvent(getActivity(), "SETTING_SHARE_JIECAO_CLICKED");
        // The share dialog gets a fixed share message and is shown through the fragment manager
        // under the tag "share".
        ShareDialog dialog = ShareDialog.newInstance(true, null, false);
        dialog.setShareMessage("这里遍地是宝藏，总有一颗属于你");
        dialog.show(getFragmentManager(), "share");
    }

    private void contributeByEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String[] email = {"tougao@news.example"};
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        // The message/rfc822 type narrows handlers to email apps. The resolveActivity check lets
        // the code show a tip naming another way to contribute when no handler exists, instead of
        // starting an intent nothing can take.
        intent.setType("message/rfc822");

        if (getActivity().getPackageManager().resolveActivity(intent, 1) != null) {
            startActivity(Intent.createChooser(intent, "发送"));
        } else {
            ToastUtils.showTipLong(getActivity(), "请关注微信公共账号 好文汇并进行投稿");
        }
    }

    private void openAboutUs() {
        AnalyticsEvents.logEvent(getActivity(), "SETTING_ABOUT_US_CLICKED");

        Intent intent = new Intent();
        intent.setClass(getActivity(), DetailArticle.class);

        // The about page opens in DetailArticle, which receives a NewsListItem that carries only
        // the ID "ng", along with type 2.
        NewsListItem newsListItem = new NewsListItem();
        newsListItem.setId("ng");

        intent.putExtra("item", newsListItem);
        intent.putExtra("type", 2);
        startActivity(intent);
    }

    private void showSignOutDialog() {
        // Dialog theme follows the app's night mode: 4 is dark, 5 is light.
        AlertDialog.Builder builder;
        if (SettingsManager.getInstance().isNightMode()) {
            builder = new AlertDialog.Builder(getActivity(), 4);
        } else {
            builder = new AlertDialog.Builder(getActivity(), 5);
        }
        builder.setMessage("确认注销账户?");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // On confirm this clears the UGC item store and the local user data, logs out,
                // then clears the local cache. The negative button only dismisses the dialog.
                UgcItemStore.getInstance().clear();
                LocalDataStore localDataStore = new LocalDataStore();
                localDataStore.clearUserData();
                AccountManager2.logout2();
                localDataStore.clearCache();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.setting, menu);
        // The switch_server item is forced visible after inflation, whatever visibility the menu
        // resource gives it.
        menu.findItem(R.id.switch_server).setVisible(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.switch_server:
                showSwitchServerDialog();
                break;
        }
        // Returns the superclass result even after handling switch_server.
        return super.onOptionsItemSelected(item);
    }

    private void showSwitchServerDialog() {
        int style;
        if (SettingsManager.getInstance().isNightMode()) {
            style = 4;
        } else {
            style = 5;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), style);
        builder.setSingleChoiceItems(new CharSequence[]{"测试服", "正式服"},
                AppSettings.isTestServer(getContext()) ? 0 : 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                AppSettings.setTestServer(getContext(), true);
                                break;
                            case 1:
                                AppSettings.setTestServer(getContext(), false);
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                        // After the choice is saved, the code logs out and clears the login type,
                        // access token, user ID and music preferences, so no session from the
                        // previous server carries over. The dialog title asks the user to log in
                        // again.
                        AccountManager2.logout2();
                        AppSettings.setLoginType(0);
                        AppSettings.setAccessToken((String) null);
                        AppSettings.setUserId((String) null);
                        MusicPreferences.getInstance(getContext()).clearAll();

                        // Schedule a relaunch, then kill all of this app's processes so the new server takes effect.
                        Intent mStartActivity = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
                        int mPendingIntentId = 0;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId, mStartActivity, 0);
                        AlarmManager mgr = (AlarmManager) getContext().getSystemService(getContext().ALARM_SERVICE);
                        // The relaunch alarm fires 1000 ms from now on the RTC clock, using
                        // request code 0 and no PendingIntent flags.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);

                        int currentPid = android.os.Process.myPid();
                        android.app.ActivityManager manager = (android.app.ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                        List<Integer> pidList = new ArrayList<Integer>();
                        // Collects every other process of this app. For package "p", processes
                        // named "p:push" or "p:remote" contain "p" and differ from it, so they are
                        // added, while "p" itself is skipped. The current process is killed only
                        // after the loop, because killing it ends all further code.
                        for (android.app.ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                            if (processInfo.processName.contains(getContext().getPackageName())
                                    && !processInfo.processName.equals(getContext().getPackageName())
                                    ) {
                                pidList.add(processInfo.pid);
                            }
                        }
                        for (int pid : pidList) {
                            android.os.Process.killProcess(pid);
                        }
                        android.os.Process.killProcess(currentPid);

                    }
                });
        builder.setTitle("服务器切换后请重新登录账户！").create().show();

    }


    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so a plain click and its update check do not
        // follow it.
        switch (v.getId()) {
            case R.id.check_update:
                copyPushId();
                ToastUtils.showTipLong(getActivity(), "EXTRA:" + KeyboardUtils.getExtraInfo(getActivity()));
                break;
        }
        return true;
    }

    /**
     * ClipboardManager and ClipData from android.content need API 11, and the annotation marks
     * that requirement for lint.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyPushId() {
        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("pushId", AppSettings.getPushId(getActivity())));
    }
}
