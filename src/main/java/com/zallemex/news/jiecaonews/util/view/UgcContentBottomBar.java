/*
 * Comment bar for a user-generated content item. After the bar is inflated, ButterKnife binds the
 * comment field, and tapping that field opens a comment dialog instead of editing in place.
 * showCommentDialog and showRewardDialog build a UgcCommentDialogFragment for the item from
 * setContentItem and pass it to showDialog. That dialog appears only for a logged-in user;
 * otherwise login opens, and nothing appears before a non-null content item is set.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment;
import com.zallemex.news.jiecaonews.pojo.RewardItem;
import com.zallemex.news.jiecaonews.pojo.UgcCommentItem;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.view.fragment.UgcCommentDialogFragment;

public class UgcContentBottomBar extends FrameLayout {
    private static final String TAG = UgcContentBottomBar.class.getSimpleName();
    @InjectView(value = R.id.et_comment)
    TextView mCommentEditText;
    private UgcContentItem contentItem;
    private UgcCommentItem commentItem;
    private com.android.volley.Response.Listener<PBAboutUGCComment.PBUGCCommentResponse> commentRequest;

    public UgcContentBottomBar(Context context) {
        super(context);
        initView(context);
    }

    public UgcContentBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UgcContentBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        // Inflated without a parent and added as the only child, so the root's layout_ attributes
        // are ignored.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_ugc_content_bottom_bar, null);
        addView(view);
    }

    public void setContentItem(UgcContentItem contentItem) {
        this.contentItem = contentItem;
    }

    public void showCommentDialog(UgcCommentItem commentItem) {
        // Must be stored before createCommentDialog reads it; the field's touch handler passes
        // null here.
        this.commentItem = commentItem;
        DialogFragment dialogFragment = createCommentDialog();
        showDialog(dialogFragment);
    }

    public void showRewardDialog(RewardItem rewardItem) {
        DialogFragment dialogFragment = createRewardDialog(rewardItem);
        showDialog(dialogFragment);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when the bar is inflated from XML, so a bar created with new
        // gets no binding and no touch handler. Binding works here because initView already added
        // the layout in the constructor.
        ButterKnife.inject(this);
        mCommentEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer index bits. The dialog opens on ACTION_UP, and
                // returning true for every event keeps the TextView's own touch handling from
                // running.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showCommentDialog(null);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The fragment is already built before these checks, yet nothing is shown without a content
     * item or outside a FragmentActivity. Comment and reward dialogs share the "UgcCommentDialog"
     * tag, so a second one is not shown while one is open. The login path casts the Context to
     * Activity.
     */
    private void showDialog(DialogFragment dialogFragment) {
        if(contentItem != null){
            if(AccountManager2.getUserAccount(getContext()).isValid()){
                Context context = getContext();
                if(context instanceof FragmentActivity){
                    FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                    if(fragmentManager.findFragmentByTag("UgcCommentDialog") == null){
                        dialogFragment.show(fragmentManager, "UgcCommentDialog");
                    }
                }
            }else{
                KeyboardUtils.showLogin((Activity) getContext());
            }
        }
    }

    private DialogFragment createCommentDialog() {
        return UgcCommentDialogFragment.newReplyInstance(contentItem, commentItem);
    }

    private DialogFragment createRewardDialog(RewardItem rewardItem) {
        return UgcCommentDialogFragment.newRewardInstance(contentItem, rewardItem);
    }

    /**
     * Wired to the send button by the injector, and it only shows the empty-input tip.
     */
    @OnClick(R.id.btn_post_comment_false)
    public void clickSendFalse(){
        ToastUtils.showTip(getContext(), R.string.no_empty_allowed);
    }
}
