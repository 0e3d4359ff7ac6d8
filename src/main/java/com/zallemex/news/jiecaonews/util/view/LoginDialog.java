/*
 * Dialog fragment that runs a third-party platform login through AccountManager2 with a ShareUtil
 * helper it creates lazily and then reuses. A button click goes to onClick, which checks for the
 * client app where needed, logs an analytics event and calls login. The listener's callbacks post
 * the login event, dismiss the dialog or show an error toast.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import de.greenrobot.event.EventBus;
import fm.jiecao.share2.ShareUtil;

/**
 * Login prompt shown over the current screen when an item needs a logged-in user. It offers the
 * Weibo, QQ and WeChat logins of the sign-in page and closes once a login succeeds.
 */
public class LoginDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Created on the first login attempt and reused for later ones, so repeated taps share one
     * helper for this dialog's lifetime.
     */
    private ShareUtil loginHelper;

    /**
     * The fragment tag is "login", so the fragment manager can later find this dialog under that
     * tag.
     */
    public static void show(FragmentActivity activity) {
        new LoginDialog().show(activity.getSupportFragmentManager(), "login");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog and its view are created, or it has no
        // effect on the window.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SigninDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin_content2, container, false);
        view.findViewById(R.id.btn_signin_weibo).setOnClickListener(this);
        view.findViewById(R.id.btn_signin_qq).setOnClickListener(this);
        view.findViewById(R.id.btn_signin_weixin).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Weibo goes straight to login without an installation check, unlike QQ and WeChat
            // below.
            case R.id.btn_signin_weibo:
                AnalyticsEvents.logEvent(getActivity(), AnalyticsEvents.SIGNIN_BY_WEIBO_FEOM_DIALOG);
                login(SHARE_MEDIA.SINA);
                break;
            case R.id.btn_signin_qq:
                // QQ login needs the QQ client installed; when it is missing, the user gets a
                // toast and no login starts.
                if (UMShareAPI.get(getContext()).isInstall(getActivity(), SHARE_MEDIA.QQ)) {
                    AnalyticsEvents.logEvent(getActivity(), AnalyticsEvents.SIGNIN_BY_QQ_FEOM_DIALOG);
                    login(SHARE_MEDIA.QQ);
                } else {
                    ToastUtils.showTipLong(getContext(), "请安装QQ客户端");
                }
                break;
            case R.id.btn_signin_weixin:
                if (UMShareAPI.get(getContext()).isInstall(getActivity(), SHARE_MEDIA.WEIXIN)) {
                    login(SHARE_MEDIA.WEIXIN);
                } else {
                    ToastUtils.showTipLong(getContext(), "请安装微信客户端");
                }
                break;
        }
    }

    /**
     * Success posts an EventMessage of type 10 on the default EventBus and closes the dialog.
     * Failure shows a toast with the message. Cancel and chat-only success leave the dialog open.
     */
    private void login(SHARE_MEDIA platform) {
        if (loginHelper == null) {
            loginHelper = new ShareUtil(getActivity());
        }
        AccountManager2.loginWithPlatform(loginHelper, platform, new AccountManager2.LoginListener() {
            @Override
            public void onSuccess2(String userEncodedId) {
                AnalyticsEvents.logEvent(getActivity(), AnalyticsEvents.SIGNIN_JIECAO_SUCCESS_FROM_DIALOG);
                EventBus.getDefault().post(new EventMessage().setType(10));
                // The result can arrive after the fragment has been removed.
                // dismissAllowingStateLoss also avoids the exception a normal dismiss throws after
                // the activity has saved its state.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void onChatLoginSuccess(String chatUid) {
                AnalyticsEvents.logEvent(getActivity(), AnalyticsEvents.SIGNIN_CHAT_SUCCESS_FROM_DIALOG);
            }

            @Override
            public void onError2(final String msg) {
                AnalyticsEvents.logEvent(getActivity(), AnalyticsEvents.SIGNIN_FAILD_FROM_DIALOG);
                // The toast is posted to the UI thread, so it works whichever thread reports the
                // error, and it is skipped when the fragment is no longer attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showTipLong(getActivity(), "登录失败，请重试(" + msg + ")");
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
