// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.EMMessage): one text message between two chat users.
package com.easemob.chat;

public class EMMessage {
	public enum Type { TXT }

	public enum Direct { SEND, RECEIVE }

	public Direct direct;
	String msgId, from, to;
	long msgTime;
	TextMessageBody body;

	/** A new message from the signed-in user; give it a body and a receiver, then EMChatManager.sendMessage(). */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage();
		message.direct = Direct.SEND;
		message.from = EMChatManager.getInstance().getCurrentUser();
		message.msgTime = System.currentTimeMillis();
		return message;
	}

	public void addBody(TextMessageBody body) {
		this.body = body;
	}

	public TextMessageBody getBody() {
		return body;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public Type getType() {
		return Type.TXT;
	}

	/** The server's id, set once the message has been sent. */
	public String getMsgId() {
		return msgId;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public long getMsgTime() {
		return msgTime;
	}
}
