/*
 * Binds NormalImagePreviewFragment's photo view from the source into the target and makes the save
 * button call saveImage2Sdcard on the target. findRequiredView receives a description string that
 * ButterKnife uses in its error if the id is missing. reset clears only mPhotoView and leaves the
 * click listener on the old view.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class NormalImagePreviewFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.zallemex.news.jiecaonews.view.fragment.NormalImagePreviewFragment target, Object source) {
    target.mPhotoView = (uk.co.senab.photoview.PhotoView) finder.findRequiredView(source, R.id.photo_view, "field 'mPhotoView'");
    finder.findRequiredView(source, R.id.save, "method 'saveImage2Sdcard'")
        .setOnClickListener(
          new android.view.View.OnClickListener() {
            @Override public void onClick(
              android.view.View view
            ) {
              target.saveImage2Sdcard();
            }
          });
  }

  public static void reset(com.zallemex.news.jiecaonews.view.fragment.NormalImagePreviewFragment target) {
    target.mPhotoView = null;
  }
}
