/*
 * A comment input bar holding an edit box, an anonymous checkbox and a send button. bind supplies
 * the article that every post reads, and setWebView and setScrollOffset let a post record how far
 * the reader has scrolled. replyTo and replyToComment set the reply target and hint. sendComment
 * then routes to postReply when a target comment id is set, otherwise to postComment, and ends
 * editing. Both posts run a SendCommentTask whose callback logs analytics and forwards to
 * postCallback, either one from setPostCallback or a default built on first use.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.subscribe.SendCommentTask;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.pojo.CommentParams;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

import fm.jiecao.share2.ShareUtil;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BottomBarLayout extends RelativeLayout implements View.OnClickListener {

    private final String tag = BottomBarLayout.class.getSimpleName();

    EditText commentEdit;
    CheckBox anonymousCheck;
    Button sendButton;

    private NewsListItem newsItem;
    /**
     * Character cap applied by the input filter set in onFinishInflate.
     */
    private final int maxLength = 1024;
    /**
     * Created on the first overflow and reused, so repeated hits show the same Toast object.
     */
    private Toast toast;
    private ShareUtil activityHelper;
    /**
     * replyTo fills the name, id and comment id, replyToComment fills only targetCommentId and
     * each clears the other's fields; resetReplyState(false) clears all four.
     */
    private String replyTargetName;
    private String replyTargetId;
    private String replyCommentId;
    private String targetCommentId;
    /**
     * True from focus, a click on the box or a reply call until cancelEditing succeeds; isEditing
     * exposes it.
     */
    private boolean editActive;
    /**
     * Null until setPostCallback supplies one or a post builds the default; it is read when a
     * response arrives, not when the task starts.
     */
    private Callback<PBAboutStatus.PBCommonStatus> postCallback;
    private boolean showAfterPost;
    /**
     * Set from replyTo's flag and cleared by replyToComment; sent with the comment and checked by
     * the default callback.
     */
    private boolean longClickSend;
    private PendingAction pendingAction;
    private WebView webView;
    /**
     * Pixels added to the WebView's scrollY when computing the reading position.
     */
    private int scrollOffset;
    private boolean anonymous = false;
    private int hintResId = R.string.make_comment;

    public BottomBarLayout(Context context) {
        this(context, null);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BottomBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Inflated without a parent and then added with match-parent width and wrap-content
        // height, so these params replace any from the XML root.
        View layoutView = View.inflate(getContext(), R.layout.detail_bottom_bar, null);
        commentEdit = ButterKnife.findById(layoutView, R.id.edt_content);
        anonymousCheck = ButterKnife.findById(layoutView, R.id.cb_comment_anonymous);
        sendButton = ButterKnife.findById(layoutView, R.id.btn_send);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(layoutView, params);
    }


    @Override
    protected void onFinishInflate() {
        // The framework calls this after inflating the view from XML, so listeners are attached
        // only then; the child views already exist because the constructor inflated them.
        super.onFinishInflate();


        sendButton.setOnClickListener(this);
        anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                anonymous = isChecked;
            }
        });

        InputFilter[] filter = {new InputFilter.LengthFilter(maxLength) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Room left after removing the span being replaced: with 1020 chars and 3
                // selected, max is 1024 - 1017 = 7. At 0 or less the toast shows, and the
                // superclass filter still truncates or rejects the input.
                int max = maxLength - (dest.length() - (dend - dstart));
                if (max <= 0) {
                    if (null == toast) {
                        toast = Toast.makeText(getContext(), R.string.max_text_cout_hit, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }

                return super.filter(source, start, end, dest, dstart, dend);
            }
        }};
        commentEdit.setFilters(filter);


        commentEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus or a click marks editing active; resetReplyState(true) keeps any reply
                // target already set.
                if (hasFocus) {
                    resetReplyState(hasFocus);
                    editActive = true;
                }
            }
        });
        commentEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetReplyState(true);
                editActive = true;
            }
        });
    }

    /**
     * Reads newsItem, so bind must have run first.
     */
    private void trackFavorite(boolean fav) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("入口", "文章详情");
        params.put("文章标题", newsItem.getTitle());
        params.put("内容系列", newsItem.getSeriesName());
        params.put("收藏状态", String.valueOf(fav));
        EventTracker.logEventWithMap(getContext(), "PGC_收藏", params);
    }

    public void setCommentEditViewHint(int hintResId) {
        // The stored id is the default hint that resetReplyState and replyTo fall back to.
        this.hintResId = hintResId;
        if (null != commentEdit) {
            commentEdit.setHint(this.hintResId);
        }
    }

    /**
     * Only false clears the reply target and restores the default hint; true, as the focus, click
     * and reply paths pass, leaves everything unchanged.
     */
    private void resetReplyState(boolean first) {
        if (!first) {
            targetCommentId = null;
            replyTargetName = null;
            replyTargetId = null;
            replyCommentId = null;
            commentEdit.setHint(hintResId);
        }
    }

    public boolean isEditing() {
        return editActive;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        // The network check runs before the id switch, so an offline tap shows the error toast and
        // sends nothing.
        if (!NetworkUtil.isNetworkConnected(getContext())) {
            ToastUtils.showNetworkError(getContext());
            return;
        }

        switch (v.getId()) {
            case R.id.btn_send:
                sendComment();
                break;
        }


    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void replyTo(CommentParams params, boolean fromLongClick) {
        // Clearing targetCommentId makes the next send go through postComment. Null params means a
        // top-level comment with the default hint; otherwise the hint names the user being
        // answered.
        targetCommentId = null;
        longClickSend = fromLongClick;
        KeyboardUtils.showKeyboard(commentEdit);
        AnalyticsEvents.logEvent(getContext(), "CLICK_COMMENT");
        String hit;
        if (null == params) {
            replyTargetName = null;
            replyTargetId = null;
            replyCommentId = null;
            hit = getContext().getString(hintResId);
        } else {
            replyTargetName = params.userNickName;
            replyTargetId = params.userId;
            // Sent later as the comment's location.
            replyCommentId = String.valueOf(params.id);
            hit = getContext().getString(R.string.reply_to, replyTargetName);
        }
        commentEdit.setHint(hit);
        commentEdit.requestFocus();
        resetReplyState(true);
        editActive = true;
    }

    public void replyToComment(String reWardId, String name) {
        longClickSend = false;
        replyTargetName = null;
        replyTargetId = null;
        replyCommentId = null;
        // A non-null id routes the next send to postReply. A null name clears the hint instead of
        // restoring the default.
        targetCommentId = reWardId;
        KeyboardUtils.showKeyboard(commentEdit);
        if (name != null) {
            String hint = getContext().getString(R.string.reply_to, name);
            commentEdit.setHint(hint);
        } else {
            commentEdit.setHint(null);
        }
        commentEdit.requestFocus();
        resetReplyState(true);
        editActive = true;

        AnalyticsEvents.logEvent(getContext(), "CLICK_COMMENT");
    }

    public void sendComment() {
        // An invalid account only hides the keyboard. Empty text shows a tip and keeps editing;
        // otherwise the post starts and cancelEditing clears the reply state at once, before any
        // response.
        if (AccountManager2.getUserAccount(getContext()).isValid()) {
            if (TextUtils.isEmpty(commentEdit.getText())) {
                ToastUtils.showTip(getContext(), R.string.no_empty_allowed);
            } else {

                KeyboardUtils.hideKeyboard(commentEdit);

                if (targetCommentId != null) {
                    postReply(targetCommentId);
                } else {
                    postComment();
                }
                cancelEditing();
            }
        } else {
            // The cast requires this view to live in an Activity context.
            KeyboardUtils.hideKeyboard((Activity) getContext());
            KeyboardUtils.hideKeyboard(commentEdit);
        }
    }

    private void postComment() {
        // A callback from setPostCallback takes priority; the default is built only when none was
        // set.
        if (postCallback == null) {
            postCallback = createPostCallback();
        }
        SendCommentTask sendCommentTask = new SendCommentTask(getContext());

        // Needs newsItem from bind. Content is trimmed, the reply user id is sent only when a
        // reply name is present, and the source type is the scroll percentage, -1 without a
        // WebView.
        sendCommentTask.setArticleId(newsItem.getId())
                .setLocation(replyCommentId)
                .setContent(commentEdit.getText().toString().trim())
                .setReplyTo(TextUtils.isEmpty(replyTargetName) ? null : String.valueOf(replyTargetId))
                .setAnonymous(anonymous)
                .setSourceType(getCurrentPositionInWebView())
                .setFromLongClick(longClickSend);


        // Filled before the request and captured, so the callback logs type and anonymity as they
        // were at send time.
        final HashMap<String, String> params = new HashMap<String, String>();
        String type = TextUtils.isEmpty(replyTargetName) ? "评论" : "回复";
        params.put("评论类型", type);
        params.put("是否匿名", String.valueOf(anonymous));
        params.put("文章标题", newsItem.getTitle());
        params.put("内容系列", newsItem.getSeriesName());

        // Success logs analytics before forwarding; failure only forwards, so failed posts are not
        // tracked.
        sendCommentTask.setCallback(new Callback<PBAboutStatus.PBCommonStatus>() {
            @Override
            public void success(PBAboutStatus.PBCommonStatus status, Response response) {
                handleResponse(status, response);
            }

            public void handleResponse(PBAboutStatus.PBCommonStatus status, Response response) {
                trackComment(params);
                // postCallback is read at response time, so a callback set after sending still
                // receives this result.
                postCallback.success(status, response);
            }

            @Override
            public void failure(RetrofitError error) {
                postCallback.failure(error);
            }
        });
        sendCommentTask.executeCompat(new Integer[]{1});
    }

    private void postReply(String rewardId) {
        if (postCallback == null) {
            postCallback = createPostCallback();
        }
        SendCommentTask sendCommentTask = new SendCommentTask(getContext());
        // Unlike postComment, this sends no location, reply user, source type or long-click flag,
        // only the target id.
        sendCommentTask.setArticleId(newsItem.getId())
                .setContent(commentEdit.getText().toString().trim())
                .setAnonymous(anonymous)
                .setRewardId(rewardId);
        final HashMap<String, String> params = new HashMap<String, String>();
        // targetCommentId is set only by replyToComment, which nulls replyTargetName, and replyTo
        // nulls targetCommentId, so here the name is null and the plain comment type is logged.
        String type = TextUtils.isEmpty(replyTargetName) ? "评论" : "回复";
        params.put("评论类型", type);
        params.put("是否匿名", String.valueOf(anonymous));
        params.put("文章标题", newsItem.getTitle());
        params.put("内容系列", newsItem.getSeriesName());
        sendCommentTask.setCallback(new Callback<PBAboutStatus.PBCommonStatus>() {
            @Override
            public void success(PBAboutStatus.PBCommonStatus status, Response response) {
                handleResponse(status, response);
            }

            public void handleResponse(PBAboutStatus.PBCommonStatus status, Response response) {
                trackComment(params);
                postCallback.success(status, response);
            }

            @Override
            public void failure(RetrofitError error) {
                postCallback.failure(error);
            }
        });
        sendCommentTask.executeCompat(new Integer[]{2});
    }

    private void trackComment(HashMap<String, String> params) {
        EventTracker.logEventWithMap(getContext(), "PGC_评论", params);
    }

    private int getCurrentPositionInWebView() {
        int newsArticlePosition = -1;
        if (null != webView) {
            // Scroll position as a percent of the scaled content height. For example, scrollY 500
            // plus offset 100 over a content height of 2000 at scale 1.5 gives 600*100/3000 = 20.
            // Returns -1 with no WebView or before any content has loaded.
            if (webView.getContentHeight() > 0) {
                newsArticlePosition = (int) ((webView.getScrollY() + scrollOffset) * 100 / (webView.getContentHeight() * webView.getScale()));
            }
            Logger.error(tag, "POSITION:" + newsArticlePosition);
        }
        return newsArticlePosition;
    }


    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public void clearInput() {
        commentEdit.setText("");
    }

    private interface PendingAction {
        public void run();
    }


    private Callback<PBAboutStatus.PBCommonStatus> createPostCallback() {
        // Default handling logs the status, records the long-click event when set, and for status
        // 2 hides the keyboard through the Activity. Failure shows the comment-failed tip.
        return new Callback<PBAboutStatus.PBCommonStatus>() {
            @Override
            public void success(PBAboutStatus.PBCommonStatus status, Response response) {
                handleResponse(status, response);
            }

            public void handleResponse(PBAboutStatus.PBCommonStatus status, Response response) {
                Logger.debug(tag, "post comment back:\n" + status.toString());

                if (longClickSend) {
                    AnalyticsEvents.logEvent(getContext(), "sendDanmuSuccessByLongClick");
                }
                if (status.getStatus() == 2) {
                    KeyboardUtils.hideKeyboard((Activity) getContext());
                }


            }

            @Override
            public void failure(RetrofitError error) {
                ToastUtils.showTip(getContext(), R.string.comment_failed);
            }
        };
    }


    public void bind(NewsListItem newsItem, LocalDataStore localDataStore, final boolean showAfterPost) {
        // Must run before any send, since both posts read newsItem.
        this.newsItem = newsItem;

        this.showAfterPost = showAfterPost;

        // The ShareUtil is created once per view and needs an Activity context.
        if (activityHelper == null) {
            activityHelper = new ShareUtil((Activity) getContext());
        }
        // Runs after the current message on the UI thread, and only when showAfterPost is true
        // does it run and then clear any stored pendingAction.
        post(new Runnable() {
            @Override
            public void run() {
                if (showAfterPost && pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
            }
        });

    }

    public void setPostCallback(Callback<PBAboutStatus.PBCommonStatus> callback) {
        postCallback = callback;
    }

    public boolean cancelEditing() {
        // Returns true only when editing was active and the keyboard hide and reset finished. An
        // exception is logged and leaves handled false, and editActive may then stay true.
        boolean handled = false;
        if (editActive) {
            try {
                KeyboardUtils.hideKeyboard(commentEdit);
                resetReplyState(false);
                editActive = false;
                handled = true;
            } catch (Exception e) {
                Logger.debug(tag, e.getMessage());
            }
        }
        return handled;
    }
}
