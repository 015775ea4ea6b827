/*
 * Pager adapter that builds one full-size ImageView per drawable id in the given array, stretched
 * with FIT_XY, and removes that view when the pager drops the page.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 教学页：每页一张图
 */
public class TutorialAdapter extends PagerAdapter {
	private Context ctx;
	private int[] imgResources;

	public TutorialAdapter(Context ctx, int[] imgResources) {
		this.ctx = ctx;
		this.imgResources = imgResources;
	}

	@Override
	public int getCount() {
		return imgResources.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so an identity comparison
		// is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = new ImageView(ctx);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// The pager passes positions from 0 to getCount() - 1, so this index stays inside the
		// array.
		iv.setImageResource(imgResources[position]);
		container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
