/*
 * Social and account calls against AppConfig.userHost. Nearly every public method builds a Request
 * from one of the path constants, usually with a user id appended, then runs it through
 * HttpExecutor, moves delivery to the main thread with observeOn, and maps the bytes into a
 * protobuf message. A parse exception becomes an OnErrorThrowable that reaches onError. These
 * methods add no subscribeOn themselves. getUserDetail differs: it calls the REST service
 * synchronously inside Observable.create on the io scheduler and checks the status code itself.
 */
package com.zallemex.news.jiecaonews.api;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutInvitation.PBInvitationResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus.PBCommonStatus;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus.PBUGCStatus;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserDetailInfo;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserResponse;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.HttpExecutor;
import com.zallemex.news.jiecaonews.util.exception.ApiException;
import com.zallemex.news.jiecaonews.util.exception.EmptyDataException;
import com.squareup.okhttp.Request;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorThrowable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UserApi {


    /**
     * Paths ending in a slash expect a user id appended directly. For example, FOLLOW_PATH with
     * "42" gives userHost + "users/follow/42".
     */
    private static final String FOLLOW_PATH = "users/follow/";

    private static final String FOLLOW_CANCEL_PATH = "users/follow/cancel/";

    private static final String FOLLOW_LIST_PATH = "users/follow/list/";

    private static final String FANS_PATH = "users/fans/";

    /**
     * No trailing slash: requested as the complete path, with nothing appended.
     */
    public static final String RECOMMEND_PATH = "users/recommend";

    public static final String ADD_TO_BLACKLIST_PATH = "users/addToBlacklist/";

    public static final String REMOVE_FROM_BLACKLIST_PATH = "users/removeFromBlacklist/";

    /**
     * Also used without an id; getBlackList may add a time query string directly after it.
     */
    public static final String BLACKLIST_PATH = "users/blackList";

    public static final String INFORM_PATH = "users/inform/";

    /**
     * Lives under "tasks" rather than "users", but is still resolved against userHost.
     */
    public static final String INVITE_PATH = "tasks/invite";

    /**
     * Follows the given user with a GET. The PBUGCStatus is emitted without inspection, so the
     * caller decides whether the follow succeeded.
     */
    public static Observable<PBUGCStatus> follow(String userId) {
        Request request = new HttpExecutor.RequestBuilder()
                .url(AppConfig.userHost + FOLLOW_PATH + userId)
                .buildGet();
        return HttpExecutor.getInstance()
                .execute(request).observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBUGCStatus>() {
                    @Override
                    public PBUGCStatus call(byte[] bytes) {
                        try {
                            PBUGCStatus status = PBUGCStatus.parseFrom(bytes);
                            return status;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBAboutUGCStatus" +
                                    ".PBUGCStatu parse " +
                                    "failed(from UserApi" +
                                    ".follow(...))!"));
                        }
                    }
                });
    }

    /**
     * Same request shape as follow, on FOLLOW_CANCEL_PATH instead; the two differ only in the path
     * segment before the id.
     */
    public static Observable<PBUGCStatus> unfollow(String userId) {
        Request request = new HttpExecutor.RequestBuilder()
                .url(AppConfig.userHost + FOLLOW_CANCEL_PATH + userId)
                .buildGet();
        return HttpExecutor.getInstance()
                .execute(request).observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBUGCStatus>() {
                    @Override
                    public PBUGCStatus call(byte[] bytes) {
                        try {
                            PBUGCStatus status = PBUGCStatus.parseFrom(bytes);
                            return status;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBAboutUGCStatus" +
                                    ".PBUGCStatu " +
                                    "parse failed(from " +
                                    "UserApi.unfollow(...))!"));
                        }
                    }
                });
    }

    /**
     * The time and size values are sent as decimal strings: for example, time 1500 and size 20
     * become "1500" and "20". The whole PBUserResponse is emitted for the caller to read.
     */
    public static Observable<PBUserResponse> getFollowList(String userId, long time, int size) {
        Request r = new HttpExecutor.RequestBuilder()
                .url(AppConfig.userHost + FOLLOW_LIST_PATH + userId)
                .addParam("time", String.valueOf(time))
                .addParam("size", String.valueOf(size))
                .buildGet();
        return HttpExecutor.getInstance().execute(r).observeOn(AndroidSchedulers.mainThread()).
                map(new Func1<byte[], PBUserResponse>() {
                    @Override
                    public PBUserResponse call(byte[] bytes) {
                        try {
                            PBUserResponse status = PBUserResponse.parseFrom(bytes);
                            return status;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBAboutUser" +
                                    ".PBUserResponse " +
                                    "parse failed(from " +
                                    "UserApi.followList(" +
                                    "...))!"));
                        }
                    }
                });
    }

    /**
     * Mirrors getFollowList with FANS_PATH. Both send the same time and size parameters and parse
     * to PBUserResponse.
     */
    public static Observable<PBUserResponse> getFansList(String userId, long time, int size) {
        Request r = new HttpExecutor.RequestBuilder()
                .url(AppConfig.userHost + FANS_PATH + userId)
                .addParam("time", String.valueOf(time))
                .addParam("size", String.valueOf(size))
                .buildGet();
        return HttpExecutor.getInstance().execute(r).observeOn(AndroidSchedulers.mainThread()).
                map(new Func1<byte[], PBUserResponse>() {
                    @Override
                    public PBUserResponse call(byte[] bytes) {
                        try {
                            PBUserResponse status = PBUserResponse.parseFrom(bytes);
                            return status;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBAboutUser" +
                                    ".PBUserResponse " +
                                    "parse failed(from " +
                                    "UserApi" +
                                    ".followerList(...))!"));
                        }
                    }
                });
    }

    /**
     * Takes no id: RECOMMEND_PATH is requested as is, and the whole PBUserResponse is emitted.
     */
    public static Observable<PBUserResponse> getRecommendedUsers() {
        Request r = new HttpExecutor.RequestBuilder()
                .url(AppConfig.userHost + RECOMMEND_PATH)
                .buildGet();
        return HttpExecutor.getInstance().execute(r).observeOn(AndroidSchedulers.mainThread()).
                map(new Func1<byte[], PBUserResponse>() {
                    @Override
                    public PBUserResponse call(byte[] bytes) {
                        try {
                            PBUserResponse status = PBUserResponse.parseFrom(bytes);
                            return status;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBAboutUser" +
                                    ".PBUserResponse " +
                                    "parse failed(from " +
                                    "UserApi" +
                                    ".recommendFollows" +
                                    "(...))!"));
                        }
                    }
                });
    }

    /**
     * userId is final because the anonymous OnSubscribe reads it at subscription time, not when
     * this method returns. The raw OnSubscribe type is why call receives an Object that must be
     * cast.
     */
    public static Observable<PBUserDetailInfo> getUserDetail(final String userId) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                Subscriber<? super PBUserDetailInfo> subscriber = (Subscriber<? super PBUserDetailInfo>) o;
                emitUserDetail(subscriber);
            }

            public void emitUserDetail(Subscriber<? super PBUserDetailInfo> subscriber) {
                // fetchUserProfile is called synchronously, so this line blocks whatever thread
                // runs it. The trailing subscribeOn(Schedulers.io()) keeps that off the caller's
                // thread. Nothing moves delivery back to the main thread, so onNext and onError
                // arrive on an io thread.
                PBUserResponse httpResponse = RestPool.getApiService().fetchUserProfile(userId);
                // There are three outcomes. Success with data emits the first user. Success with
                // no entries signals EmptyDataException. A null response or a non-zero status code
                // signals ApiException.
                if (httpResponse != null && httpResponse.getStatus().getCode() == 0) {
                    // Each signal is guarded by isUnsubscribed, so a subscriber that left during
                    // the blocking fetch receives nothing.
                    if (!subscriber.isUnsubscribed()) {
                        if (httpResponse.getJcdataCount() > 0) {
                            subscriber.onNext(httpResponse.getJcdata(0));
                        } else {
                            subscriber.onError(new EmptyDataException("No valid PBUserDetailInfo"));
                        }
                    }
                } else {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new ApiException("PbUserDetailInfo is null."));
                    }
                }
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onCompleted();
                }
            }

        }).subscribeOn(Schedulers.io());
    }

    /**
     * Returns raw bytes with io subscription and main-thread delivery both applied, so a caller
     * would only need to add its own parsing step.
     */
    private static Observable<byte[]> executeRequest(Request request) {
        return HttpExecutor.getInstance().execute(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Blacklisting uses a GET and parses the reply as PBCommonStatus, not the PBUGCStatus that the
     * follow calls return.
     */
    public static Observable<PBCommonStatus> addToBlacklist(String userId) {
        Request request = new HttpExecutor.RequestBuilder()
                .url(AppConfig.userHost + ADD_TO_BLACKLIST_PATH + userId)
                .buildGet();
        return HttpExecutor.getInstance()
                .execute(request).observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBCommonStatus>() {
                    @Override
                    public PBCommonStatus call(byte[] bytes) {
                        try {
                            PBCommonStatus status = PBCommonStatus.parseFrom(bytes);
                            return status;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBAboutStatus" +
                                    ".PBCommonStatus " +
                                    "parse failed(from" +
                                    " UserApi.unfollow" +
                                    "(...))!"));
                        }
                    }
                });
    }

    /**
     * Reporting is a POST with no form fields; the user id travels only in the path.
     */
    public static Observable<PBUGCStatus> reportUser(String userId) {
        Request request = new HttpExecutor.RequestBuilder()
                .url(AppConfig.userHost + INFORM_PATH + userId)
                .buildPost();
        return HttpExecutor.getInstance()
                .execute(request).observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBUGCStatus>() {
                    @Override
                    public PBUGCStatus call(byte[] bytes) {
                        try {
                            PBUGCStatus status = PBUGCStatus.parseFrom(bytes);
                            return status;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBAboutUGCStatus" +
                                    ".PBUGCStatus parse" +
                                    " failed(from " +
                                    "UserApi" +
                                    ".reportUser(...))!"));
                        }
                    }
                });
    }

    /**
     * A null time requests the bare list path. Otherwise the value is appended as a hand-built
     * query string: for example, "1700" gives userHost + "users/blackList?time=1700". The
     * parameter is a String, so it is concatenated exactly as given.
     */
    public static Observable<PBUserResponse> getBlackList(String time) {
        Request request = new HttpExecutor.RequestBuilder()
                .url(AppConfig.userHost + BLACKLIST_PATH + (time == null ? "" : "?time=" +
                        time))
                .buildGet();
        return HttpExecutor.getInstance()
                .execute(request).observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBUserResponse>() {
                    @Override
                    public PBUserResponse call(byte[] bytes) {
                        try {
                            PBUserResponse status = PBUserResponse.parseFrom(bytes);
                            return status;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBAboutUser" +
                                    ".PBUserResponse " +
                                    "parse failed(from" +
                                    " UserApi" +
                                    ".getBlackList" +
                                    "(...))!"));
                        }
                    }
                });
    }

    /**
     * Counterpart of addToBlacklist: the same GET and PBCommonStatus parsing, differing only in
     * REMOVE_FROM_BLACKLIST_PATH.
     */
    public static Observable<PBCommonStatus> removeFromBlacklist(String userId) {
        Request request = new HttpExecutor.RequestBuilder()
                .url(AppConfig.userHost + REMOVE_FROM_BLACKLIST_PATH + userId)
                .buildGet();
        return HttpExecutor.getInstance()
                .execute(request).observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBCommonStatus>() {
                    @Override
                    public PBCommonStatus call(byte[] bytes) {
                        try {
                            PBCommonStatus status = PBCommonStatus.parseFrom(bytes);
                            return status;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBAboutStatus" +
                                    ".PBCommonStatus " +
                                    "parse failed(from" +
                                    " UserApi.unfollow" +
                                    "(...))!"));
                        }
                    }
                });
    }

    /**
     * Sends no id or parameters. The whole PBInvitationResponse is emitted, and the caller reads
     * the fields it needs from it.
     */
    public static Observable<PBInvitationResponse> getInviteCode() {
        Request request = new HttpExecutor.RequestBuilder()
                .url(AppConfig.userHost + INVITE_PATH)
                .buildGet();
        return HttpExecutor.getInstance()
                .execute(request).observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBInvitationResponse>() {
                    @Override
                    public PBInvitationResponse call(byte[] bytes) {
                        try {
                            PBInvitationResponse status = PBInvitationResponse.parseFrom(bytes);
                            return status;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBAboutInvitation" +
                                    ".PBInvitation " +
                                    "parse failed(from" +
                                    " UserApi.getInviteCode" +
                                    "(...))!"));
                        }
                    }
                });
    }
}
