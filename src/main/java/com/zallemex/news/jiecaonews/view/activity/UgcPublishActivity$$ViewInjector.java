/*
 * Binds the publish screen's views into UgcPublishActivity's fields and hooks the add-image and
 * delete buttons to the activity's click handlers. reset nulls the stored references so the
 * activity no longer holds the views.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class UgcPublishActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.zallemex.news.jiecaonews.view.activity.UgcPublishActivity target, Object source) {
    View view;
    // findRequiredView fails if the id is missing from the layout, and the quoted text names the
    // member in that error.
    view = finder.findRequiredView(source, R.id.et_content, "field 'etPublishContent'");
    target.etPublishContent = (EditText) view;
    view = finder.findRequiredView(source, R.id.image_publish, "field 'imgPublish'");
    target.imgPublish = (ImageView) view;
    view = finder.findRequiredView(source, R.id.imgbt_add, "field 'imgBtnAdd' and method 'ClickAddImageButton'");
    target.imgBtnAdd = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.ClickAddImageButton(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.image_layout, "field 'imageLayout'");
    target.imageLayout = (RelativeLayout) view;
    // The delete button is looked up only to attach its listener and is never stored, so reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btn_del, "method 'ClickDelButton'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.ClickDelButton(clicked);
        }
      });
  }

  public static void reset(com.zallemex.news.jiecaonews.view.activity.UgcPublishActivity target) {
    target.etPublishContent = null;
    target.imgPublish = null;
    target.imgBtnAdd = null;
    target.imageLayout = null;
  }
}
