/*
 * Binds the views of the post-header layout to fields of UgcContentActivity and wires their click
 * handlers. inject looks up each id through the Finder, casts the view to the field's type, stores
 * it and, for three views, attaches a listener that calls back into the activity. reset clears the
 * same field references. inject must run on an inflated source that holds every listed id, and it
 * must run before the activity reads any of these fields.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class UgcContentActivity$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, and its description string names the field or
   * method that needs the view, so a missing id can be reported against it. The casts assume each
   * view in the layout has the type of its field. Each view is bound once, in the order listed,
   * and the listeners call the target directly, so the activity has to stay alive for as long as
   * these views can be clicked.
   */
  public static void inject(ButterKnife.Finder finder, final com.zallemex.news.jiecaonews.view.activity.UgcContentActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_avatar, "field 'mUserAvatarImageView' and method 'onAuthorNicknameOrAvatarClicked'");
    target.mUserAvatarImageView = (ImageView) view;
    // The avatar and the nickname both end in onAuthorNicknameOrAvatarClicked, so either one opens
    // the same author profile.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View v
        ) {
          target.onAuthorNicknameOrAvatarClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.user_nickname, "field 'mUserNicknameTextView' and method 'onAuthorNicknameOrAvatarClicked'");
    target.mUserNicknameTextView = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View v
        ) {
          target.onAuthorNicknameOrAvatarClicked();
        }
      });
    // Plain field bindings with no listeners. The gender/age container and the like container are
    // stored as plain View because only their background and click behaviour are used.
    target.mUserGenderAgeContainer = finder.findRequiredView(source, R.id.gender_age_container, "field 'mUserGenderAgeContainer'");
    target.mUserGenderImageView = (ImageView) finder.findRequiredView(source, R.id.gender, "field 'mUserGenderImageView'");
    target.mUserAgeTextView = (TextView) finder.findRequiredView(source, R.id.age, "field 'mUserAgeTextView'");
    target.mContentText = (TextView) finder.findRequiredView(source, R.id.content_text, "field 'mContentText'");
    target.mContentImageWebview = (WebView) finder.findRequiredView(source, R.id.content_image_webview, "field 'mContentImageWebview'");
    target.mLikeCountTextView = (TextView) finder.findRequiredView(source, R.id.like_count, "field 'mLikeCountTextView'");
    target.mLikeCheckbox = (CheckBox) finder.findRequiredView(source, R.id.like_checkbox, "field 'mLikeCheckbox'");
    target.likeCountContainer = finder.findRequiredView(source, R.id.like_container, "field 'likeCountContainer'");
    target.mErrorImg = (RelativeLayout) finder.findRequiredView(source, R.id.iv_photo_error, "field 'mErrorImg'");
    target.llTopic = (LinearLayout) finder.findRequiredView(source, R.id.ll_topic, "field 'llTopic'");
    target.tvTopic = (TextView) finder.findRequiredView(source, R.id.tv_topic, "field 'tvTopic'");
    target.mUgcRewardsContainer = (ViewGroup) finder.findRequiredView(source, R.id.ugc_rewards_container, "field 'mUgcRewardsContainer'");
    // The reward view is looked up only so its listener can be attached. No field keeps it, so
    // reset has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.reward, "method 'handleRewardBtnClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View v
        ) {
          target.handleRewardBtnClick();
        }
      });
  }

  /**
   * Nulls the fourteen fields that inject assigned, in the same order. The click listeners that
   * inject set on the views stay in place.
   */
  public static void reset(com.zallemex.news.jiecaonews.view.activity.UgcContentActivity target) {
    target.mUserAvatarImageView = null;
    target.mUserNicknameTextView = null;
    target.mUserGenderAgeContainer = null;
    target.mUserGenderImageView = null;
    target.mUserAgeTextView = null;
    target.mContentText = null;
    target.mContentImageWebview = null;
    target.mLikeCountTextView = null;
    target.mLikeCheckbox = null;
    target.likeCountContainer = null;
    target.mErrorImg = null;
    target.llTopic = null;
    target.tvTopic = null;
    target.mUgcRewardsContainer = null;
  }
}
