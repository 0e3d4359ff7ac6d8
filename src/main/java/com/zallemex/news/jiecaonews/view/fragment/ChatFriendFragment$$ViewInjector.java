/*
 * Connects ChatFriendFragment's list view to its handlers: inject finds the required list_view in
 * the source, stores it in lvChatFriend, and forwards the position of each tap to
 * itemClick2ChatActivity and of each long press to onLongclickItem. reset clears only the field,
 * so both listeners stay attached to the view.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class ChatFriendFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ChatFriendFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'lvChatFriend', method 'itemClick2ChatActivity', and method 'onLongclickItem'");
    target.lvChatFriend = (ListView) view;
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
          target.itemClick2ChatActivity(position);
        }
      });
    ((AdapterView<?>) view).setOnItemLongClickListener(
      new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
          // Passing the handler's result back lets a true value mark the long press as handled.
          return target.onLongclickItem(position);
        }
      });
  }

  public static void reset(ChatFriendFragment target) {
    target.lvChatFriend = null;
  }
}
