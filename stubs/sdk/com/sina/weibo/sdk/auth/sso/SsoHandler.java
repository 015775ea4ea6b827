// Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk.auth.sso.SsoHandler): a plain Weibo sign-in. authorize() signs the phone's
// one Weibo user in at once and answers on the main thread with uid, access_token and expires_in; the uid stays the same for
// this device and app key, and the Weibo user service (R.string.weibo_api_url, /2/users/show.json) accepts both.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
	private final Activity activity;
	private final AuthInfo authInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.activity = activity;
		this.authInfo = authInfo;
	}

	public void authorize(final WeiboAuthListener listener) {
		String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		long uid = UUID.nameUUIDFromBytes(("weibo/" + authInfo.getAppKey() + "/" + device).getBytes()).getMostSignificantBits() >>> 31;
		final Bundle values = new Bundle();
		values.putString("uid", String.valueOf(uid));
		values.putString("access_token", "wb" + Long.toHexString(uid * 31 + 7));
		values.putString("expires_in", "157679999");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** authorize() answers its listener directly, so there is no Weibo screen whose result would come back here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
