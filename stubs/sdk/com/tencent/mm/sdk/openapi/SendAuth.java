// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.SendAuth): the sign-in request and its answer; the answer's token is the
// code that the WeChat sign-in service (R.string.wechat_api_url, /sns/oauth2/access_token) turns into an access token.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;

		public int getType() {
			return 1;
		}
	}

	public static class Resp extends BaseResp {
		public String token;
		public String state;

		public int getType() {
			return 1;
		}
	}
}
