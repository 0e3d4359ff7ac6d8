/*
 * Shows the user's private chat conversations as a list, merging locally stored conversation items
 * with the chat library's conversations and requesting profile data for keys that have no cached
 * user. onCreateView builds the list, and when the account is valid but has no chat session it
 * logs in first and loads afterwards. onResume, onIntentReceived and refreshConversations reload
 * the list. The conversations list is shared by the adapter, the delete dialog and the user-info
 * listener, and each change is passed to ChatActivity.setConversations before notifyDataSetChanged
 * redraws it.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.net.request.UserInfoRequest;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;
import com.zallemex.news.jiecaonews.pojo.ChatUser;
import com.zallemex.news.jiecaonews.pojo.ConversationItem;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.DateAndTextUtils;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.view.activity.ChatActivity;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * 私聊列表页
 */
public class ChatFriendFragment extends Fragment implements MainActivity.MainActivityListener{

    /**
     * Bound in onCreateView and set to null by ButterKnife.reset in onDestroyView, so it is null
     * once the view is destroyed.
     */
    @InjectView(R.id.list_view)
    ListView lvChatFriend;

    /**
     * Local store of conversation items and chat users, keyed by each item's lastMessage value;
     * the same key is used with EMChatManager.
     */
    LocalDataStore chatStore;

    /**
     * Row data for the adapter; this same list instance is also handed to
     * ChatActivity.setConversations after each change.
     */
    List<ConversationItem> conversations;
    ChatMessageAdapter adapter;
    /**
     * Kept from onCreateView so the adapter can inflate rows.
     */
    LayoutInflater inflater;

    private LoadingDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chatfriend, container, false);
        ButterKnife.inject(this, view);
        this.inflater = inflater;
        chatStore = new LocalDataStore();
        conversations = new ArrayList<ConversationItem>();
        adapter = new ChatMessageAdapter();
        lvChatFriend.setAdapter(adapter);

        // A valid account with no chat session logs in first behind a progress dialog and loads
        // conversations only after success; otherwise onResume does the loading.
        AccountManager2.UserAccount userAccount = AccountManager2.getUserAccount(getActivity());
        boolean chatLogined = userAccount.isChatLogined(getActivity());
        if (userAccount.isValid() && !chatLogined) {
            showProgressDialog();
            AccountManager2.loginEaseMob(userAccount, new AccountManager2.EmptyLoginListener() {
                @Override
                public void onChatLoginSuccess(String userId) {
                    dismissProgressDialog();
                    // If the fragment is not visible when the callback arrives, nothing loads here
                    // and the list waits for the next onResume or refresh.
                    if (isVisible()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadConversations();
                            }
                        });
                    }
                }

                @Override
                public void onError2(String msg) {
                    dismissProgressDialog();
                    if (isVisible()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "初始化失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
        return view;
    }

    /**
     * Any dialog still showing is dismissed first, so the field never loses track of a visible
     * dialog.
     */
    private void showProgressDialog() {
        dismissProgressDialog();
        progressDialog = new LoadingDialog.Builder(getActivity())
                .setSize(100)
                .setBackgroundColor(Color.WHITE)
                .setMessage("正在初始化...").setTextColor(Color.DKGRAY)
                .build();
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Registering with MainActivity makes onIntentReceived reload the list for the intents that
     * activity passes on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).setCallback(this);
        }
    }

    @Override
    public void onResume() {
        // Loads only when a chat session exists, since the rows come from EMChatManager
        // conversations.
        if (AccountManager2.getUserAccount(getActivity()).isChatLogined(getActivity())) {
            loadConversations();
        }

        super.onResume();
    }

    @OnItemClick(R.id.list_view)
    public void itemClick2ChatActivity(int position) {
        EventTracker.logEnd(getActivity(), "消息_私信_打开会话");
        // The list position indexes conversations directly, matching the adapter's getCount.
        ChatActivity.start(getActivity(), conversations.get(position));
    }

    @OnItemLongClick(R.id.list_view)
    public boolean onLongclickItem(int position) {
        ConversationItem conversationItem = conversations.get(position);
        // A conversation whose key equals this fixed value cannot be deleted; it only shows a tip.
        if ("ybmxpkpzxawkejzd".equals(conversationItem.lastMessage)) {
            ToastUtils.showTipLong(getActivity(), "么么哒，节操姐不可以删除～");
        } else {
            confirmDelete(conversationItem);
        }

        // True is returned in both branches, so the long press is always consumed.
        return true;
    }

    public void refreshConversations() {
        loadConversations();
    }

    private void confirmDelete(final ConversationItem item) {
        // The dialog theme follows the night-mode setting.
        int themeId = com.skin.manager.SettingsManager.getInstance().isNightMode() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), themeId);
        builder.setMessage("确定删除此会话？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes by the same key from the chat library and from the local store, then
                // from the in-memory list, and publishes the list before redrawing.
                EMChatManager.getInstance().deleteConversation(item.lastMessage);
                chatStore.deleteConversation(item.lastMessage);
                conversations.remove(item);
                ChatActivity.setConversations(conversations);
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * Rebuilds conversations from the local store, then queues a user-info request for keys with
     * no cached user. Example: stored items A (user cached) and B (no user), with library
     * conversations A and C, give conversations [A] and toFetches [B, C].
     */
    private void loadConversations() {
        // Clearing first means deleted conversations disappear and no row is listed twice across
        // reloads.
        conversations.clear();
        List<String> toFetches = new ArrayList<String>();

        List<ConversationItem> storedItems = chatStore.getConversations();
        if (storedItems != null) {
            for (ConversationItem item : storedItems) {
                // Each stored item is attached to its live library conversation, which getView
                // reads for the last message and the unread count.
                item.conversation = EMChatManager.getInstance().getConversation(item.lastMessage);

                // Only items with a cached ChatUser are shown now, because getView reads
                // item.user.nickname; the rest wait for fetchUserInfo.
                ChatUser chatUser = chatStore.getChatUser(item.lastMessage);
                if (chatUser != null) {
                    item.user = chatUser;
                    conversations.add(item);
                } else {
                    toFetches.add(item.lastMessage);
                }
            }
        }

        Hashtable<String, EMConversation> allConversations = EMChatManager.getInstance().getAllConversations();
        if (allConversations != null && allConversations.size() > 0) {
            // Library conversations missing from the list, including ones never stored, are queued
            // for user lookup; hasConversation sees only the items added above.
            for (String conversationKey : allConversations.keySet()) {
                if (!hasConversation(conversationKey)) {
                    toFetches.add(conversationKey);
                }
            }
        }

        if (toFetches != null && toFetches.size() > 0) {
            fetchUserInfo(toFetches);
        }

        // The list is published and drawn before the user-info request returns; its listener
        // appends the fetched rows later.
        ChatActivity.setConversations(conversations);
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests profiles by chat user id for the given keys. On response it turns each user into a
     * conversation item, appends it unless already listed, and saves both the user and the item to
     * the local store so the next load finds them.
     */
    private void fetchUserInfo(List<String> toFetches) {
        UserInfoRequest.UserInfoRequestBuilder builder = new UserInfoRequest.UserInfoRequestBuilder(UserInfoRequest.UserIdType.TYPE_CHATUID);
        builder.addIds(toFetches);
        builder.setListener(new com.android.volley.Response.Listener<PBAboutUser.PBUsers>() {
            @Override
            public void onResponse(PBAboutUser.PBUsers pbUsers) {
                // An empty response leaves the list and the store unchanged.
                if (pbUsers.getUserCount() > 0) {
                    ConversationItem first = null;
                    for (PBAboutUser.PBUser pbUser : pbUsers.getUserList()) {
                        ChatUser chatUser = ChatUser.fromPbUser(pbUser);
                        ConversationItem newItem = ChatActivity.createConversationItem(chatUser);
                        first = first == null ? newItem : first;
                        // Duplicate detection relies on ConversationItem's equals.
                        if (!conversations.contains(newItem)) {
                            conversations.add(newItem);
                        }
                        chatStore.saveChatUser(chatUser);
                        chatStore.saveConversation(newItem);
                    }

                    ChatActivity.setConversations(conversations);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        ImageLoader.getRequestManager().add(builder.build());
    }

    /**
     * Returns false for null or empty ids; otherwise it scans the list in order and compares each
     * item's lastMessage.
     */
    public boolean hasConversation(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return false;
        }

        if (conversations != null) {
            for (ConversationItem item : conversations) {
                if (conversationId.equals(item.lastMessage)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            EventTracker.logEnd(getActivity(), "私信");
        }
    }

    @Override
    public void onIntentReceived(Intent intent) {
        // Any intent passed on by MainActivity triggers a full reload.
        loadConversations();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Rows map one to one onto conversations; getItem and getItemId return fixed values because
     * the click handlers index conversations themselves.
     */
    public class ChatMessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row reuses the ViewHolder stored in its tag; a new row is inflated and
            // given a holder.
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.layout_chat_message_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }

            ConversationItem item = conversations.get(i);
            // The item's title is used as the avatar image source; when it is empty, the default
            // small avatar is shown instead.
            if (!TextUtils.isEmpty(item.title)) {
                ImageOptions.display(item.title, holder.avatar, ImageOptions.avatarOptions());
            } else {
                ImageOptions.display(null, holder.avatar, ImageOptions.avatarOptions());
                holder.avatar.setImageResource(R.drawable.default_avatar_small);
            }

            holder.name.setText(item.user.nickname);
            EMMessage lastMessage = item.conversation.getLastMessage();
            // The last message body is read as text; when there is no last message, both the
            // preview and the time are blank.
            holder.otherText.setText(lastMessage == null ? "" : ((TextMessageBody)lastMessage.getBody()).getMessage());
            // The message time in milliseconds is turned into a Date and shown as relative text.
            holder.time.setText(lastMessage == null ? "" : DateAndTextUtils.getRelativeTime(new Date(lastMessage.getMsgTime())));

            // The unread badge is hidden at zero and otherwise shows the count, so 3 unread
            // messages show "3".
            int count = item.conversation.getUnreadMsgCount();
            if(count == 0){
                holder.unreadMessageCount.setVisibility(View.GONE);
            }else{
                holder.unreadMessageCount.setVisibility(View.VISIBLE);
                holder.unreadMessageCount.setText(String.valueOf(count));
            }

            return view;
        }

        class ViewHolder {
            @InjectView(R.id.item_chatfriend_iv_avatar)
            ImageView avatar;
            @InjectView(R.id.item_chatfirend_tv_name)
            TextView name;
            @InjectView(R.id.item_chatfriend_tv_sometext)
            TextView otherText;
            @InjectView(R.id.item_chatfriend_tv_time)
            TextView time;
            @InjectView(R.id.tv_unread_msg_count)
            TextView unreadMessageCount;

            public ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }
}
