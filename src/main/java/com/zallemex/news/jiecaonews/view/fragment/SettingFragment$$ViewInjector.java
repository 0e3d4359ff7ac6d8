/*
 * Binds views from an inflated settings layout onto the package-visible fields of SettingFragment,
 * and later clears them again. inject looks up eleven view IDs through the ButterKnife finder and
 * assigns each result, casting to CheckBox or TextView where the field type needs it. reset sets
 * the same eleven fields back to null. inject must run before the fragment touches any of these
 * fields, since they start out null.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class SettingFragment$$ViewInjector {
  /**
   * Every lookup is a required one, so a layout missing any of these IDs makes the finder fail
   * instead of leaving a field null. The string argument names the field for that failure message.
   */
  public static void inject(ButterKnife.Finder finder, final com.zallemex.news.jiecaonews.view.fragment.SettingFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.danmu_switch, "field 'mDanmuSwitch'");
    target.mDanmuSwitch = view;
    view = finder.findRequiredView(source, R.id.cb_danmu_switch, "field 'mDanmuSwitchCb'");
    target.mDanmuSwitchCb = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.push_switch, "field 'mPushSwitch'");
    target.mPushSwitch = view;
    view = finder.findRequiredView(source, R.id.cb_push_switch, "field 'mPushSwitchCb'");
    target.mPushSwitchCb = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.check_update, "field 'mCheckUpdate'");
    target.mCheckUpdate = view;
    view = finder.findRequiredView(source, R.id.version_info, "field 'mVersionInfo'");
    target.mVersionInfo = (TextView) view;
    view = finder.findRequiredView(source, R.id.app_recommand, "field 'mAppRecommand'");
    target.mAppRecommand = view;
    view = finder.findRequiredView(source, R.id.app_share, "field 'mAppShare'");
    target.mAppShare = view;
    view = finder.findRequiredView(source, R.id.contribute, "field 'mContribute'");
    target.mContribute = view;
    view = finder.findRequiredView(source, R.id.about_us, "field 'mAboutUs'");
    target.mAboutUs = view;
    view = finder.findRequiredView(source, R.id.blacklist, "field 'mBlacklist'");
    target.mBlacklist = view;
  }

  /**
   * Drops every view reference the fragment holds, so any later use of a bound field needs a fresh
   * inject first.
   */
  public static void reset(com.zallemex.news.jiecaonews.view.fragment.SettingFragment target) {
    target.mDanmuSwitch = null;
    target.mDanmuSwitchCb = null;
    target.mPushSwitch = null;
    target.mPushSwitchCb = null;
    target.mCheckUpdate = null;
    target.mVersionInfo = null;
    target.mAppRecommand = null;
    target.mAppShare = null;
    target.mContribute = null;
    target.mAboutUs = null;
    target.mBlacklist = null;
  }
}
