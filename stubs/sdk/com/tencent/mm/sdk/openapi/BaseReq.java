// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.BaseReq): a request to WeChat; getType() 1 sign-in, 2 share.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
