// Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk.auth.Oauth2AccessToken): a Weibo access token read from a sign-in answer.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String uid, token;
	private long expiresTime;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken t = new Oauth2AccessToken();
		if (values != null) {
			t.uid = values.getString("uid");
			t.token = values.getString("access_token");
			String expiresIn = values.getString("expires_in");
			if (!TextUtils.isEmpty(expiresIn)) t.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
		return t;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid) && expiresTime > System.currentTimeMillis();
	}
}
