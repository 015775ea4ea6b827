// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXMediaMessage): what a share sends (e.g. a WXImageObject).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
