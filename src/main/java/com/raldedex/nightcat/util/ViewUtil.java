/*
 * Static helpers for views: read the screen's metrics, test whether a raw screen point falls
 * inside a view's on-screen bounds, show or hide the soft keyboard, and decode a stream into a
 * bitmap downsampled by a power of two toward a requested size. The helpers keep no state of their
 * own, and each works only through the Context, Activity, View or stream it is given.
 */
package com.raldedex.nightcat.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用于处理View的方法
 */
public class ViewUtil {

	/** 获取屏幕尺寸 **/
	public static DisplayMetrics screenSize(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/** 判断屏幕上的点(rawX, rawY)是否在View之内 **/
	public static boolean isPointInsideView(float x, float y, View view) {
		// getLocationOnScreen fills the view's top-left corner in screen coordinates, so x and y
		// must be raw screen coordinates as well, not view-local ones.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// The edges count as inside: for a view at (10, 20) that is 100 wide, x = 110 still
		// passes.
		return x >= location[0] && x <= location[0] + view.getWidth()
				&& y >= location[1] && y <= location[1] + view.getHeight();
	}

	/** 显示或隐藏键盘；隐藏时view可为null（取当前焦点） **/
	public static void showKeyboard(Activity activity, View view, boolean isShow) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isShow) {
			// Showing needs a non-null view, because only the hide branch falls back when view is
			// null.
			view.requestFocus();
			imm.showSoftInput(view, 0);
		} else {
			// Hiding only needs a window token, so any view in the window will do; the decor view
			// is used when nothing has focus.
			if (view == null) {
				view = activity.getCurrentFocus();
			}
			if (view == null) {
				view = activity.getWindow().getDecorView();
			}
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** 按所需尺寸缩小取样读取图片，节省内存 **/
	public static Bitmap decodeSampledBitmapFromResourceMemOpt(InputStream inputStream, int reqWidth, int reqHeight) {
		try {
			// 流只能读一次，先读进内存，再解码两次（先取尺寸，再取图）
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			inputStream.close();
			byte[] data = bos.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and builds
			// no pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int inSampleSize = 1;
			// The sample size doubles while the next halving still covers both requested sizes. A
			// 4000x3000 image requested at 1000x700 goes to 2 (2000x1500), then 4 (1000x750), and
			// stops there, because 8 would give 500x375.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			e.printStackTrace();
			// Callers get null when reading the stream fails.
			return null;
		}
	}
}
