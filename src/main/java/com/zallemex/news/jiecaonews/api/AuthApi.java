/*
 * Exchanges a third-party access token for a login result. Each public method builds a form POST
 * to its own path under AppConfig.userHost and passes the request to fetchLoginResult, which runs
 * it through HttpExecutor and parses the returned bytes as a PBUserLoginResult. The QQ and Sina
 * variants send access_token and device_token; the WeChat variant also sends openid. Results and
 * errors are delivered on the Android main thread.
 */
package com.zallemex.news.jiecaonews.api;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserLoginResult;
import com.zallemex.news.jiecaonews.util.HttpExecutor;
import com.squareup.okhttp.Request;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorThrowable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AuthApi {

    public static Observable<PBUserLoginResult> loginWithQQ(String accessToken, String deviceToken) {
        String url = AppConfig.userHost + "user/auth/qql";
        Request request = new HttpExecutor.RequestBuilder()
                .url(url)
                .addParam("access_token", accessToken)
                .addParam("device_token", deviceToken)
                .buildPost();
        return fetchLoginResult(request);
    }

    public static Observable<PBUserLoginResult> loginWithSina(String accessToken, String deviceToken) {
        String url = AppConfig.userHost + "user/auth/sinal";
        Request request = new HttpExecutor.RequestBuilder()
                .url(url)
                .addParam("access_token", accessToken)
                .addParam("device_token", deviceToken)
                .buildPost();
        return fetchLoginResult(request);
    }

    /**
     * WeChat login needs openid alongside the token, so unlike the other two methods it takes
     * three arguments and adds a third form field before device_token.
     */
    public static Observable<PBUserLoginResult> loginWithWechat(String accessToken, String openId, String deviceToken) {
        String url = AppConfig.userHost + "user/auth/wechat";
        Request request = new HttpExecutor.RequestBuilder()
                .url(url)
                .addParam("access_token", accessToken)
                .addParam("openid", openId)
                .addParam("device_token", deviceToken)
                .buildPost();
        return fetchLoginResult(request);
    }

    /**
     * Subscription happens on the io scheduler, but map comes after observeOn, so the protobuf
     * parse itself runs on the main thread. A parse failure is thrown from map as an
     * OnErrorThrowable with the message attached as last cause, so it reaches the subscriber's
     * onError instead of escaping to the caller.
     */
    private static Observable<PBUserLoginResult> fetchLoginResult(Request request) {
        return HttpExecutor.getInstance().execute(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBUserLoginResult>() {
                    @Override
                    public PBUserLoginResult call(byte[] bytes) {
                        try {
                            PBUserLoginResult loginResult = PBUserLoginResult.parseFrom(bytes);
                            return loginResult;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "UserLoginResult parse failed!"));
                        }
                    }
                });
    }
}
