/*
 * Turns the protocol-buffer user message into a flat chat-user record, copying ids, nickname,
 * icon, chat password and status one to one.
 */
package com.zallemex.news.jiecaonews.pojo;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;

/**
 * 表示聊天用户
 */
public class ChatUser {
    public String userId;
    public String chatUserId;
    public String nickname;
    public String icon;
    public String chatPassword;
    public int status;

    /**
     * Returns null for a null message, so an absent user passes through as null.
     */
    public static ChatUser fromPbUser(PBAboutUser.PBUser pbUser) {
        if (pbUser == null) return null;

        ChatUser chatUser = new ChatUser();
        chatUser.userId = pbUser.getEncodedUserId();
        chatUser.chatUserId = pbUser.getChatUserId();
        chatUser.nickname = pbUser.getNickname();
        chatUser.icon = pbUser.getIcon();
        chatUser.chatPassword = pbUser.getChatPassword();
        chatUser.status = pbUser.getStatus();
        return chatUser;
    }

}
