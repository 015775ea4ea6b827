// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): a plain WeChat that signs the phone's one WeChat user
// in at once. sendReq starts the app's own <package>.wxapi.WXEntryActivity with the answer in its extras, as WeChat does:
// sign-in (type 1): a code that stays the same for this device and app id, and the request's state; share (type 2): done.
// The extras are EXTRA_TYPE, EXTRA_ERR_CODE (BaseResp.ErrCode, ERR_OK here), EXTRA_TRANSACTION, EXTRA_TOKEN and EXTRA_STATE.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class WXAPIFactory {
	public static final String EXTRA_TYPE = "wxapi_type", EXTRA_ERR_CODE = "wxapi_errCode", EXTRA_TRANSACTION = "wxapi_transaction",
			EXTRA_TOKEN = "wxapi_token", EXTRA_STATE = "wxapi_state";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.putExtra(EXTRA_TYPE, req.getType());
				intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				intent.putExtra(EXTRA_TRANSACTION, req.transaction);
				if (req instanceof SendAuth.Req) {
					String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					intent.putExtra(EXTRA_TOKEN, "wx" + UUID.nameUUIDFromBytes((appId + "/" + device).getBytes()).toString().replace("-", ""));
					intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
				}
				if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				int type = intent.getIntExtra(EXTRA_TYPE, 0);
				BaseResp resp;
				if (type == 1) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.token = intent.getStringExtra(EXTRA_TOKEN);
					auth.state = intent.getStringExtra(EXTRA_STATE);
					resp = auth;
				} else if (type == 2) {
					resp = new SendMessageToWX.Resp();
				} else {
					return false;
				}
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
