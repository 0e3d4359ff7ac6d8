package com.zallemex.news.jiecaonews.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment;
import com.zallemex.news.jiecaonews.net.request.CommentAddRequest;
import com.zallemex.news.jiecaonews.pojo.message.TimedRecord;
import com.zallemex.news.jiecaonews.subscribe.SendCommentTask;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * Reply to a comment message. Article comments (message types 1 and 4) go through
 * SendCommentTask, UGC ones (5 to 8) through CommentAddRequest.
 */
public class SendCommentActivity extends BaseActivity implements View.OnClickListener {

    private String articleId;
    private String commentId;
    private String userId;
    private int msgType;
    private EditText contentEdit;
    private CheckBox anonymousCheck;
    private View sendButton;

    public static void start(Context context, TimedRecord record) {
        Intent intent = new Intent(context, SendCommentActivity.class);
        intent.putExtra("articleId", record.articleId);
        intent.putExtra("commentId", String.valueOf(record.timestamp));
        intent.putExtra("userId", record.userId);
        intent.putExtra("nickname", record.nickname);
        intent.putExtra("msgType", record.msgType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        articleId = intent.getStringExtra("articleId");
        commentId = intent.getStringExtra("commentId");
        userId = intent.getStringExtra("userId");
        msgType = intent.getIntExtra("msgType", 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.reply_to, intent.getStringExtra("nickname")));
        }
        contentEdit = (EditText) findViewById(R.id.edt_content);
        anonymousCheck = (CheckBox) findViewById(R.id.cb_comment_anonymous);
        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showTip(this, R.string.no_empty_allowed);
            return;
        }
        KeyboardUtils.hideKeyboard(contentEdit);
        sendButton.setEnabled(false);
        if (msgType >= 5 && msgType <= 8) {
            replyUgc(content);
        } else {
            replyArticle(content);
        }
    }

    private void replyArticle(String content) {
        SendCommentTask task = new SendCommentTask(this);
        task.setArticleId(articleId)
                .setContent(content)
                .setReplyTo(userId)
                .setLocation(commentId)
                .setAnonymous(anonymousCheck.isChecked());
        task.setCallback(new Callback<PBAboutStatus.PBCommonStatus>() {
            @Override
            public void success(PBAboutStatus.PBCommonStatus status, retrofit.client.Response response) {
                if (status.getStatus() == 0) {
                    onSent();
                } else {
                    onFailed(status.getMsg());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onFailed(null);
            }
        });
        task.executeCompat(new Integer[]{SendCommentTask.TYPE_COMMENT});
    }

    private void replyUgc(String content) {
        CommentAddRequest.CommentAddBuilder builder = new CommentAddRequest.CommentAddBuilder()
                .setUgcId(articleId)
                .setReplyTo(commentId)
                .setContent(content);
        if (anonymousCheck.isChecked()) {
            builder.setAnonymous();
        }
        builder.setListener(new Response.Listener<PBAboutUGCComment.PBUGCCommentResponse>() {
            @Override
            public void onResponse(PBAboutUGCComment.PBUGCCommentResponse response) {
                if (response.getStatus().getCode() == 0) {
                    onSent();
                } else {
                    onFailed(response.getStatus().getMsg());
                }
            }
        });
        builder.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onFailed(null);
            }
        });
        ImageLoader.getRequestManager().add(builder.build());
    }

    private void onSent() {
        ToastUtils.showTipLong(this, "回复成功");
        finish();
    }

    private void onFailed(String msg) {
        sendButton.setEnabled(true);
        if (TextUtils.isEmpty(msg)) {
            ToastUtils.showTip(this, R.string.comment_failed);
        } else {
            ToastUtils.showTipLong(this, msg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getPageName() {
        return SendCommentActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_comment;
    }
}
