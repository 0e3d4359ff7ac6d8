// Stand-in for the Easemob IM SDK chat manager: log-in state, conversations and messages kept in
// memory; nothing reaches a server. Incoming messages are announced, by whoever delivers them, as
// an ordered broadcast of getNewMessageBroadcastAction() with extras "from" and "msgid".
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.util.Hashtable;

public class EMChatManager {

    private static final EMChatManager instance = new EMChatManager();

    private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    private final EMChatOptions chatOptions = new EMChatOptions();
    private String currentUser;

    public static EMChatManager getInstance() {
        return instance;
    }

    /**
     * Any non-empty name with a non-null password logs in here, and the callback runs on the
     * calling thread before this returns. The SDK checks the login with its server and calls back
     * later.
     */
    public void login(String userName, String password, EMCallBack callback) {
        if (userName == null || userName.isEmpty() || password == null) {
            callback.onError(-1, "invalid user name or password");
            return;
        }
        currentUser = userName;
        callback.onSuccess();
    }

    public void logout() {
        currentUser = null;
        conversations.clear();
    }

    String getCurrentUser() {
        return currentUser;
    }

    public String getNewMessageBroadcastAction() {
        return "easemob.newmsg";
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public synchronized EMConversation getConversation(String userName) {
        EMConversation conversation = conversations.get(userName);
        if (conversation == null) {
            conversation = new EMConversation(userName);
            conversations.put(userName, conversation);
        }
        return conversation;
    }

    public Hashtable<String, EMConversation> getAllConversations() {
        return new Hashtable<String, EMConversation>(conversations);
    }

    public boolean deleteConversation(String userName) {
        return conversations.remove(userName) != null;
    }

    public void saveMessage(EMMessage message) {
        getConversation(message.getConversationId()).addMessage(message);
    }

    public EMMessage getMessage(String msgId) {
        for (EMConversation conversation : getAllConversations().values()) {
            EMMessage message = conversation.findMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * Here sending only stores the message and marks it sent at once, with no network step.
     */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        if (currentUser == null) {
            message.status = EMMessage.Status.FAIL;
            callback.onError(-1, "not logged in");
            return;
        }
        message.setFrom(currentUser);
        saveMessage(message);
        message.status = EMMessage.Status.SUCCESS;
        callback.onSuccess();
    }
}
