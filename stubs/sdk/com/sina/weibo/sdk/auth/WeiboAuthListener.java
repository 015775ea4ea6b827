// Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk.auth.WeiboAuthListener): the answer to a Weibo sign-in, on the main thread;
// onComplete's Bundle holds uid, access_token and expires_in.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
