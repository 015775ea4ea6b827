/*
 * Keeps the most recently constructed instance in a static field, so getInstance returns null
 * until one has been created. onInit then starts the chat SDK and creates the notifier that
 * getNotifier returns.
 */
package com.raldedex.nightcat.controller;

import android.content.Context;

import com.easemob.chat.EMChat;

/**
 * 环信（聊天）SDK的初始化与全局入口，单例：由 DemoHXSDKHelper 继承，在 BaseApplication 里创建
 */
public class HXSDKHelper {
	private static HXSDKHelper me = null;
	protected HXNotifier notifier = null;

	public HXSDKHelper() {
		// Each new construction replaces the global instance.
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	/** 初始化聊天SDK和新消息提示 **/
	public synchronized boolean onInit(Context context) {
		EMChat.getInstance().init(context);
		notifier = new HXNotifier(context);
		return true;
	}

	public HXNotifier getNotifier() {
		return notifier;
	}
}
