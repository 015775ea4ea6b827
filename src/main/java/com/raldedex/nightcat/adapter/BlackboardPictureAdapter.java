/*
 * Pages through a post's pictures, one page per file name, each loaded from the server's post
 * image path and stretched to fill the page. Every page overlays a TagView for each tag whose tag
 * index equals that page. Tapping a tag opens UserInfo with the tag's user id for "people" tags,
 * and SearchTag with the type and description for any other type. instantiateItem adds the page
 * view to the container and returns that view as the page key, which is why isViewFromObject
 * compares by identity and destroyItem removes the key itself.
 */
package com.raldedex.nightcat.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.SearchTag;
import com.raldedex.nightcat.activities.UserInfo;
import com.raldedex.nightcat.bean.TagBean;
import com.raldedex.nightcat.util.ImageUtil;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.TagView;

import java.util.ArrayList;
import com.raldedex.nightcat.util.StringUtil;

public class BlackboardPictureAdapter extends PagerAdapter {
	Activity ctx;
	String[] picture_list;
	/**
	 * Tags for every page; each TagBean's tag index picks the page it belongs to.
	 */
	ArrayList<TagBean> tag_list;
	LayoutInflater inflater;

	public BlackboardPictureAdapter(Activity ctx, String[] picture_list, ArrayList<TagBean> tag_list) {
		this.ctx = ctx;
		this.picture_list = picture_list;
		this.tag_list = tag_list;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return picture_list.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.item_blackboard_picture, container, false);
		ImageView iv_picture = (ImageView) view.findViewById(R.id.iv_picture);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		iv_picture.setLayoutParams(lp);

		ImageUtil.resizeImage(ctx, iv_picture, 0);
		Glide.with(ctx)
				.load(StringUtil.server() + "/image/post/" + picture_list[position])
				.placeholder(R.drawable.stub)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(iv_picture);
		iv_picture.setScaleType(ImageView.ScaleType.FIT_XY);

		RelativeLayout rl_tag = (RelativeLayout) view.findViewById(R.id.rl_tag);

		// The whole tag list is scanned for every page that is created.
		for (int i = 0; i < tag_list.size(); i++) {
			TagBean tag = tag_list.get(i);
			if (tag.getTagIndex() == position) {
				TagView v = new TagView(ctx, tag.getTagDescription(), tag.getDirection(), tag.getColor(), tag.getType());
				RelativeLayout.LayoutParams lp_tagView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Both coordinates are fractions scaled by the screen width: x = 0.5 on a
				// 1080-pixel-wide screen gives a 540-pixel left margin, and y = 0.25 gives a
				// 270-pixel top margin.
				lp_tagView.leftMargin = (int) (tag.getX() * ViewUtil.screenSize(ctx).widthPixels);
				lp_tagView.topMargin = (int) (tag.getY() * ViewUtil.screenSize(ctx).widthPixels);
				v.setLayoutParams(lp_tagView);

				rl_tag.addView(v);

				// The tag holds the index into tag_list, not the page position, and the click
				// handler reads it back.
				v.setTag(i);

				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// This local shadows the page position and holds the tag's index in
						// tag_list.
						int position = Integer.parseInt(view.getTag().toString());
						final TagBean tagBean = tag_list.get(position);
						switch (tagBean.getType()) {
							case "people":
								getUserInfo(tagBean.getTagUserID());
								break;
							default:
								Bundle b = new Bundle();
								b.putString("type", tagBean.getType());
								b.putString("tagDescription", tagBean.getTagDescription());
								IntentUtil.startActivityWithBundle(ctx, SearchTag.class, b);
								break;
						}
					}
				});
			}
		}
		// The page view is both added to the container and returned, so the same object serves as
		// the pager's key.
		view.setTag(position);
		container.addView(view);
		return view;
	}

	/**
	 * Opens UserInfo with the given id under the "userID" key.
	 */
	public void getUserInfo(String userID) {
		Bundle b = new Bundle();
		b.putString("userID", userID);
		IntentUtil.startActivityWithBundle(ctx, UserInfo.class, b);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
