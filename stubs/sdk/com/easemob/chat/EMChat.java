// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.EMChat): init(Context) takes the chat server's address from the
// app's server_url setting (the backend replacement's /chat calls); isLoggedIn() tells whether a chat user is signed in.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat instance = new EMChat();
	Context appContext;
	String server;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
		int id = appContext.getResources().getIdentifier("server_url", "string", appContext.getPackageName());
		server = id == 0 ? null : appContext.getString(id);
	}

	public boolean isLoggedIn() {
		return EMChatManager.getInstance().getCurrentUser() != null;
	}
}
