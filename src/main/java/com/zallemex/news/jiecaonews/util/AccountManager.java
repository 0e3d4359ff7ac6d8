package com.zallemex.news.jiecaonews.util;

import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.zallemex.news.jiecaonews.JieCaoApplication;

import java.util.Map;

/**
 * In-memory reminder and chat-message counts for the badges (login is AccountManager2). Every
 * change is announced with ACTION_UPDATE_MESSAGE.
 */
public class AccountManager {

    public static final String ACTION_UPDATE_MESSAGE = "com.zallemex.news.jiecaonews.action.UPDATE_MESSAGE";

    private static AccountManager instance;

    private Context context;
    private int remindCount;
    private int unreadCount;

    public static void init(Context context) {
        getInstance().context = context.getApplicationContext();
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Re-reads the chat unread count from the chat SDK.
     */
    public void refresh() {
        unreadCount = countChatUnread();
        notifyChanged();
    }

    public void resumeSync() {
        refresh();
    }

    public void clear() {
        remindCount = 0;
        unreadCount = 0;
    }

    public void onNotificationArrived() {
        remindCount++;
        notifyChanged();
    }

    public void openUserCenter() {
        markRemindsSeen();
        notifyChanged();
    }

    public int getRemindCount() {
        return remindCount;
    }

    public int getUnreadCount() {
        return countChatUnread();
    }

    public void markRemindsSeen() {
        remindCount = 0;
    }

    public void markMessagesSeen() {
        unreadCount = 0;
    }

    private int countChatUnread() {
        EMChatManager chatManager = EMChatManager.getInstance();
        if (chatManager == null) {
            return 0;
        }
        Map<String, EMConversation> conversations = chatManager.getAllConversations();
        int count = 0;
        if (conversations != null) {
            for (EMConversation conversation : conversations.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    private void notifyChanged() {
        Context ctx = JieCaoApplication.getAppContext() != null ? JieCaoApplication.getAppContext() : context;
        if (ctx != null) {
            ctx.sendBroadcast(new Intent(ACTION_UPDATE_MESSAGE));
        }
    }
}
