/*
 * A clickable text span tied to a user id. When drawn, it uses the given colour without an
 * underline. When clicked, it opens UserInfo with the id in a bundle under the key userID. The id
 * can be swapped after creation, and the next click uses the new value.
 */
package com.raldedex.nightcat.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.raldedex.nightcat.activities.UserInfo;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;

public class TagSpan extends ClickableSpan {
	private String userID;
	private int textColor;
	private Context ctx;

	public TagSpan(Context context, String userID,int textColor) {
		this.ctx = context;
		this.userID = userID;
		this.textColor=textColor;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	@Override
	public void onClick(View view) {
		Bundle b = new Bundle();
		b.putString("userID", userID);
		IntentUtil.startActivityWithBundle(ctx, UserInfo.class,b);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		// super applies the default link styling first; these two calls then override its colour
		// and underline on every draw.
		ds.setColor(ResourceUtil.get_color(this.textColor));
		ds.setUnderlineText(false);
	}
}
