/*
 * Binds the views of UserProfileEditActivity to its fields through ButterKnife. inject looks up
 * each required view in the source by resource id, casts it to the field's type and stores it on
 * the target. It also attaches click listeners to the age and constellation views. reset clears
 * the same eleven fields back to null.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class UserProfileEditActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.zallemex.news.jiecaonews.view.activity.UserProfileEditActivity target, Object source) {
    // The last argument names the field being bound, and ButterKnife uses it in the error it
    // raises when the id cannot be found in the source.
    target.flHeadContainer = (android.widget.FrameLayout) finder.findRequiredView(source, R.id.fl_head_container, "field 'flHeadContainer'");
    target.mAvatarImageView = (android.widget.ImageView) finder.findRequiredView(source, R.id.avatar, "field 'mAvatarImageView'");
    target.mIconImageViewBg = (android.widget.ImageView) finder.findRequiredView(source, R.id.iv_icon_bg, "field 'mIconImageViewBg'");
    target.mIconImageView = (android.widget.ImageView) finder.findRequiredView(source, R.id.icon, "field 'mIconImageView'");
    target.mNicknameEditView = (android.widget.EditText) finder.findRequiredView(source, R.id.nickname, "field 'mNicknameEditView'");
    target.mGenderRadioGroup = (android.widget.RadioGroup) finder.findRequiredView(source, R.id.gender, "field 'mGenderRadioGroup'");
    View view;
    // The constellation and age views both open the same birthday picker. Each gets its own
    // anonymous listener that calls target.pickBirthday, so tapping either view has the same
    // effect.
    view = finder.findRequiredView(source, R.id.constellation, "field 'mConstellationTextView' and method 'pickBirthday'");
    target.mConstellationTextView = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.pickBirthday();
        }
      });
    view = finder.findRequiredView(source, R.id.age, "field 'mAgeTextView' and method 'pickBirthday'");
    target.mAgeTextView = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.pickBirthday();
        }
      });
    target.mSignEditView = (android.widget.EditText) finder.findRequiredView(source, R.id.signature, "field 'mSignEditView'");
    target.mInvidecodeEditView = (android.widget.EditText) finder.findRequiredView(source, R.id.invidecode, "field 'mInvidecodeEditView'");
    target.invideCodeLayout = (LinearLayout)finder.findRequiredView(source, R.id.invide_layout,"field 'invideCodeLayout'");
  }

  /**
   * Drops every view reference that inject stored on the target. The click listeners stay attached
   * to the views themselves.
   */
  public static void reset(com.zallemex.news.jiecaonews.view.activity.UserProfileEditActivity target) {
    target.flHeadContainer = null;
    target.mAvatarImageView = null;
    target.mIconImageViewBg = null;
    target.mIconImageView = null;
    target.mNicknameEditView = null;
    target.mGenderRadioGroup = null;
    target.mConstellationTextView = null;
    target.mAgeTextView = null;
    target.mSignEditView = null;
    target.mInvidecodeEditView = null;
    target.invideCodeLayout = null;
  }
}
