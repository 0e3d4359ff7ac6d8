/*
 * Opens the chat with one user by placing a ChatFragment for a ConversationItem in the container.
 * The item is looked for in this order: pendingConversation left by start(), then a match in the
 * static conversations list, then a conversation built after UserInfoRequest fetches the user
 * named by the extras. Both static fields are shared by all instances, and pendingConversation is
 * consumed by the next onCreate. When the activity is re-created from saved state, nothing is
 * rebuilt and the restored fragment stays as it is.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;
import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;
import com.zallemex.news.jiecaonews.net.request.UserInfoRequest;
import com.zallemex.news.jiecaonews.pojo.ChatUser;
import com.zallemex.news.jiecaonews.pojo.ConversationItem;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.view.fragment.ChatFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the chat with one user. The conversation comes from start(), from the list ChatFriendFragment
 * publishes, or is built after fetching the user named by the "userId"/"uidType" extras.
 */
public class ChatActivity extends BaseActivity {

    /**
     * This is a static snapshot. setConversations replaces it with a copy, so later changes to the
     * caller's list are not seen here.
     */
    private static List<ConversationItem> conversations = new ArrayList<ConversationItem>();
    /**
     * Passed from start() to the following onCreate through this static field rather than the
     * Intent; onCreate clears it so it is used only once.
     */
    private static ConversationItem pendingConversation;

    public static void start(Context context, ConversationItem item) {
        pendingConversation = item;
        context.startActivity(new Intent(context, ChatActivity.class));
    }

    public static void start(Context context, UserProfile profile) {
        ChatUser user = new ChatUser();
        user.userId = profile.userId;
        user.chatUserId = profile.chatUserId;
        user.nickname = profile.nickname;
        user.icon = profile.icon;
        // A profile without a relation gets status 0; otherwise the status is the relation's code.
        user.status = profile.relation == null ? 0 : profile.relation.getCode();
        start(context, createConversationItem(user));
    }

    public static void setConversations(List<ConversationItem> items) {
        conversations = new ArrayList<ConversationItem>(items);
    }

    public static ConversationItem createConversationItem(ChatUser user) {
        ConversationItem item = new ConversationItem();
        item.user = user;
        // title holds the icon and lastMessage holds the chat user id. onCreate compares
        // TYPE_CHATUID ids against lastMessage, so that field must keep the chat id.
        item.title = user.icon;
        item.lastMessage = user.chatUserId;
        // Stamped with the current time in milliseconds.
        item.lastTime = System.currentTimeMillis();
        item.conversation = EMChatManager.getInstance().getConversation(user.chatUserId);
        return item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // On re-creation, no new fragment is added and pendingConversation is left untouched.
        if (savedInstanceState != null) {
            return;
        }
        ConversationItem item = pendingConversation;
        // Cleared before use, so a later launch that does not go through start(ConversationItem)
        // cannot reopen this chat.
        pendingConversation = null;
        if (item != null) {
            showChat(item);
            return;
        }
        String userId = getIntent().getStringExtra("userId");
        UserInfoRequest.UserIdType type = (UserInfoRequest.UserIdType) getIntent().getSerializableExtra("uidType");
        // Both extras are needed to know which kind of id userId is; without them there is nothing
        // to open, so the activity closes.
        if (TextUtils.isEmpty(userId) || type == null) {
            finish();
            return;
        }
        for (ConversationItem c : conversations) {
            // For TYPE_CHATUID the id is compared with lastMessage, which holds the chat user id;
            // for any other type it is compared with user.userId. For example, userId "42" with a
            // non-chat type opens the item whose user.userId is "42".
            String id = type == UserInfoRequest.UserIdType.TYPE_CHATUID ? c.lastMessage
                    : (c.user == null ? null : c.user.userId);
            if (userId.equals(id)) {
                showChat(c);
                return;
            }
        }
        // No conversation in the list matched, so the user is fetched from the server.
        fetchUser(userId, type);
    }

    private void fetchUser(String userId, UserInfoRequest.UserIdType type) {
        UserInfoRequest.UserInfoRequestBuilder builder = new UserInfoRequest.UserInfoRequestBuilder(type);
        builder.addId(userId);
        builder.setListener(new Response.Listener<PBAboutUser.PBUsers>() {
            @Override
            public void onResponse(PBAboutUser.PBUsers users) {
                // The reply may arrive after the screen is closing; in that case nothing is shown.
                if (isFinishing()) {
                    return;
                }
                if (users == null || users.getUserCount() == 0) {
                    ToastUtils.showTip(ChatActivity.this, R.string.load_failed);
                    finish();
                    return;
                }
                // Only the first user in the response is used.
                showChat(createConversationItem(ChatUser.fromPbUser(users.getUser(0))));
            }
        });
        builder.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing()) {
                    ToastUtils.showTip(ChatActivity.this, R.string.load_failed);
                    finish();
                }
            }
        });
        ImageLoader.getRequestManager().add(builder.build());
    }

    private void showChat(ConversationItem item) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Falls back to the "nickname" extra when the item has no user or no nickname.
            actionBar.setTitle(item.user != null && item.user.nickname != null ? item.user.nickname
                    : getIntent().getStringExtra("nickname"));
        }
        // commitAllowingStateLoss lets the network callback show the chat even after state has
        // been saved, at the cost of losing the transaction if the activity is then re-created.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ChatFragment.newInstance(item))
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getPageName() {
        return AnalyticsEvents.PAGE_CHAT;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }
}
