// Stand-in for the QQ open SDK (com.tencent.tauth.Tencent): a plain QQ sign-in. login() signs the phone's one QQ user in at once
// and answers on the main thread with {ret, openid, access_token, expires_in}; the openid stays the same for this device and app id.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	private final Context context;
	private final QQToken token;

	private Tencent(String appId, Context context) {
		this.context = context.getApplicationContext();
		this.token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		return login(listener);
	}

	public int login(android.support.v4.app.Fragment fragment, String scope, IUiListener listener) {
		return login(listener);
	}

	private int login(final IUiListener listener) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String openid = UUID.nameUUIDFromBytes(("qq/" + token.getAppId() + "/" + device).getBytes()).toString().replace("-", "").toUpperCase();
		final JSONObject reply = new JSONObject();
		try {
			reply.put("ret", 0).put("openid", openid).put("access_token", "qq" + openid.toLowerCase()).put("expires_in", "7776000");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(reply);
			}
		});
		return 0;
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public QQToken getQQToken() {
		return token;
	}

	/** login() answers its listener directly, so there is no QQ screen whose result would come back here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
