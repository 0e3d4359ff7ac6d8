/*
 * Bottom-anchored, full-width dialog for writing a comment on a user-generated content item,
 * either as a reply to the item or one of its comments, or as a reply to a reward. The factory
 * methods pack the content item plus a comment or reward into the arguments. onCreateView reads
 * them back and sets the input hint, and the post button builds one of two Volley requests on the
 * shared queue. Status code 0 posts the response on the EventBus, clears the input and dismisses
 * the dialog; any other status, or a network error, re-enables the button for a retry and shows
 * the error row.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment;
import com.zallemex.news.jiecaonews.net.request.CommentAddRequest;
import com.zallemex.news.jiecaonews.net.request.CommentRewardRequest;
import com.zallemex.news.jiecaonews.pojo.RewardItem;
import com.zallemex.news.jiecaonews.pojo.UgcCommentItem;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.util.analytics.AnalyticsConstants;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

public class UgcCommentDialogFragment extends DialogFragment {

    /**
     * Argument keys written by the factory methods and read back in onCreateView.
     */
    public static final String EXTRA_UGC_ITEM_KEY = "EXTRA_UGC_ITEM";
    public static final String EXTRA_REPLY_COMMENT_KEY = "EXTRA_REPLY_COMMENT";
    public static final String EXTRA_REWARD_ITEM_KEY = "EXTRA_REWARD_ITEM";

    public static final String DIALOG_TAG = "UgcCommentDialog";
    /**
     * Id of contentItem, copied in onCreateView and sent with both kinds of request.
     */
    private String contentId;

    @InjectView(R.id.et_comment)
    EditText mCommentEditText;

    @InjectView(R.id.cb_anonymous_comment)
    CheckBox mAnonymousCheckBox;

    @InjectView(R.id.ll_cmt_error)
    LinearLayout mCommentError;

    @InjectView(R.id.btn_post_comment)
    Button mPostComment;

    /**
     * When replyComment is null, a reply request targets the content item itself. A non-null
     * rewardItem switches posting to the reward request.
     */
    private UgcCommentItem replyComment;
    private RewardItem rewardItem;
    private UgcContentItem contentItem;

    /**
     * Passing null for replyComment gives a reply to the content item itself, which the success
     * analytics log as a comment rather than a reply.
     */
    public static UgcCommentDialogFragment newReplyInstance(UgcContentItem contentItem, UgcCommentItem replyComment) {
        UgcCommentDialogFragment fragment = new UgcCommentDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_UGC_ITEM_KEY, contentItem);
        args.putParcelable(EXTRA_REPLY_COMMENT_KEY, replyComment);
        fragment.setArguments(args);
        return fragment;


    }

    /**
     * A non-null rewardItem routes posting through buildRewardRequest instead of
     * buildReplyRequest.
     */
    public static UgcCommentDialogFragment newRewardInstance(UgcContentItem contentItem, RewardItem rewardItem) {
        UgcCommentDialogFragment fragment = new UgcCommentDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_UGC_ITEM_KEY, contentItem);
        args.putParcelable(EXTRA_REWARD_ITEM_KEY, rewardItem);
        fragment.setArguments(args);
        return fragment;
    }

    public UgcCommentDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before onCreateDialog builds the dialog that uses it.
        setStyle(STYLE_NO_TITLE, R.style.UgcCommentDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        // Opens the keyboard together with the dialog and resizes the window so the input stays
        // above the keyboard.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        WindowManager.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        // Window attributes are applied in onStart, once the dialog window exists, to stretch it
        // to the full screen width in pixels and pin it to the bottom.
        params.width = displayMetrics.widthPixels;
        params.gravity = Gravity.BOTTOM;

        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ugc_comment_dialog, container);
        // Views must be injected before the argument handling below touches mCommentEditText.
        ButterKnife.inject(this, rootView);

        Bundle args = getArguments();
        if (args != null) {
            contentItem = args.getParcelable(EXTRA_UGC_ITEM_KEY);
            // Assumes every argument bundle carries a content item, because its id is read without
            // a null check.
            contentId = contentItem.id;
            replyComment = args.getParcelable(EXTRA_REPLY_COMMENT_KEY);
            if (replyComment != null) {
                mCommentEditText.setHint("回复" + replyComment.fromUserNickname + ":");
            }
            // The reward hint is applied after the reply hint, so it wins if both are present.
            rewardItem = args.getParcelable(EXTRA_REWARD_ITEM_KEY);
            if (rewardItem != null) {
                mCommentEditText.setHint("回复" + rewardItem.rewarder.nickname + ":");
            }
        }
        return rootView;
    }


    @OnClick(R.id.btn_post_comment)
    public void onPostCommentBtnClicked() {
        String comment = mCommentEditText.getText().toString();
        // Whitespace-only input such as "   " trims to empty and is rejected before any request is
        // built.
        if (TextUtils.isEmpty(comment.trim())) {
            ToastUtils.showTip(getActivity(), R.string.no_empty_allowed);
            return;
        }
        mCommentError.setVisibility(View.GONE);
        mPostComment.setText("发送中");
        // Disabling the button blocks double posting; only the response or error listeners
        // re-enable it, and a success dismisses the dialog.
        mPostComment.setEnabled(false);
        com.android.volley.Request request = null;
        // A reward item selects the reward request; otherwise a reply request is built.
        if (rewardItem != null) {
             request = buildRewardRequest(comment);
        } else {
             request = buildReplyRequest(comment);
        }
        ImageLoader.getRequestManager().add(request);
    }

    private com.android.volley.Request buildReplyRequest(String comment) {
        CommentAddRequest.CommentAddBuilder commentAddBuilder = new CommentAddRequest.CommentAddBuilder();
        commentAddBuilder.setUgcId(contentId);
        commentAddBuilder.setContent(comment);
        // Without a reply target, the request comments on the content item itself.
        if (replyComment != null) {
            commentAddBuilder.setReplyTo(replyComment.id);
        }
        if (mAnonymousCheckBox.isChecked()) {
            commentAddBuilder.setAnonymous();
        }
        // The first two location values are passed to setGeo in the order AppSettings returns
        // them.
        float[] location = AppSettings.getLocation(getActivity());
        commentAddBuilder.setGeo(location[0], location[1]);
        commentAddBuilder.setListener(new com.android.volley.Response.Listener<PBAboutUGCComment.PBUGCCommentResponse>() {
            @Override
            public void onResponse(PBAboutUGCComment.PBUGCCommentResponse commentResponse) {

                // Only status code 0 counts as success. Four analytics events share one event name
                // with different keys: reply type, content type label, poster gender (profile
                // gender 1 maps to one label, anything else to the other) and the content's topic
                // name.
                if (commentResponse.getStatus().getCode() == 0) {
                    String type = (replyComment == null ? "评论" : "回复");
                    EventTracker.logEventWithPairs(getActivity(), "操友圈_评论", "类型", type);
                    String typeLabel = AnalyticsConstants.typeLabel(contentItem);
                    EventTracker.logEventWithPairs(getActivity(), "操友圈_评论", "内容类型", typeLabel);
                    String gender = UserManager.getInstance(getActivity()).getProfile().gender == 1 ? "女" : "男";
                    EventTracker.logEventWithPairs(getActivity(), "操友圈_评论", "发布者性别", gender);
                    EventTracker.logEventWithPairs(getActivity(), "操友圈_评论", "内容所属频道", contentItem.topic.getName());

                    mPostComment.setText("发送成功");
                    // Posting the response on the EventBus lets subscribers elsewhere pick up the
                    // new comment before the dialog dismisses.
                    de.greenrobot.event.EventBus.getDefault().post(commentResponse);
                    KeyboardUtils.hideKeyboard(mCommentEditText);
                    mCommentEditText.setText("");
                    mCommentEditText.setHint("");
                    dismiss();
                } else {
                    // On server-side rejection, the button becomes a retry button, the error row
                    // appears and the server's message is shown as a toast.
                    mPostComment.setEnabled(true);
                    mPostComment.setText("重试");
                    mCommentError.setVisibility(View.VISIBLE);
                    ToastUtils.showTipLong(getActivity(), commentResponse.getStatus().getMsg());
                }
            }
        });
        commentAddBuilder.setErrorListener(new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                // A network failure takes the same retry path but shows no toast, since there is
                // no server message.
                mPostComment.setEnabled(true);
                mPostComment.setText("重试");
                mCommentError.setVisibility(View.VISIBLE);
            }
        });
        return commentAddBuilder.build();
    }
    /**
     * Same flow as buildReplyRequest, but keyed by the reward id, with no reply target and no
     * analytics on success.
     */
    private com.android.volley.Request buildRewardRequest(String comment) {
        CommentRewardRequest.RewardBuilder rewardBuilder = new CommentRewardRequest.RewardBuilder();
        rewardBuilder.setUgcId(contentId);
        rewardBuilder.setContent(comment);
        rewardBuilder.setRewardId(rewardItem.id);
        if (mAnonymousCheckBox.isChecked()) {
            rewardBuilder.setAnonymous();
        }
        float[] location = AppSettings.getLocation(getActivity());
        rewardBuilder.setGeo(location[0], location[1]);
        rewardBuilder.setListener(new com.android.volley.Response.Listener<PBAboutUGCComment.PBUGCCommentResponse>() {
            @Override
            public void onResponse(PBAboutUGCComment.PBUGCCommentResponse commentResponse) {

                if (commentResponse.getStatus().getCode() == 0) {
                    mPostComment.setText("发送成功");
                    de.greenrobot.event.EventBus.getDefault().post(commentResponse);
                    KeyboardUtils.hideKeyboard(mCommentEditText);
                    mCommentEditText.setText("");
                    mCommentEditText.setHint("");
                    dismiss();
                } else {
                    mPostComment.setEnabled(true);
                    mPostComment.setText("重试");
                    mCommentError.setVisibility(View.VISIBLE);
                    ToastUtils.showTipLong(getActivity(), commentResponse.getStatus().getMsg());
                }
            }
        });
        rewardBuilder.setErrorListener(new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                mPostComment.setEnabled(true);
                mPostComment.setText("重试");
                mCommentError.setVisibility(View.VISIBLE);
            }
        });
        return rewardBuilder.build();
    }
}
