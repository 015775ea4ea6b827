/*
 * Shows each picture file name as a square thumbnail whose side is a quarter of the screen width,
 * loaded from the server's post image path. getItem returns null and getItemId returns 0 for every
 * position, so callers can only work with positions.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.util.StringUtil;

public class BlackboardPreviewAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	private String[] pictures;

	public BlackboardPreviewAdapter(Context ctx, String[] pictures) {
		this.ctx = ctx;
		this.pictures = pictures;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return pictures.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_blackboard_preview, parent, false);
		}
		// Sizing is done only when a holder is first created for an inflated view; recycled views
		// keep their size.
		holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			int width = ViewUtil.screenSize(ctx).widthPixels;
			holder = new ViewHolder();
			holder.iv_picture = (ImageView) convertView.findViewById(R.id.iv_picture);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.iv_picture.getLayoutParams();
			// For example, a 1080-pixel-wide screen gives 270-pixel squares, four to a row's
			// width.
			lp.width = width / 4;
			lp.height = width / 4;
			holder.iv_picture.setLayoutParams(lp);
			convertView.setTag(holder);
		}
		// The old image is cleared first, so a recycled row does not show the previous picture
		// while the new one loads.
		holder.iv_picture.setImageDrawable(null);
		Glide.with(ctx)
				.load(StringUtil.server() + "/image/post/" + pictures[position])
				.placeholder(R.drawable.stub)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(holder.iv_picture);

		return convertView;
	}

	private static class ViewHolder {
		ImageView iv_picture;
	}
}
