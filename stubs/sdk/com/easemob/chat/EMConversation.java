// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.EMConversation): the messages exchanged with one other chat user,
// oldest first, and how many of them are unread (the read mark is kept on the device).
package com.easemob.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMConversation {
	public enum EMConversationType { Chat, ChatRoom }

	private final String username;
	final List<EMMessage> messages = new CopyOnWriteArrayList<EMMessage>();
	long readUpTo;

	EMConversation(String username, long readUpTo) {
		this.username = username;
		this.readUpTo = readUpTo;
	}

	public String getUserName() {
		return username;
	}

	public EMConversationType getType() {
		return EMConversationType.Chat;
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage m : messages) {
			if (m.direct == EMMessage.Direct.RECEIVE && Long.parseLong(m.msgId) > readUpTo) count++;
		}
		return count;
	}

	public void markAllMessagesAsRead() {
		for (EMMessage m : messages) {
			if (m.msgId != null) readUpTo = Math.max(readUpTo, Long.parseLong(m.msgId));
		}
		EMChatManager.getInstance().saveReadMark(this);
	}
}
