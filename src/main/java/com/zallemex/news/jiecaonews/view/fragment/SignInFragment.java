/*
 * Sign-in screen offering Weibo, QQ and WeChat login plus a hidden button that reacts to a
 * click/long-press sequence. Each platform button lazily creates one ShareUtil and calls
 * AccountManager2.loginWithPlatform with the same callback, built in onCreateView; QQ and WeChat
 * first check that their client app is installed. The callback logs analytics and forwards results
 * to the listener a host sets through setSignInCallback, and a success also posts an EventMessage
 * of type 10. onActivityResult hands results to UMShareAPI so the SDK receives the platform's
 * reply, and the static visible flag is true only between onResume and onPause.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.view.RainbowPagerTabStrip;
import com.zallemex.news.jiecaonews.view.activity.Base4RainbowActivity;
import com.zallemex.news.jiecaonews.view.activity.ShakeActivity;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMShareAPI;

import fm.jiecao.share2.ShareUtil;

public class SignInFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so it reflects whichever instance was resumed or paused last.
     */
    public static boolean visible = false;
    public final static String signinTag ="signin";
    private Button weiboButton;
    private Button qqButton;
    private Button weixinButton;
    private Button eggButton;
    private AccountManager2.LoginListener weiboCallback;
    private AccountManager2.LoginListener signInCallback;
    private ShareUtil loginHelper;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin_content2, null);
        weiboButton = (Button) view.findViewById(R.id.btn_signin_weibo);
        qqButton = (Button) view.findViewById(R.id.btn_signin_qq);
        weixinButton = (Button) view.findViewById(R.id.btn_signin_weixin);
        eggButton = (Button) view.findViewById(R.id.egg);

        // One listener instance handles both clicks and long presses, so both feed the same
        // sequence position.
        MorseEggListener morseEggListener = new MorseEggListener();
        eggButton.setOnClickListener(morseEggListener);
        eggButton.setOnLongClickListener(morseEggListener);
        weiboButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        // The login callback used for all three platforms is made once per view, before any button
        // can be pressed.
        weiboCallback = createLoginCallback();
        return view;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host's tab strip is hidden only when the host is Base4RainbowActivity and actually
        // has a strip.
        if (getActivity() instanceof Base4RainbowActivity) {
            RainbowPagerTabStrip rainbowPagerTabStrip = ((Base4RainbowActivity) getActivity()).getTabStrip();
            if (rainbowPagerTabStrip != null) {
                rainbowPagerTabStrip.setVisibility(View.INVISIBLE);
            }
        }

        // Sets the SDK's shared loading dialog for login; onDestroy resets it to null so the
        // static field no longer refers to a dialog built on this activity.
        Config.dialog = new com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog.Builder(getActivity()).setSize( 100).setBackgroundColor(-1).setMessage("正在登录").setTextColor(0xff444444).build();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_signin_weibo:
                signInByWeibo();
                break;
            case R.id.btn_signin_qq:
                signInByQq();
                break;
            case R.id.btn_signin_weixin:
                signInByWeixin();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onDestroy() {
        Config.dialog = null;
        super.onDestroy();
    }

    private void signInByWeibo() {
        AnalyticsEvents.logEvent(getActivity(), "SIGNIN_BY_WEIBO_FEOM_FRAGMENT");
        ensureLoginHelper();
        AccountManager2.loginWithPlatform(loginHelper, com.umeng.socialize.bean.SHARE_MEDIA.SINA, weiboCallback);
    }

    /**
     * When QQ is missing a toast is shown and no login or analytics event happens.
     */
    private void signInByQq() {
        boolean installed = UMShareAPI.get(getContext()).isInstall(getActivity(), com.umeng.socialize.bean.SHARE_MEDIA.QQ);
        if (!installed) {
            ToastUtils.showTipLong(getContext(), "请安装QQ客户端");
        } else {
            AnalyticsEvents.logEvent(getActivity(), "SIGNIN_BY_QQ_FEOM_FRAGMENT");
            ensureLoginHelper();
            AccountManager2.loginWithPlatform(loginHelper, com.umeng.socialize.bean.SHARE_MEDIA.QQ, weiboCallback);
        }
    }

    /**
     * Unlike the other two platforms, WeChat login logs no start analytics event.
     */
    private void signInByWeixin() {
        boolean installed = UMShareAPI.get(getContext()).isInstall(getActivity(), com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN);
        if (!installed) {
            ToastUtils.showTipLong(getContext(), "请安装微信客户端");
        } else {
            ensureLoginHelper();
            AccountManager2.loginWithPlatform(loginHelper, com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN, weiboCallback);
        }
    }

    /**
     * Reuses a single ShareUtil across attempts; it needs an attached activity when first created.
     */
    private void ensureLoginHelper() {
        if (loginHelper == null) {
            loginHelper = new ShareUtil(getActivity());
        }
    }

    private AccountManager2.LoginListener createLoginCallback() {
        AccountManager2.LoginListener callback = new AccountManager2.LoginListener() {
            @Override
            public void onSuccess2(String s) {
                AnalyticsEvents.logEvent(getActivity(), "SIGNIN_JIECAO_SUCCESS_FROM_FRAGMENT");
                // The type-10 event is posted only when a host listener is set, so without one a
                // success only records analytics.
                if (signInCallback != null) {
                    de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(10));
                    signInCallback.onSuccess2(s);
                }
            }

            @Override
            public void onChatLoginSuccess(String chatToken) {
                AnalyticsEvents.logEvent(getActivity(), "SIGNIN_CHAT_SUCCESS_FROM_FRAGMENT");
                if (signInCallback != null) {
                    signInCallback.onChatLoginSuccess(chatToken);
                }
            }

            @Override
            public void onError2(final String error) {
                // The toast is posted through runOnUiThread so it is shown on the UI thread
                // whatever thread delivers the error; it is skipped if the fragment is detached,
                // but analytics and forwarding still run.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showTipLong(getActivity(), "登录失败，请重试(" + error + ")");
                        }
                    });
                AnalyticsEvents.logEvent(getActivity(), "SIGNIN_FAILD_FROM_FRAGMENT");
                if (signInCallback != null) {
                    signInCallback.onError2(error);
                }
            }

            @Override
            public void onCancel() {}
        };
        return callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the platform's auth result to the SDK; without this the login flow would not
        // complete.
        UMShareAPI.get(getContext()).onActivityResult(requestCode, resultCode, data);
    }

    public void setSignInCallback(AccountManager2.LoginListener listener) {
        this.signInCallback = listener;
    }

    /**
     * Matches taps against morseCode, where a click stands for '0' and a long press for '1'. A
     * matching input advances morseIndex; a wrong one resets it to 0 and is not retried against
     * the first character, so the whole sequence must be entered again. When all characters match,
     * ShakeActivity starts and the index resets.
     */
    private class MorseEggListener implements View.OnClickListener, View.OnLongClickListener {

        private String morseCode = "0111000101001111";
        private int morseIndex = 0;
        private final int longPressCode = 1;
        private final int clickCode = 0;
        /**
         * Vibration lengths in milliseconds, letting the user feel which input was registered.
         */
        private long clickDuration = 10;
        private long longPressDuration = 50;
        private Vibrator vibrator;

        public MorseEggListener() {
            // getActivity() is used here, so the listener must be built while the fragment is
            // attached, as it is in onCreateView.
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }

        @Override
        public void onClick(View v) {
            onMorseInput(clickCode);
        }

        @Override
        public boolean onLongClick(View v) {
            onMorseInput(longPressCode);
            // Returning true consumes the long press, so no click is also delivered and counted as
            // a '0'.
            return true;
        }

        private void onMorseInput(int code) {
            if (morseIndex >= morseCode.length()) {
                morseIndex = 0;
                return;
            }
            switch (code) {
                case clickCode:
                    vibrator.vibrate(clickDuration);
                    // The first character is '0', so from index 0 a click advances to 1; a click
                    // where the expected character is '1' resets to 0.
                    if (morseCode.charAt(morseIndex) == '0') {
                        morseIndex++;
                    } else {
                        morseIndex = 0;
                    }
                    break;
                case longPressCode:
                    vibrator.vibrate(longPressDuration);
                    if (morseCode.charAt(morseIndex) == '1') {
                        morseIndex++;
                    } else {
                        morseIndex = 0;
                    }
                    break;
            }
            Logger.info("MORSE", "morse last index:" + morseIndex);
            // Reached only after every character matched in order.
            if (morseIndex == morseCode.length()) {
                launchShakeActivity();
                morseIndex = 0;
            }
        }

        private void launchShakeActivity() {
            Intent intent = new Intent(getActivity(), ShakeActivity.class);
            startActivity(intent);
        }
    }
}
