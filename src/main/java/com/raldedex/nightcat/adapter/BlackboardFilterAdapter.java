/*
 * Shows one square thumbnail for each drawable resource id in preview_color_list inside a
 * RecyclerView, and passes taps to an optional listener. Each thumbnail's side is fixed when the
 * holder is created, from the screen width read once in the constructor.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.ViewUtil;

public class BlackboardFilterAdapter extends RecyclerView.Adapter<BlackboardFilterAdapter.ViewHolder> {

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView iv_picture;

		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

	private LayoutInflater inflater;
	/**
	 * Drawable resource ids, one per item, passed straight to setImageResource.
	 */
	private int[] preview_color_list;
	private OnItemClickListener mOnItemClickListener;
	private int width;

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
		this.mOnItemClickListener = mOnItemClickListener;
	}

	public BlackboardFilterAdapter(Context ctx, int[] preview_color_list) {
		this.preview_color_list = preview_color_list;
		inflater = LayoutInflater.from(ctx);
		width = ViewUtil.screenSize(ctx).widthPixels;
	}

	@Override
	public int getItemCount() {
		return preview_color_list.length;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_blackboard_filter, parent, false);
		ViewHolder holder = new ViewHolder(view);
		holder.iv_picture = (ImageView) view.findViewById(R.id.iv_picture);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.iv_picture.getLayoutParams();
		// Width divided by 4.5 and truncated: a 1080-pixel-wide screen gives 240-pixel squares, so
		// about four and a half fit across.
		lp.width = (int) (width / 4.5);
		lp.height = (int) (width / 4.5);
		holder.iv_picture.setLayoutParams(lp);
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		holder.iv_picture.setImageResource(preview_color_list[position]);
		// The click handler is attached only if a listener was set before this bind, and it
		// reports the position captured at bind time.
		if (mOnItemClickListener != null)
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnItemClickListener.onItemClick(holder.itemView, position);
				}
			});
	}
}
