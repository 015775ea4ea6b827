/*
 * Glide transformation that takes the centre square of an image and draws it as an anti-aliased
 * circle on a square ARGB_8888 bitmap, reusing a bitmap from Glide's pool when one is available.
 */
package com.raldedex.nightcat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide用：把图片裁成圆形（头像）
 */
public class CircleTransform extends BitmapTransformation {

	public CircleTransform(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// The diameter is the shorter side, so a 300x200 image yields a 200x200 result; outWidth
		// and outHeight are ignored.
		int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
		Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
		if (result == null) {
			result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		// 取图片中间的正方形
		BitmapShader shader = new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifting the shader back by half of each side's excess centres the square: for 300x200
		// the shift is -50 on x and 0 on y.
		matrix.setTranslate(-(toTransform.getWidth() - size) / 2f, -(toTransform.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint();
		paint.setShader(shader);
		paint.setAntiAlias(true);
		float r = size / 2f;
		new Canvas(result).drawCircle(r, r, r, paint);
		return result;
	}

	@Override
	public String getId() {
		// Glide keys cached results by this id, so every instance of this class counts as the same
		// transformation.
		return getClass().getName();
	}
}
