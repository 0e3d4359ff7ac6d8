package com.zallemex.news.jiecaonews.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.api.AuthApi;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.view.activity.UserProfileEditActivity;

import java.util.Map;

import fm.jiecao.share2.ShareUtil;
import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscriber;

/**
 * Static account state shared app-wide. cookie and httpsToken cache values kept in the
 * "jiecao_account" preferences. appContext must be set, by init or lazily in
 * uploadDeviceToken2/clearAccount, before getCookie or getHttpsToken run.
 */
public class AccountManager2 {
    private static final String TAG = "JCAccontManager";
    public static final int PLATFORM_QQ = 0;
    public static final int PLATFORM_SINA = 1;
    public static final int ACCOUNT_MODE_NORMAL = 0;
    public static final int ACCOUNT_MODE_AUTO = 1;
    public static final String TOKEN_KEY = "jiecao_token";

    /**
     * Toggled by handleHttpStatus and cleared when a login completes. A second 401 while an
     * automatic re-login is pending falls through to the 417 path instead of starting another login.
     */
    private static boolean autoLoginInProgress = false;
    private static String cookie;
    private static String httpsToken;
    private static Context appContext;

    public interface LoginListener {
        void onSuccess2(String userEncodedId);

        void onChatLoginSuccess(String chatUid);

        void onError2(String msg);

        void onCancel();
    }

    /**
     * No-op listener; subclass it and override only the callbacks you need.
     */
    public static class EmptyLoginListener implements LoginListener {
        @Override
        public void onSuccess2(String userEncodedId) {

        }

        @Override
        public void onChatLoginSuccess(String chatUid) {

        }

        @Override
        public void onError2(String msg) {

        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Only the first non-null context is kept and later calls do nothing, so pass an application
     * context. The cookie is preloaded here so isLoggedIn is correct without a getCookie call.
     */
    public static void init(Context ctx) {
        if (ctx != null && appContext == null) {
            appContext = ctx;
            if (cookie == null) {
                cookie = ctx.getSharedPreferences("jiecao_account", Context.MODE_PRIVATE).getString("account_cookie", "");
            }
        }
    }

    /**
     * Re-reads preferences whenever the cache is empty. Never returns null; a missing cookie gives
     * "".
     */
    public static String getCookie() {
        if (TextUtils.isEmpty(cookie)) {
            cookie = appContext.getSharedPreferences("jiecao_account", Context.MODE_PRIVATE).getString("account_cookie", "");
        }
        if (!TextUtils.isEmpty(cookie)) {
            return cookie;
        }
        return "";
    }

    /**
     * The stored value is encrypted with the uid as key, so it is decrypted with whatever uid is
     * stored now. The result stays cached until saveUser or clearAccount resets it to "".
     */
    public static String getHttpsToken() {
        if (TextUtils.isEmpty(httpsToken)) {
            SharedPreferences sp = appContext.getSharedPreferences("jiecao_account", Context.MODE_PRIVATE);
            String uid = sp.getString("account_uid", "");
            String cryptoToken = sp.getString("https_token", "");
            httpsToken = CryptoUtils.decryptString(cryptoToken, uid);
        }
        return httpsToken;
    }

    /**
     * Missing fields come back as "", and a missing platform as 0, which equals PLATFORM_QQ.
     */
    public static UserAccount getUserAccount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("jiecao_account", Context.MODE_PRIVATE);
        UserAccount account = new UserAccount(sp.getString("account_token", ""),
                sp.getString("account_cookie", ""),
                sp.getString("account_uid", ""),
                sp.getString("account_icon", ""),
                sp.getString("account_name", ""),
                sp.getInt("account_platform", 0));
        account.setChatUid(sp.getString("account_chat_uid", ""));
        account.setChatPassword(sp.getString("account_chat_password", ""));
        Logger.debug(TAG, "get user account," + account.toString());
        return account;
    }

    /**
     * True only when token, cookie and uid are all non-empty and the stored uid equals the
     * argument exactly.
     */
    @Deprecated
    public static boolean isSameUser(Context context, String uid) {
        UserAccount user = getUserAccount(context);
        if (user.isValid()) {
            return user.getUid().equals(uid);
        }else {
            return false;
        }
    }


    /**
     * Overwrites every field except name and icon, which keep their stored values when the new
     * ones are empty. The write is asynchronous (apply). Every save also re-uploads the device
     * token in normal mode.
     */
    public static void saveUser(Context context, String token, String cookie, String uid, String icon, String name,
                                int platform, String chatUid, String chatUserPwd, String httpToken) {
        SharedPreferences sp = context.getSharedPreferences("jiecao_account", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("account_token", token)
                .putString("account_cookie", cookie)
                .putString("account_uid", uid)
                .putInt("account_platform", platform)
                .putString("account_chat_uid", chatUid)
                .putString("account_chat_password", chatUserPwd)
                .putString("https_token", CryptoUtils.encryptString(httpToken, uid)); //加密存储httpsToken
        httpsToken = "";
        if (!TextUtils.isEmpty(name)) {
            editor.putString("account_name", name);
        }
        if (!TextUtils.isEmpty(icon)) {
            editor.putString("account_icon", icon);
        }
        editor.apply();
        uploadDeviceToken2(AppSettings.getDeviceToken(context), ACCOUNT_MODE_NORMAL);
        Logger.debug(TAG, "addUser: uid = " + uid + ", icon=" + icon + ", name="
                + name + ", platform=" + platform);
    }

    /**
     * The device token is reported in auto mode before the account is wiped. Chat logout errors
     * are swallowed, so local state is cleared whatever the chat SDK does.
     */
    public static void logout2() {
        uploadDeviceToken2(AppSettings.getDeviceToken(appContext), ACCOUNT_MODE_AUTO);
        clearAccount();
        try {
            EMChatManager.getInstance().logout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the in-memory cookie: false until init or getCookie has loaded it, true as soon
     * as UserAccount.setCookie runs.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(cookie);
    }


    /**
     * A null or empty token sends nothing. On success the token is recorded as uploaded; failures
     * are only logged and never retried.
     */
    public static void uploadDeviceToken2(final String token, int mode) {
        Logger.info(TAG, "Try to uploadDeviceToken if neccessary...");
        if (appContext == null) {
            appContext = JieCaoApplication.getContext();
        }
        if (!TextUtils.isEmpty(token)) {
            try{

                RestPool.getApiService().uploadDeviceToken(token, mode, new Callback<PBAboutStatus.PBCommonStatus>() {
                    @Override
                    public void success(PBAboutStatus.PBCommonStatus commonStatus, Response response) {
                        handleSuccess(commonStatus, response);
                    }

                    public void handleSuccess(PBAboutStatus.PBCommonStatus commonStatus, Response response) {
                        Logger.debug(TAG, "uploadDeviceToken SUCCESS!");
                        AppSettings.setUploadedDeviceToken(appContext, token);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.debug(TAG, "uploadDeviceToken FAILED!(" + error.getMessage() + ")");
                    }
                });
            }catch(Exception e){
                Logger.debug(TAG, "uploadDeviceToken FAILED!(" + e.getMessage() + ")");
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears all account preferences, including chat_logined. The caches are reset to "" so
     * getCookie and getHttpsToken reload from the now-empty preferences.
     */
    public static void clearAccount() {
        if (appContext == null) {
            appContext = JieCaoApplication.getContext();
        }
        appContext.getSharedPreferences("jiecao_account", Context.MODE_PRIVATE)
                .edit().clear().apply();
        cookie = "";
        httpsToken = "";
        AppSettings.setUploadedDeviceToken(appContext, "");
        KeyboardUtils.clear(appContext);
        AccountManager.getInstance().clear();
    }

    /**
     * Returns false only for 200. The first 401 starts a login with the stored credentials; a 401
     * while that is pending flips the flag back and escalates to 417.
     */
    @Deprecated
    private static boolean handleHttpStatus(int status) {
        Logger.debug(TAG, "Dispatching http response:" + status);
        switch (status) {
            case 200:
                return false;
            case 401:
                if (!autoLoginInProgress) {
                    Logger.debug(TAG, "Auto Login...");
                    autoLoginInProgress = !autoLoginInProgress;
                    loginWithOauth(null, null, null);
                } else {
                    autoLoginInProgress = !autoLoginInProgress;
                    handleHttpStatus(417);
                }
                break;

            case 417:
                Logger.warn(TAG, "Need User to sign in!");
                // 注销账号
                JieCaoApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showTipLong(appContext, "亲，您需要登录一下～");
                    }
                });
                logout2();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Saves the oauth token and platform code into the stored account before forwarding the result
     * to callback.
     */
    private static void loginWithSdk(ShareUtil shareUtil, final com.umeng.socialize.bean.SHARE_MEDIA platform, final ShareUtil.OauthCallback callback) {
        shareUtil.startOauth(platform, new ShareUtil.OauthCallback() {
            @Override
            public void onOauthComplete(Map<String, String> map) {
                UserAccount user = getUserAccount(appContext);
                // Stays -1 for any platform other than QQ and SINA.
                int pfCode = -1;
                switch (platform) {
                    case QQ:
                        pfCode = PLATFORM_QQ;
                        break;
                    case SINA:
                        pfCode = PLATFORM_SINA;
                        break;
                }
                user.setToken(map.get("token"))
                            .setPlatform(pfCode)
                            .save(appContext);

                if (callback != null) {
                    callback.onOauthComplete(map);
                }
            }

            @Override
            public void onOauthError(String s) {
                if (callback != null) {
                    callback.onOauthError(s);
                }
            }

            @Override
            public void onOauthCancel() {
                if (callback != null) {
                    callback.onOauthCancel();
                }
            }
        });
    }

    /**
     * Without a usable oauth map, the stored account supplies the token and, if platform is null,
     * the platform. Any stored platform other than QQ maps to SINA.
     */
    private static void loginWithOauth(com.umeng.socialize.bean.SHARE_MEDIA platform, Map<String, String> map, final LoginListener listener) {
        String token = null, extras = null;

        // Fall back to the stored account when no fresh oauth result is available
        if (platform == null || map == null || TextUtils.isEmpty(map.get("token"))) {

            UserAccount user = getUserAccount(appContext);
            if (user != null) {

                if (platform == null) {
                    if (user.getPlatform() == PLATFORM_QQ) {
                        platform = com.umeng.socialize.bean.SHARE_MEDIA.QQ;
                    } else {
                        platform = com.umeng.socialize.bean.SHARE_MEDIA.SINA;
                    }
                }

                token = user.getToken();
            }
        }

        // The openid only exists in a fresh oauth result; it is passed as extras for WeChat only.
        if (map != null) {
            token = map.get("token");
            extras = map.get("openid");
        }

        Subscriber<PBAboutUser.PBUserLoginResult> subscriber = new Subscriber<PBAboutUser.PBUserLoginResult>() {
            @Override
            public void onCompleted() {
                autoLoginInProgress = false;
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.error(TAG, "LoginWithOauth ERROR:" + throwable.getMessage());
                if (listener != null) {
                    listener.onError2(throwable.getMessage());
                }
            }

            @Override
            public void onNext(PBAboutUser.PBUserLoginResult pbUserLoginResult) {
                onLoginResult(pbUserLoginResult, listener);
            }
        };

        String deviceId = AppSettings.getDeviceToken(JieCaoApplication.getContext());
        try {
            // Platforms other than QQ, WEIXIN and SINA send no request, and the listener is never
            // called. Exceptions here are only printed.
            switch (platform) {
                case QQ:
                    AuthApi.loginWithQQ(token, deviceId).subscribe(subscriber);
                    break;
                case WEIXIN:
                    AuthApi.loginWithWechat(token, extras, deviceId).subscribe(subscriber);
                    break;
                case SINA:
                    AuthApi.loginWithSina(token, deviceId).subscribe(subscriber);
                    break;
                default:
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saving sets the static cookie, then the profile is cached and chat login starts, all before
     * onSuccess2. onSuccess2 can fire before onChatLoginSuccess. A null result or missing jcdata
     * calls no listener method.
     */
    private static void onLoginResult(PBAboutUser.PBUserLoginResult pbUserLoginResult, final LoginListener listener) {
        if (pbUserLoginResult != null) {
            PBAboutUser.PBUserDetailInfo data = pbUserLoginResult.getJcdata();
            if (data != null) {
                UserAccount user = getUserAccount(appContext);
                user.setName(data.getNickname())
                        .setIcon(data.getIcon())
                        .setChatUid(data.getChatUserId())
                        .setChatPassword(data.getChatPassword())
                        .setCookie(TOKEN_KEY + "=\"" + data.getJcToken() + "\"")//保存登录cookie
                        .setHttpsToken(data.getJcHttpsToken())
                        .setUid(data.getEncodedUserId())
                        .save(appContext);

                UserProfile up = UserProfile.fromDetailInfo(data);
                UserManager.getInstance(appContext).saveUser(data.getEncodedUserId(), data);
                loginEaseMob(user, listener);
                if (listener != null) {
                    listener.onSuccess2(data.getEncodedUserId());
                }

                // Without an avatar the user is sent to profile editing. The boolean extras are
                // the force-logout flag and whether getIsNewUser() is 1. NEW_TASK is required
                // because the activity starts from a non-activity context.
                if (up.avatar == null || TextUtils.isEmpty(up.avatar)) {
                    Intent intent = new Intent(appContext, UserProfileEditActivity.class);
                    intent.putExtra("ExtraForceLogoutIfNotSaveProfile", true);
                    intent.putExtra("ExtraUserProfile", data.getIsNewUser() == 1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                }
            }
        }
    }

    /**
     * Runs the SDK oauth, then the server login with its token. Cancel maps to onCancel and SDK
     * errors map to onError2.
     */
    public static void loginWithPlatform(ShareUtil shareUtil, final com.umeng.socialize.bean.SHARE_MEDIA platform,
                                         final LoginListener listener) {

        loginWithSdk(shareUtil, platform, new ShareUtil.OauthCallback() {
            @Override
            public void onOauthComplete(Map<String, String> map) {
                loginWithOauth(platform, map, listener);
            }

            @Override
            public void onOauthError(String s) {
                Logger.error(TAG, s);
                if (listener != null) {
                    listener.onError2(s);
                }
            }

            @Override
            public void onOauthCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public static ErrorHandler getErrorHandler() {
        return httpErrorHandler;
    }

    /**
     * Inspects the status only when a response exists, and returns the same error so callers still
     * see the failure.
     */
    private static ErrorHandler httpErrorHandler =
            new ErrorHandler() {
                @Override
                public Throwable handleError(RetrofitError cause) {
                    Response r = cause != null ? cause.getResponse() : null;
                    if (r != null) {
                        Logger.error(TAG, cause.getMessage());
                        handleHttpStatus(r.getStatus());
                    }

                    return cause;
                }
            };


    /**
     * Returns silently when no chat manager is available. Success persists chat_logined=true;
     * errors reach onError2 as "code:message".
     */
    public static void loginEaseMob(final UserAccount account, final LoginListener listener) {

        EMChatManager chatManager = EMChatManager.getInstance();
        if (chatManager == null) return;

        EMCallBack callback =
                new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        Logger.info(TAG, "EM CHAT LOGIN SUCCESS!");
                        account.setChatLogined(appContext, true);

                        if (listener != null) {
                            listener.onChatLoginSuccess(account.getChatUid());
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        Logger.info(TAG, "EM CHAT LOGIN Error!code:" + i + ",msg:" + s);
                        if (listener != null) {
                            listener.onError2(i + ":" + s);
                        }
                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }
                };

        chatManager.login(account.getChatUid(), account.getChatPassword(), callback);
    }

    /**
     * Mutable, with chained setters. Changes reach preferences only on save(), except the cookie
     * (see setCookie).
     */
    public static class UserAccount {
        private String token;
        private String cookie;
        private String uid;
        private String icon;
        private String name;

        private int platform;
        private String chatUid;
        private String chatPassword;
        private String chatSession;
        private String httpsToken;

        public UserAccount(String token, String cookie, String uid, String icon, String name, int platform) {
            this.token = token;
            this.cookie = cookie;
            this.uid = uid;
            this.icon = icon;
            this.name = name;
            this.platform = platform;
        }

        /**
         * Name, icon, chat fields and httpsToken are not required.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(cookie) && !TextUtils.isEmpty(uid);
        }

        public String getUid() {
            return uid;
        }
        public UserAccount setUid(String uid) {
            this.uid = uid;
            return this;
        }
        public UserAccount setIcon(String icon) {
            this.icon = icon;
            return this;
        }
        public UserAccount setName(String name) {
            this.name = name;
            return this;
        }
        public String getIcon() {
            return icon;
        }
        public String getName() {
            return name;
        }
        public UserAccount setCookie(String cookie) {
            this.cookie = cookie;
            // Makes isLoggedIn reflect this cookie immediately, even if save() is never called.
            AccountManager2.cookie = this.cookie;
            return this;
        }
        public String getCookie() {
            return cookie;
        }
        public UserAccount setToken(String token) {
            this.token = token;
            return this;
        }
        public UserAccount setPlatform(int platform) {
            this.platform = platform;
            return this;
        }
        public int getPlatform() {
            return platform;
        }
        public String getToken() {
            return token;
        }
        public UserAccount setChatUid(String uid) {
            this.chatUid = uid;
            return this;
        }
        public UserAccount setChatPassword(String pwd) {
            this.chatPassword = pwd;
            return this;
        }
        public String getChatUid() {
            return chatUid;
        }

        public UserAccount setHttpsToken(String httpsToken) {
            this.httpsToken = httpsToken;
            return this;
        }

        public String getChatPassword() {
            return chatPassword;
        }

        /**
         * Goes through saveUser, so every save also triggers a device-token upload.
         */
        public void save(Context context) {
            saveUser(context, token, cookie, uid, icon, name, platform, chatUid, chatPassword, httpsToken);
        }

        /**
         * The flag lives in the account preferences, so clearAccount resets it too.
         */
        public boolean isChatLogined(Context context) {
            final String ChatLogined = "chat_logined";
            return context.getSharedPreferences("jiecao_account", Context.MODE_PRIVATE).getBoolean(ChatLogined, false);
        }

        public void setChatLogined(Context context, boolean logined) {
            final String ChatLogined = "chat_logined";
            context.getSharedPreferences("jiecao_account", Context.MODE_PRIVATE).edit().putBoolean(ChatLogined, logined).apply();
        }

        @Override
        public String toString() {
            // Leaves out token, cookie and chat password, because getUserAccount logs this string.
            return "User: uid = " + uid + ", icon = " + icon + ", platform = " + platform + ",chatUid = " + chatUid;
        }
    }
}
