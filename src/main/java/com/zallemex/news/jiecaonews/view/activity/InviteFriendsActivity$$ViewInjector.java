/*
 * Binds the invite screen's views and clicks for ButterKnife: inject stores four looked-up views
 * in the target's fields and hooks five buttons to its share methods, and reset clears those
 * fields again.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class InviteFriendsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InviteFriendsActivity target, Object source) {
    // findRequiredView throws if the id is missing from source; the quoted text names the field or
    // method in that error.
    target.ivAvatar = (ImageView) finder.findRequiredView(source, R.id.avatar, "field 'ivAvatar'");
    target.tvInvideCode = (TextView) finder.findRequiredView(source, R.id.invide_code, "field 'tvInvideCode'");
    target.tvCopy = (TextView) finder.findRequiredView(source, R.id.copy, "field 'tvCopy'");
    target.tvDesc = (TextView) finder.findRequiredView(source, R.id.desc, "field 'tvDesc'");
    // Each listener ignores the clicked view and calls the target method that the activity marks
    // with @OnClick for the same id.
    finder.findRequiredView(source, R.id.weixin, "method 'share2Weixin'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.share2Weixin();
        }
      });
    finder.findRequiredView(source, R.id.weichat_friends, "method 'share2WeixinFriends'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.share2WeixinFriends();
        }
      });
    finder.findRequiredView(source, R.id.qq, "method 'share2QQ'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.share2QQ();
        }
      });
    finder.findRequiredView(source, R.id.qzone, "method 'share2Qzone'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.share2Qzone();
        }
      });
    finder.findRequiredView(source, R.id.sina, "method 'share2Weibo'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.share2Weibo();
        }
      });
  }

  /**
   * Only the four view fields are nulled; the click listeners stay set on their views.
   */
  public static void reset(InviteFriendsActivity target) {
    target.ivAvatar = null;
    target.tvInvideCode = null;
    target.tvCopy = null;
    target.tvDesc = null;
  }
}
