/*
 * Pairs a chat conversation with its user and display data. Two items are equal when their
 * conversations report the same user name.
 */
package com.zallemex.news.jiecaonews.pojo;

import com.easemob.chat.EMConversation;

public class ConversationItem{
	public EMConversation conversation;
	public ChatUser user;
	public String lastMessage;
	public long lastTime;
	public boolean isTop;
	public String title;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ConversationItem))
			return false;
		ConversationItem item = (ConversationItem) o;
		return conversation.getUserName().equals(item.conversation.getUserName());
	}
}
