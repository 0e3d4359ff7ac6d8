/*
 * Declares the Retrofit 1 HTTP endpoints the app calls, with paths relative to a host. RestPool
 * turns it into live clients, each with its own host (apiHost, ugcHost or streamHost), cookie
 * header and protobuf converter, so the result of a call depends on which service instance is
 * used. Methods that take a Callback run asynchronously and return void. Methods that return a
 * protobuf type block the calling thread until the response is decoded. Observable methods issue
 * the request only when subscribed. Listing calls take a cursor (time, hot_grade or beginId), an
 * is_after flag and a size.
 */
package com.zallemex.news.jiecaonews.rest;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutArticle;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutComment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutPicUpload;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSeries;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCTopic;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;
import com.zallemex.news.jiecaonews.pojo.ServerConfig;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import rx.Observable;

public interface JiecaoService {

    /**
     * The platform argument fills the {platform} path segment, access_token goes in the form body,
     * and the callback receives the raw Response without conversion.
     */
    @FormUrlEncoded
    @POST("/client/user/{platform}")
    void login(@Path("platform") String platform,
               @Field("access_token") String accessToken,
               Callback<Response> callback);

    /**
     * 根据时间戳获取消息列表
     */
    @FormUrlEncoded
    @POST("/client/msg/listForVideoApp.pb")
    PBAboutMsg.PBMsgs getMessages(@Field("time") String time, @Field("is_after") String isAfter,
                                  @Field("size") int size,
                                  @Field("version") int isFilteredMsg);

    /**
     * clear message
     */
    @FormUrlEncoded
    @POST("/client/msg/cls.pb")
    void clearMessages(@Field("id") long msgId, Callback<PBAboutStatus.PBCommonStatus> callback);


    /**
     * No form fields are sent; since the callback type is Retrofit's Response, the body reaches
     * the caller undecoded.
     */
    @POST("/client/msg/num.pb")
    void getMessageCount(Callback<Response> callback);

    /**
     * Sends the push registration token and the unreg int as form fields; the outcome arrives in
     * the callback as a decoded common status.
     */
    @FormUrlEncoded
    @POST("/client/device/up_android_token.do")
    void uploadDeviceToken(@Field("device_token") String deviceToken, @Field("unreg") int unreg,
                           Callback<PBAboutStatus.PBCommonStatus> callback);

    /**
     * 删除评论
     */
    @FormUrlEncoded
    @POST("/client/cmt/del.pb")
    void deleteComment(@Field("cmt_id") long commentId,
                       Callback<PBAboutStatus.PBCommonStatus> callback);


    /**
     * Posts with an empty body and blocks until the feed list is decoded.
     */
    @POST("/client/article/fapp.pb")
    PBAboutFeedArticle.PBFeedArticles fetchFeedAdAppList();

    /**
     * Same path as the sid variant of fetchSeriesList below, but without the sid field; the
     * version argument is sent under the form name ed.
     */
    @FormUrlEncoded
    @POST("/client/article/fls.pb")
    PBAboutFeedArticle.PBFeedArticles fetchHandedpickFeedList(
            @Field("time") String time,
            @Field("is_after") String isAfter,
            @Field("size") int size, @Field("types") String types, @Field("ed")String version);

    /**
     * Differs from fetchHandedpickFeedList only by the extra sid field; the name is shared with
     * the no-argument fetchSeriesList, which reads series/list.pb.
     */
    @FormUrlEncoded
    @POST("/client/article/fls.pb")
    PBAboutFeedArticle.PBFeedArticles fetchSeriesList(@Field("time") String time,
                                                      @Field("is_after") String isAfter,
                                                      @Field("size") int size,
                                                      @Field("types") String types,
                                                      @Field("sid") String sid, @Field("ed")String version);

    /**
     * Pages by a numeric beginId instead of a time string, and sends no types or version field.
     */
    @FormUrlEncoded
    @POST("/client/hot.pb")
    PBAboutFeedArticle.PBFeedArticles fetchRankFeedList(@Field("beginId") long beginId,
                                                        @Field("is_after") String isAfter,
                                                        @Field("size") int size);

    /**
     * 获取最新文章
     */
    @FormUrlEncoded
    @POST("/client/article/new.pb")
    PBAboutArticle.PBArticles fetchLatestArticles(@Field("time") String time,
                                                  @Field("is_after") String isAfter,
                                                  @Field("size") int size,
                                                  @Field("types") String types,
                                                  @Field("pre") String pre,
                                                  @Field("ed")String version);

    /**
     * 获取热门文章
     */
    @FormUrlEncoded
    @POST("/client/article/hot.pb")
    PBAboutArticle.PBArticles fetchHotArticles(@Field("hot_grade") String hotGrade,
                                               @Field("is_after") String isAfter,
                                               @Field("size") String size,
                                               @Field("types") String types,
                                               @Field("pre") String pre);

    /**
     * Overload of the hot-article call that also sends sid; size travels as a String here, unlike
     * the int used by the feed calls.
     */
    @FormUrlEncoded
    @POST("/client/article/hot.pb")
    PBAboutArticle.PBArticles fetchHotArticles(@Field("hot_grade") String hotGrade,
                                               @Field("is_after") String isAfter,
                                               @Field("size") String size,
                                               @Field("types") String types,
                                               @Field("pre") String pre,
                                               @Field("sid") String sid);

    /**
     * 获取文章列表
     */
    @GET("/client/article/list.pb")
    PBAboutArticle.PBArticles fetchArticles(@QueryMap Map<String, String> params);

    /**
     * Form-encoded POST to the same list.pb path that the QueryMap overload reads with GET; the
     * sid overload below adds one field.
     */
    @FormUrlEncoded
    @POST("/client/article/list.pb")
    PBAboutArticle.PBArticles fetchArticles(@Field("time") String time,
                                            @Field("is_after") String isAfter,
                                            @Field("size") String size,
                                            @Field("types") String types,
                                            @Field("pre") String pre);

    /**
     * 获取系列文章（sid）
     */
    @FormUrlEncoded
    @POST("/client/article/list.pb")
    PBAboutArticle.PBArticles fetchArticles(@Field("time") String time,
                                            @Field("is_after") String isAfter,
                                            @Field("size") String size,
                                            @Field("types") String types,
                                            @Field("pre") String pre,
                                            @Field("sid") String sid);

    /**
     * 获取某篇文章的评论
     */
    @FormUrlEncoded
    @POST("/client/cmt/ls.pb")
    PBAboutComment.PBComments fetchCommentList(@Field("time") String time,
                                               @Field("is_after") String isAfter,
                                               @Field("size") int size,
                                               @Field("art_id") String artId);

    /**
     * Hands the callback the raw Response, so the body never goes through the protobuf converter.
     */
    @Deprecated
    @FormUrlEncoded
    @POST("/client/cmt/pre_cmt.htm")
    void fetchTopComments(@Field("art_id") String artId,
                          Callback<Response> callback);

    /**
     * 发表评论
     */
    @Deprecated
    @FormUrlEncoded
    @POST("/client/cmt/add.pb")
    PBAboutStatus.PBCommonStatus postComment(@Field("art_id") String articleId,
                                             @Field("content") String content);

    /**
     * 发表评论
     *
     * @param articleId 文章 ID
     * @param content   评论内容
     * @param userId    用户ID
     */
    @FormUrlEncoded
    @POST("/client/cmt/add.pb")
    PBAboutStatus.PBCommonStatus postComment(@Field("art_id") String articleId,
                                             @Field("content") String content,
                                             @Field("uid") String userId,
                                             @Field("anon") int anonymous,
                                             @Field("cmt_id") String parentId,
                                             @Field("pos") int position);

    /**
     * Async GET without parameters; the topic list reaches the callback already decoded.
     */
    @GET("/topic/ls")
    void getTopics(Callback<PBAboutUGCTopic.PBUGCTopicResponse> callback);

    /**
     * 将文章添加到收藏列表
     *
     * @param articleId 文章 Id
     */
    @FormUrlEncoded
    @POST("/client/col/add.pb")
    PBAboutStatus.PBCommonStatus collectArticle(@Field("id") String articleId);

    /**
     * 系列列表
     */
    @GET("/client/series/list.pb")
    PBAboutSeries.PBSeriesList fetchSeriesList();

    /**
     * 系列 sub 订阅
     *
     * @param sid 系列 ID
     */
    @FormUrlEncoded
    @POST("/client/series/sub.pb")
    PBAboutStatus.PBCommonStatus subscribeSeries(@Field("sid") long sid);

    /**
     * Counterpart of subscribeSeries: same sid field, unsub path, and a blocking call that returns
     * the common status.
     */
    @FormUrlEncoded
    @POST("/client/series/unsub.pb")
    PBAboutStatus.PBCommonStatus unsubscribeSeries(@Field("sid") long sid);

    /**
     * 从收藏列表中移除文章
     *
     * @param articleId 文章 ID
     */
    @FormUrlEncoded
    @POST("/client/col/del.pb")
    PBAboutStatus.PBCommonStatus uncollectArticle(@Field("id") String articleId);

    /**
     * 获取时光机触发
     *
     * @return 文章
     */
    @POST("/client/article/thru.pb")
    PBAboutArticle.PBArticle takeTimeMachine();

    /**
     * Nothing is sent until the returned Observable is subscribed.
     */
    @GET("/moments/fugcnum")
    Observable<PBAboutUGCMoment.PBUGCNumResponse> fetchFollowUgcUpdatedNum();

    /**
     * Every map entry becomes one form field, so the caller supplies the full field set; the call
     * blocks until the moment response is decoded.
     */
    @FormUrlEncoded @POST("/moments/create")
    PBAboutUGCMoment.PBUGCMomentResponse publishUgcContent(@retrofit.http.FieldMap Map<String, String> params);

    /**
     * The moment UUID is placed in the URL path, while uri, thum and md5 go as form fields.
     */
    @FormUrlEncoded
    @POST("/moments/put/{moment_uuid}")
    PBAboutUGCMoment.PBUGCMomentResponse updateUgcServer(@Path("moment_uuid") String momentUuid,
                                                         @Field("uri") String uri,
                                                         @Field("thum") String thum, @Field("md5") String md5);

    /**
     * 用户个人信息头像
     */
    @Multipart
    @POST("/pic/v1/upload/avatar.pb")
    PBAboutPicUpload.PBPicUploadResult uploadUserProfileAvatar(
            @Part("avatar") TypedFile photo);

    /**
     * Multipart body with the photo file and two text parts, md5_ugc_pic and ugc_id; RestPool
     * builds a separate image-upload service with a 30 s connect and 2 min read timeout.
     */
    @Multipart
    @POST("/pic/v1/upload/ugc.pb")
    PBAboutPicUpload.PBPicUploadResult uploadUgcPhoto(@Part("ugc_pic") TypedFile photo,
                                                      @Part("md5_ugc_pic") TypedString md5,
                                                      @Part("ugc_id") TypedString uUid);

    /**
     * 上传用户信息
     */
    @FormUrlEncoded @POST("/user/v1/profile/{uid}.pb")
    PBAboutStatus.PBCommonStatus uploadUserProfileInfo(@Path("uid") String uid,
                                                       @retrofit.http.FieldMap Map<String, String> params);

    /**
     * The user ID is substituted into the path; this is a blocking GET that returns the decoded
     * user response.
     */
    @GET("/user/v1/profileinfo/{user_id}.pb")
    PBAboutUser.PBUserResponse fetchUserProfile(@Path("user_id") String userId);


    /**
     * Weibo login
     */
    @FormUrlEncoded
    @POST("/user/v1/auth/sinal.pb")
    void loginWithSinaOauth(@Field("access_token") String accessToken,
                            @Field("device_token") String deviceToken,
                            Callback<PBAboutUser.PBUserLoginResult> callBack);

    /**
     * WeiXin login
     */
    @FormUrlEncoded
    @POST("/user/v1/auth/wechat.pb")
    void loginWithWeixinOauth(@Field("access_token") String accessToken,
                              @Field("openid") String openid,
                              @Field("device_token") String deviceToken,
                              Callback<PBAboutUser.PBUserLoginResult> callBack);

    /**
     * QQ login
     */
    @FormUrlEncoded
    @POST("/user/v1/auth/qql.pb")
    void loginWithQQOauth(@Field("access_token") String accessToken,
                          @Field("device_token") String deviceToken,
                          Callback<PBAboutUser.PBUserLoginResult> callBack);


    /**
     * Posts to a separate reward path, using the field names artid and rewardid rather than the
     * art_id and cmt_id used by postComment.
     */
    @FormUrlEncoded
    @POST("/client/cmt/reward/add.pb")
    PBAboutStatus.PBCommonStatus postPgcRewardComment(@Field("artid") String articleId,
                                                      @Field("content") String content,
                                                      @Field("anon") int anonymous,
                                                      @Field("rewardid") String rewardId);

    /**
     * Every map entry is appended as a query parameter, and the GET runs only when the Observable
     * is subscribed.
     */
    @GET("/jump/v2")
    Observable<ServerConfig> getSpringBoardSite(@QueryMap Map<String, String> params);

}
