/*
 * Static helpers that turn drawables into bitmaps and size an ImageView to a square based on the
 * screen width.
 */
package com.raldedex.nightcat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 用于处理图片的方法
 */
public class ImageUtil {

	/** 读取本地图片资源为Bitmap **/
	public static Bitmap getLocalBitmap(Context ctx, int resId) {
		return drawableToBitmap(ctx.getResources().getDrawable(resId));
	}

	/** 把ImageView调成正方形，边长为屏幕宽度减去margin **/
	public static void resizeImage(Context ctx, ImageView iv, int margin) {
		// A 1080px-wide screen with margin 40 gives a 1040 by 1040 view.
		int width = ViewUtil.screenSize(ctx).widthPixels - margin;
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		lp.width = width;
		lp.height = width;
		iv.setLayoutParams(lp);
	}

	/** Drawable转Bitmap **/
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable that holds a bitmap returns that bitmap directly.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1; clamping to 1 still yields a valid 1x1
		// bitmap.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
