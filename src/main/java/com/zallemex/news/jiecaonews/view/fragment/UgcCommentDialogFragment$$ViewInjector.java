/*
 * Binds the four view fields of UgcCommentDialogFragment by id from a source view, using
 * findRequiredView so a missing view fails at bind time. It also wires the post button to
 * onPostCommentBtnClicked, and reset clears the same fields.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class UgcCommentDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final UgcCommentDialogFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_comment, "field 'mCommentEditText'");
    target.mCommentEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.cb_anonymous_comment, "field 'mAnonymousCheckBox'");
    target.mAnonymousCheckBox = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.ll_cmt_error, "field 'mCommentError'");
    target.mCommentError = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.btn_post_comment, "field 'mPostComment' and method 'onPostCommentBtnClicked'");
    target.mPostComment = (Button) view;
    // The listener captures target, so clicks call back into the fragment that was passed to
    // inject.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onPostCommentBtnClicked();
        }
      });
  }

  /**
   * Nulls every bound view, so the fragment holds no references to a discarded view tree.
   */
  public static void reset(UgcCommentDialogFragment target) {
    target.mCommentEditText = null;
    target.mAnonymousCheckBox = null;
    target.mCommentError = null;
    target.mPostComment = null;
  }
}
