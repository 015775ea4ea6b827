/*
 * Displays an image and sends it to WeChat as an image message, either to a chat or to moments,
 * then closes the screen. onCreate sets up the API first. It then calls the overridable
 * getPassData, which fills bm and, in subclasses, title and description. Last, it shows bm in the
 * preview.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.raldedex.nightcat.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.umeng.analytics.MobclickAgent;

/**
 * 分享图片到微信好友/朋友圈，结果由 WXEntryActivity 提示
 * Intent information: picture_local_path(String)
 **/
public class SharePageActivity extends Activity {

	IWXAPI api;
	ImageView iv_picture;
	Bitmap bm;
	// title and description of the shared message (ShareEventVoteActivity sets them)
	String title, description;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_page);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		iv_picture = (ImageView) findViewById(R.id.iv_picture);
		// This call must come after iv_picture is found and before setImageBitmap, because
		// subclasses override it to supply bm.
		getPassData();
		iv_picture.setImageBitmap(bm);
	}

	public void getPassData() {
		// BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves the
		// preview and the shared image empty.
		bm = BitmapFactory.decodeFile(getIntent().getExtras().getString("picture_local_path"));
	}

	/** view tag 0: a chat (WXSceneSession), 1: moments (WXSceneTimeline) **/
	public void share_wechat(View v) {
		WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bm));
		msg.title = title;
		msg.description = description;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The fixed prefix plus the current milliseconds gives each request its own transaction
		// id.
		req.transaction = "img" + System.currentTimeMillis();
		req.message = msg;
		// The clicked view's tag is parsed as the scene number, so each share button needs a tag
		// of "0" or "1"; a non-numeric tag makes parseInt throw.
		req.scene = Integer.parseInt(v.getTag().toString());
		api.sendReq(req);
		finish();
	}

	public void back(View v) {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
