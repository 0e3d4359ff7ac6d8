/*
 * Shows a title-less, dimmed dialog with a comment box that keeps the keyboard up. Both buttons
 * report to an optional callback and then dismiss. Confirm passes the typed text, and cancel
 * passes null.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.R;

public class RewardCommentDialogFragment extends DialogFragment {

    /**
     * Optional. When it is null the buttons only dismiss the dialog.
     */
    private CommentCallback callback;

    public void setCallback(CommentCallback callback) {
        this.callback = callback;
    }

    @InjectView(R.id.comment_content)
    EditText mCommentContent;

    public RewardCommentDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DimDialogFragmentStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dialog cannot be dismissed by touching outside it, so it closes only through the two
        // buttons or the back key.
        dialog.setCanceledOnTouchOutside(false);
        // Opens the soft keyboard with the dialog and resizes the window so the buttons stay above
        // the keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_reward_comment, container);
        ButterKnife.inject(this, view);
        return view;
    }

    @OnClick(R.id.confirm)
    public void onGuide2RankButtonClicked() {
        if(callback != null) {
            // An empty box still passes an empty string, which tells this case apart from cancel.
            callback.onComment(mCommentContent.getText().toString());
        }
        this.dismiss();
    }

    @OnClick(R.id.cancel)
    public void onCancelButtonClicked() {
        if(callback != null) {
            // null tells the callback the user cancelled.
            callback.onComment(null);
        }
        this.dismiss();
    }

    /**
     * onComment receives the typed text on confirm, or null on cancel.
     */
    public interface CommentCallback {
        void onComment(String comment);
    }
}
