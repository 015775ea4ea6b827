// Stand-in for the QQ open SDK (com.tencent.tauth.IUiListener): the answer to a QQ call (a JSONObject on success), on the main thread.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
