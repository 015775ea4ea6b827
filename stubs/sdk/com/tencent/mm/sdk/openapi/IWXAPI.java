// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.IWXAPI): the app's handle on WeChat (made by WXAPIFactory).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** Sends a SendAuth.Req or SendMessageToWX.Req; the answer comes back to the app's wxapi.WXEntryActivity. */
	boolean sendReq(BaseReq req);

	/** Turns an intent that WeChat sent to WXEntryActivity into a call of handler.onResp; false if it holds no answer. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
