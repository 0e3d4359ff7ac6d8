/*
 * Fills the five views of a chat list row holder by resource id, and findRequiredView fails on any
 * id the row lacks. reset nulls the same five fields so the holder drops its view references.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class ChatFriendFragment$ChatMessageAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ChatFriendFragment.ChatMessageAdapter.ViewHolder target, Object source) {
    // The text passed with each lookup names the field, so a missing view is reported against that
    // field.
    target.avatar = (ImageView) finder.findRequiredView(source, R.id.item_chatfriend_iv_avatar, "field 'avatar'");
    target.name = (TextView) finder.findRequiredView(source, R.id.item_chatfirend_tv_name, "field 'name'");
    target.otherText = (TextView) finder.findRequiredView(source, R.id.item_chatfriend_tv_sometext, "field 'otherText'");
    target.time = (TextView) finder.findRequiredView(source, R.id.item_chatfriend_tv_time, "field 'time'");
    target.unreadMessageCount = (TextView) finder.findRequiredView(source, R.id.tv_unread_msg_count, "field 'unreadMessageCount'");
  }

  public static void reset(ChatFriendFragment.ChatMessageAdapter.ViewHolder target) {
    target.avatar = null;
    target.name = null;
    target.otherText = null;
    target.time = null;
    target.unreadMessageCount = null;
  }
}
