// Stand-in for the QQ open SDK (com.tencent.connect.UserInfo): the signed-in QQ user's profile {ret, nickname, gender, figureurl_qq_2}
// for the token's openid, answered on the main thread. The stand-in user has no picture: figureurl_qq_2 is empty.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final String openid = token.getOpenId();
		final JSONObject reply = new JSONObject();
		if (openid != null && token.getAccessToken() != null) {
			try {
				reply.put("ret", 0).put("nickname", "QQ用户" + openid.substring(0, 6)).put("gender", "男").put("figureurl_qq_2", "");
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (reply.length() == 0) listener.onError(new UiError(100030, "not signed in", null));
				else listener.onComplete(reply);
			}
		});
	}
}
