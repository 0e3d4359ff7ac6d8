/*
 * Binds RewardCommentDialogFragment's comment EditText from the source and wires the confirm and
 * cancel buttons to onGuide2RankButtonClicked and onCancelButtonClicked on the target. reset
 * clears only mCommentContent and leaves both click listeners attached to the old views.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class RewardCommentDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.zallemex.news.jiecaonews.view.fragment.RewardCommentDialogFragment target, Object source) {
    target.mCommentContent = (android.widget.EditText) finder.findRequiredView(source, R.id.comment_content, "field 'mCommentContent'");
    // The confirm handler reads mCommentContent, and that field is assigned above before any
    // listener is attached.
    finder.findRequiredView(source, R.id.confirm, "method 'onGuide2RankButtonClicked'")
        .setOnClickListener(
          new android.view.View.OnClickListener() {
            @Override public void onClick(
              android.view.View view
            ) {
              target.onGuide2RankButtonClicked();
            }
          });
    finder.findRequiredView(source, R.id.cancel, "method 'onCancelButtonClicked'")
        .setOnClickListener(
          new android.view.View.OnClickListener() {
            @Override public void onClick(
              android.view.View view
            ) {
              target.onCancelButtonClicked();
            }
          });
  }

  public static void reset(com.zallemex.news.jiecaonews.view.fragment.RewardCommentDialogFragment target) {
    target.mCommentContent = null;
  }
}
