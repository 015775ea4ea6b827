/*
 * Vibrates the device for 200 milliseconds for each new chat message passed to onNewMsg; the
 * message itself is not read.
 */
package com.raldedex.nightcat.controller;

import android.content.Context;
import android.os.Vibrator;

import com.easemob.chat.EMMessage;

/**
 * 新消息提示：收到聊天消息时振动一下（未读数由 EMChatManager 记）
 */
public class HXNotifier {
	private Context appContext;

	public HXNotifier(Context context) {
		// Keeping the application context means this long-lived object does not hold on to an
		// activity.
		appContext = context.getApplicationContext();
	}

	/** 提示新消息 **/
	public synchronized void onNewMsg(EMMessage message) {
		Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
}
