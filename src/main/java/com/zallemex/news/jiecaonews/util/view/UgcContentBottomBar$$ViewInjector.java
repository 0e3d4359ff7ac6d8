/*
 * Binds a UgcContentBottomBar to views found in source. inject stores the et_comment view in
 * mCommentEditText and makes the btn_post_comment_false button call clickSendFalse, while reset
 * drops the field reference.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class UgcContentBottomBar$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final UgcContentBottomBar target, Object source) {
        View view;
        // findRequiredView fails with the quoted description when the id is absent, so both views
        // must exist in source.
        view = finder.findRequiredView(source, R.id.et_comment, "field 'mCommentEditText'");
        target.mCommentEditText = (TextView) view;
        view = finder.findRequiredView(source, R.id.btn_post_comment_false, "method 'clickSendFalse'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(
                            View p0
                    ) {
                        target.clickSendFalse();
                    }
                }
        );
    }

    public static void reset(UgcContentBottomBar target) {
        target.mCommentEditText = null;
    }
}
