/*
 * Posts either a comment or a reward comment on a background thread and reports the outcome to an
 * optional Retrofit callback. The caller sets fields through chained setters, sets the callback,
 * and executes with one Integer, TYPE_COMMENT or TYPE_REWARD, which picks the API call. An
 * exception or an unknown type yields null, which the callback receives as failure(null).
 */
package com.zallemex.news.jiecaonews.subscribe;

import android.content.Context;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;

import retrofit.Callback;

public class SendCommentTask extends TimeoutTask {

    /**
     * Passed as the first execute parameter. TYPE_COMMENT sends replyTo, location and sourceType,
     * while TYPE_REWARD sends rewardId instead.
     */
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_REWARD = 2;
    
    private String articleId;
    private String content;
    private String replyTo;
    private boolean anonymous;
    private String location;
    private int sourceType;
    private Callback<PBAboutStatus.PBCommonStatus> callback;
    Context context;
    //用户长按后发送评论时 增加统计项
    private boolean fromLongClick;
    
    //从答谢弹出的评论则需要设置此id
    private String rewardId;
    
    public SendCommentTask(Context context) {
        super();
        this.context = context;
    }
    public SendCommentTask setArticleId(String articleId) {
        this.articleId = articleId;
        return this;
    }
    public SendCommentTask setContent(String content) {
        this.content = content;
        return this;
    }
    public SendCommentTask setReplyTo(String replyTo) {
        this.replyTo = replyTo;
        return this;
    }
    public SendCommentTask setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
        return this;
    }
    public SendCommentTask setLocation(String location) {
        this.location = location;
        return this;
    }
    
    public SendCommentTask setSourceType(int sourceType) {
        this.sourceType = sourceType;
        return this;
    }
    
    public SendCommentTask setFromLongClick(boolean fromLongClick) {
        this.fromLongClick = fromLongClick;
        return this;
    }
    
    public SendCommentTask setRewardId(String rewardId) {
        this.rewardId = rewardId;
        return this;
    }
    /**
     * Returns void, unlike the other setters, so it must be called as a separate statement after
     * the chain.
     */
    public void setCallback(Callback<PBAboutStatus.PBCommonStatus> callback) {
        this.callback = callback;
    }       
    @Override
    protected Object doInBackground(Object[] params) {
        return sendInBackground((Integer[])params);
    }

    protected PBAboutStatus.PBCommonStatus sendInBackground(Integer... params) {
        try {
            // Only params[0] is read, and anonymous is sent as 1 or 0. A type other than the two
            // constants falls through to return null.
            if(params[0] == TYPE_COMMENT)
            return RestPool.getApiService().postComment(articleId, content, replyTo,
                    anonymous ? 1 : 0, location, sourceType);
            else if(params[0] == TYPE_REWARD)
            return RestPool.getApiService().postPgcRewardComment(articleId, content,
                    anonymous ? 1 : 0, rewardId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    protected void onPostExecute(Object result) {
        handleResult((PBAboutStatus.PBCommonStatus) result);
    }

    protected void handleResult(PBAboutStatus.PBCommonStatus result) {
        // Without a callback the result is dropped and no analytics event is logged. Any non-null
        // result counts as success, whatever its status; the long-click event is logged only for
        // status 0 when a context is set.
        if (callback != null) {
            if (result != null) {
                if (result.getStatus() == 0 && context != null) {
                    if (fromLongClick) {
                        AnalyticsEvents.logEvent(context, "sendDanmuSuccessByLongClick"); // 增加统计
                    }
                }
                callback.success(result, null);
            } else {
                callback.failure(null);
            }
        }
    }    
}
