package com.zallemex.news.jiecaonews.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UgcItemStore;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.view.UserProfileCardContainer;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.activity.FragmentContainerActivity;
import com.zallemex.news.jiecaonews.view.activity.InviteFriendsActivity;
import com.zallemex.news.jiecaonews.view.activity.MyReceivedRewardActivity;
import com.zallemex.news.jiecaonews.view.activity.MySendedRewardActivity;
import com.zallemex.news.jiecaonews.view.activity.MyWalletActivity;
import com.zallemex.news.jiecaonews.view.activity.UserProfileActivity;
import com.zallemex.news.jiecaonews.view.activity.UserProfileEditActivity;
import fm.jiecao.danmu.library.DanmuManager;
import fm.jiecao.share.ShareDialog;

import java.io.File;

/**
 * The "My" tab holds the account card, wallet and reward entries, skin and danmu switches, share,
 * feedback, store rating, about and sign-out. The interface callback serves only the danmu
 * checkbox; the skin checkbox has its own listener.
 */
public class MyFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = MyFragment.class.getSimpleName();

    /**
     * Injected fields stay package-private because MyFragment$$ViewInjector assigns them directly.
     */
    @InjectView(R.id.user_profile_card)
    UserProfileCardContainer mUserProfileCard;

    @InjectView(R.id.signin_container)
    View mSigninContainer;

    @InjectView(R.id.signout)
    View mSignOut;

    @InjectView(R.id.name)
    TextView tvName;

    @InjectView(R.id.introduce)
    TextView tvIntroduce;

    @InjectView(R.id.icon)
    ImageView mAvatar;


    @InjectView(R.id.cb_change_skin)
    CheckBox mChangeSkinCheckBox;

    @InjectView(R.id.invite_container)
    View mInviteFriendContainer;

    @InjectView(R.id.danmu_switch)
    View mDanmuSwitch;

    @InjectView(R.id.cb_danmu_switch)
    CheckBox mDanmuSwitchCb;

    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, null);
        ButterKnife.inject(this, view);

        setHasOptionsMenu(true);
        // The toolbar belongs to the host activity. setUserVisibleHint can run before this line,
        // so it checks for null.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        final boolean isNightSkin = com.skin.manager.SettingsManager.getInstance().isNightMode();
        // The state is set before the listener is attached, so restoring it does not run
        // applySkinNight.
        mChangeSkinCheckBox.setChecked(isNightSkin);
        mChangeSkinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                EventTracker.logEnd(getActivity(),"切换皮肤");
                // Both directions of the toggle end here: applySkinNight switches into night, or
                // back to day while isNightSkin is true.
                applySkinNight();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        int mode = AppSettings.getConfig(getActivity()).getInviteMode();
        // The invite entry shows only for mode 1. Any other value hides it, and nothing in this
        // view shows it again.
        if (mode != 1) {
            mInviteFriendContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between signed-in (profile card plus sign-out) and signed-out (sign-in prompt). It
     * runs on every resume and after logout, so account changes made on other screens appear on
     * return.
     */
    private void refreshUserState() {
        AccountManager2.UserAccount ua = AccountManager2.getUserAccount(getContext());

        if (ua.isValid()) {
            mSigninContainer.setVisibility(View.GONE);
            mUserProfileCard.setVisibility(View.VISIBLE);
            mUserProfileCard.bindUserId(ua.getUid());

            mSignOut.setVisibility(View.VISIBLE);
        } else {
            mSigninContainer.setVisibility(View.VISIBLE);
            mUserProfileCard.setVisibility(View.GONE);
            mSignOut.setVisibility(View.GONE);
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (toolbar != null) {
            toolbar.setTitle("");
        }
    }

    @Override
    public void onResume() {
        refreshUserState();

        final boolean danmuEnabled = AppSettings.isDanmuEnabled(getActivity());
        Logger.error(TAG, "Danmu Switch Status:" + danmuEnabled);
        // The listener is detached before syncing, so restoring the stored value neither saves
        // nor logs.
        mDanmuSwitchCb.setOnCheckedChangeListener(null);
        mDanmuSwitchCb.setChecked(danmuEnabled);
        mDanmuSwitchCb.setOnCheckedChangeListener(this);
        super.onResume();
    }



    /**
     * Both views route here, and only one of them is visible at a time (see refreshUserState).
     */
    @OnClick({R.id.signin_container, R.id.user_profile_card})
    public void clickHead() {
        AccountManager2.UserAccount userAccount = AccountManager2.getUserAccount(getActivity());
        if (userAccount.isValid()) {
            startActivity(new Intent(getActivity(), UserProfileEditActivity.class));
        } else {
            KeyboardUtils.promptLogin(getActivity());
        }
    }

    @OnClick(R.id.app_share)
    public void shareJiecao() {
        AnalyticsEvents.logEvent(getActivity(), "SETTING_SHARE_JIECAO_CLICKED");
        ShareDialog shareDialog = ShareDialog.newInstance(true,null,false);
        shareDialog.setShareMessage("这里遍地是节操，总有一颗属于你");
        shareDialog.show(getFragmentManager(),"share");
    }

    @OnClick(R.id.app_profile)
    public void clickMyProfile() {
        AccountManager2.UserAccount userAccount = AccountManager2.getUserAccount(getActivity());

        if (userAccount.isValid()) {
            UserProfileActivity.launch(getActivity(), userAccount.getUid());
        } else {
            KeyboardUtils.promptLogin(getActivity());
        }
    }

    @OnClick(R.id.danmu_switch)
    public void clickDanmu() {
        // Only the box is flipped here; saving and logging happen in onCheckedChanged.
        mDanmuSwitchCb.setChecked(!mDanmuSwitchCb.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the danmu checkbox is handled; any other id is ignored.
        switch (buttonView.getId()) {
            case R.id.cb_danmu_switch:
                Logger.error(TAG, "Danmu Swtich status in Setting:" + isChecked);
                // The stored setting and the DanmuManager flag are updated together so the running
                // state matches what onResume reads back.
                AppSettings.setDanmuEnabled(getActivity(), isChecked);
                DanmuManager.setDanmuEnabled(isChecked);
                if (isChecked) {
                    AnalyticsEvents.logEvent(getActivity(), "SETTING_DANMU_SWITCH_TURN_ON");
                } else {
                    AnalyticsEvents.logEvent(getActivity(), "SETTING_DANMU_SWITCH_TURN_OFF");
                }
                EventTracker.logEvent(getActivity(),UserManager.getInstance(getActivity()).getUid());
                break;
        }
    }

    @OnClick(R.id.my_wallet_container)
    public void enterMyWallet(){
        if(AccountManager2.getUserAccount(getActivity()).isValid()){
            startActivity(new Intent(getActivity(), MyWalletActivity.class));
        }else{
            KeyboardUtils.promptLogin(getActivity());
        }
    }

    @OnClick(R.id.my_sended_rewards)
    public void enterMySendedReward(){
        if(AccountManager2.getUserAccount(getActivity()).isValid()){
            startActivity(new Intent(getActivity(), MySendedRewardActivity.class));
        }else{
            KeyboardUtils.promptLogin(getActivity());
        }
    }

    @OnClick(R.id.my_received_rewards)
    public void enterMyReceivedReward(){
        if(AccountManager2.getUserAccount(getActivity()).isValid()){
            startActivity(new Intent(getActivity(), MyReceivedRewardActivity.class));
        }else{
            KeyboardUtils.promptLogin(getActivity());
        }
    }

    @OnClick(R.id.app_collect)
    public void clickMyColect() {
        if (AccountManager2.getUserAccount(getActivity()).isValid()) {
            FragmentContainerActivity.startWithFragment(getActivity(), new CollectionFragment());
        } else {
            KeyboardUtils.promptLogin(getActivity());
        }

    }

    @OnClick(R.id.change_skin)
    public void changeSkin() {
        final boolean isNightSkin = com.skin.manager.SettingsManager.getInstance().isNightMode();
        // Setting the opposite state fires the skin checkbox listener. If the box already holds
        // that value, no callback runs.
        mChangeSkinCheckBox.setChecked(!isNightSkin);
    }

    @OnClick(R.id.feedback)
    public void clickFeedback() {
        AnalyticsEvents.logEvent(getActivity(), "SETTING_FEEDBACK_CLICKED");
        Intent data = new Intent(Intent.ACTION_SEND);
        data.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});//邮件接收者
        data.setType("message/rfc822");
        // Six values fill the format string in order: model (product), width*height such as
        // "1080*1920", release, SDK int, version name and network type.
        data.putExtra(Intent.EXTRA_TEXT, getString(R.string.default_feedback_devices_info,
                android.os.Build.MODEL + " (" + Build.PRODUCT + ")",
                KeyboardUtils.getScreenWidth(getActivity()) + "*" + KeyboardUtils.getScreenHeight(getActivity()),
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                KeyboardUtils.getVersionName(getActivity()),
                NetworkUtil.getNetworkType(getActivity())));

        // When nothing resolves message/rfc822, a toast replaces the chooser.
        ResolveInfo mailActivity = getActivity().getPackageManager().resolveActivity(data, PackageManager.GET_ACTIVITIES);

        if (mailActivity != null) {
            startActivity(Intent.createChooser(data, "发送"));
        } else {
            ToastUtils.showTipLong(getActivity(), "请关注微信公共账号 示例资讯 并进行反馈");
        }
    }

    @OnClick(R.id.app_comment_score)
    public void clickSayGoold() {
        // Any exception here, including parsing or resolving the market URI, shows the same
        // no-store toast.
        try {
            AnalyticsEvents.logEvent(getActivity(), "SEETTING_APP_COMMENT_CLICKED");
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ResolveInfo storeActivity = getActivity().getPackageManager().resolveActivity(intent, PackageManager.GET_ACTIVITIES);
            if (storeActivity != null) {
                startActivity(intent);
            } else {
                ToastUtils.showTip(getActivity(), R.string.no_store_app_to_resolve);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showTip(getActivity(), R.string.no_store_app_to_resolve);
        }
    }

    @OnClick(R.id.about_us)
    public void aboutUs() {
        AnalyticsEvents.logEvent(getActivity(), "SETTING_ABOUT_US_CLICKED");
        Intent intent = new Intent();
        intent.setClass(getActivity(), DetailArticle.class);
        NewsListItem item = new NewsListItem();
        // The about page opens as a detail article built from a stub item that has only its id
        // set.
        item.setId("ng");
        intent.putExtra("item", item);
        intent.putExtra("type", 2);
        startActivity(intent);
    }
    @OnClick(R.id.signout)
    public void clickLogout() {
        int res;
        // The dialog theme follows the current skin state, so the confirm prompt matches light or
        // dark.
        final boolean isNightSkin = com.skin.manager.SettingsManager.getInstance().isNightMode();
        if (isNightSkin) {
            res = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        } else {
            res = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), res);
        builder.setMessage("确认注销账户?");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            // Order matters: local UGC and news caches are cleared, the account is logged out,
            // then listeners are notified and the header is refreshed. refreshUserState must come
            // after logout2 because it reads the account.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clear UGC Items
                UgcItemStore.getInstance().clear();

                // Clear News Items Cache
                LocalDataStore lds = new LocalDataStore();
                lds.clearCache();

                AccountManager2.logout2();
                lds.notifyChanged();
                refreshUserState();

                de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(11));
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }


    @OnClick(R.id.invite_friends)
    public void invideFriend() {
        if ((AccountManager2.getUserAccount(getActivity()).isValid())) {
            EventTracker.logEventWithPairs(getActivity(),"邀请_邀请码获取页_进入","入口","我的");
            InviteFriendsActivity.start(getActivity());
        } else {
            KeyboardUtils.promptLogin(getActivity());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing first keeps repeated prepares from stacking duplicate items or keeping items
        // added elsewhere.
        menu.clear();
        MenuInflater menuInflater = new MenuInflater(getActivity());
        menuInflater.inflate(R.menu.to_setting,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.setting:
                FragmentContainerActivity.startWithFragment(getActivity(), new SettingFragment());
                break;

        }
        // A handled setting click still returns super's result.
        return super.onOptionsItemSelected(item);
    }

    private void applySkinNight() {
        final boolean isNightSkin = com.skin.manager.SettingsManager.getInstance().isNightMode();
        // In night mode this goes back to the day skin.
        if (isNightSkin) {
            com.skin.manager.SettingsManager.getInstance().restoreDefaultTheme();
        } else {
            final String skinPkgPath = getSkinPath();
            // An empty path, from a missing and unextractable skin, skips loading without any
            // message.
            if (!TextUtils.isEmpty(skinPkgPath)) {
                com.skin.manager.SettingsManager.getInstance().load(skinPkgPath, "fm.jiecao.skin.night", new com.skin.manager.listener.ILoaderListener() {
                    @Override
                    public void onStart() {
                        Logger.info(TAG, "Change skin start.");
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // Errors during the skin load show a toast and log the exception message.
                        ToastUtils.showTipLong(getContext(), "夜间模式切换失败");
                        Logger.error(TAG, "Change skin onError:" + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        Logger.error(TAG, "Change skin OK.");
                    }
                });
            }
        }
    }

    private String getSkinPath() {
        // A cached APK is reused. The system may clear the cache dir, so the application extracts
        // it again when it is absent.
        final File skinFile = new File(getContext().getCacheDir(), "skin-night.apk");
        if (skinFile.exists()) {
            return skinFile.getPath();
        }
        return ((JieCaoApplication) getActivity().getApplication()).extractNightSkin();
    }
}
