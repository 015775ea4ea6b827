package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.UserInfo;
import com.raldedex.nightcat.bean.ForumBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.widget.CircleTransform;

import java.util.ArrayList;

public class ForumAdapter extends ArrayAdapter<ForumBean> {
	private LayoutInflater inflater;
	private Context ctx;
	private ViewHolder holder;
	private ArrayList<ForumBean> forum_list;
	/**
	 * When true, the type icon is removed from every row and the post type is never read.
	 */
	private Boolean isHiddenType;
	
	/**
	 * Topic types 1 to 5 map to these five icons at index type - 1; type 0 means no icon.
	 */
	private int[] topic_type_img = {R.drawable.forum_topic_fight, R.drawable.forum_topic_emotion, R.drawable.forum_topic_private, R.drawable.forum_topic_sex, R.drawable.forum_topic_question};
	
	public ForumAdapter(Context ctx, ArrayList<ForumBean> forum_list, Boolean isHiddenType) {
		super(ctx, R.layout.item_forum, forum_list);
		this.inflater = LayoutInflater.from(ctx);
		this.forum_list = forum_list;
		this.ctx = ctx;
		this.isHiddenType = isHiddenType;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_forum, parent, false);
		}
		holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.iv_forum_type = (ImageView) convertView.findViewById(R.id.iv_forum_type);
			// Hidden once at setup; the bind code below leaves the icon alone in this mode, so it
			// stays gone on reuse.
			if(isHiddenType) {
				holder.iv_forum_type.setVisibility(View.GONE);
			}
			holder.tv_description = (TextView) convertView.findViewById(R.id.tv_description);
			holder.iv_userPhoto = (ImageView) convertView.findViewById(R.id.iv_userPhoto);
			holder.iv_userPhoto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ForumBean fb = forum_list.get(Integer.parseInt(v.getTag().toString()));
					String privacy = fb.getPrivacy();
					// A null privacy opens nothing on click, although the bind code below still
					// shows such a post's author normally.
					if(privacy != null) {
						if(!privacy.equals("anonymous")) {
							Bundle b = new Bundle();
							b.putString("userID", fb.getUserID());
							IntentUtil.startActivityWithBundle(ctx, UserInfo.class, b);
						}
					}
				}
			});
			holder.iv_gender = (ImageView) convertView.findViewById(R.id.iv_gender);
			holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
			holder.tv_username.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same rule as the photo listener, so tapping either the photo or the name
					// behaves identically.
					ForumBean fb = forum_list.get(Integer.parseInt(v.getTag().toString()));
					String privacy = fb.getPrivacy();
					if(privacy != null) {
						if(!privacy.equals("anonymous")) {
							Bundle b = new Bundle();
							b.putString("userID", fb.getUserID());
							IntentUtil.startActivityWithBundle(ctx, UserInfo.class, b);
						}
					}
				}
			});
			holder.tv_createOn = (TextView) convertView.findViewById(R.id.tv_createOn);
			holder.tv_commentCount = (TextView) convertView.findViewById(R.id.tv_commentCount);
			holder.tv_viewCount = (TextView) convertView.findViewById(R.id.tv_viewCount);
			convertView.setTag(holder);
		}

		ForumBean fb = forum_list.get(position);
		
		holder.tv_title.setText(fb.getTitle());
		
		holder.tv_description.setText(fb.getDescription());
		
		String privacy = fb.getPrivacy();
		// Null-safe check: only an explicit "anonymous" value swaps in the anonymous icon and
		// label.
		if(privacy != null && privacy.equals("anonymous")) {
			holder.iv_userPhoto.setImageResource(R.drawable.anonymous_icon);
			// Resource 0 clears whatever gender icon the recycled row showed.
			holder.iv_gender.setImageResource(0);
			holder.tv_username.setText(ResourceUtil.get_str(R.string.button_anonymous));
		}
		else {
			Glide
			.with(ctx)
			.load(StringUtil.server() + "/image/user/" + fb.getPhoto())
			.placeholder(R.drawable.icon)
			.animate(R.anim.fadein_animation)
			.diskCacheStrategy(DiskCacheStrategy.RESULT)
			.transform(new CircleTransform(ctx))
			.into(holder.iv_userPhoto);
			
			String gender = fb.getGender();
			if(gender == null) {
				holder.iv_gender.setImageResource(0);
			}
			else if (gender.equals("M")) {
				holder.iv_gender.setImageResource(R.drawable.male);
			}
			else if (gender.equals("F")) {
				holder.iv_gender.setImageResource(R.drawable.female);
			}
			holder.tv_username.setText(fb.getUsername());
		}
		
		if(!isHiddenType) {
			if(fb.getType() != 0) {
				// For example, type 3 shows topic_type_img[2]. Visibility is set again because a
				// recycled row may have hidden the icon for a type-0 post.
				holder.iv_forum_type.setImageResource(topic_type_img[fb.getType() - 1]);
				holder.iv_forum_type.setVisibility(View.VISIBLE);
			}
			else {
				holder.iv_forum_type.setVisibility(View.GONE);
			}
		}
		
		holder.tv_createOn.setText(StringUtil.calculate_end_time());
		
		String commentCount = fb.getCommentCount();
		// Counts of four or more digits are capped, e.g. "1000" shows 999+ while "999" shows as
		// is.
		if(commentCount.length() >= 4) {
			holder.tv_commentCount.setText("999+");
		}
		else {
			holder.tv_commentCount.setText("" + commentCount);
		}
		
		String viewCount = fb.getViewCount();
		if(viewCount.length() >= 4) {
			holder.tv_viewCount.setText("999+");
		}
		else {
			holder.tv_viewCount.setText("" + viewCount);
		}
		
		// Refreshed on each bind so the listeners attached at setup resolve the post now shown in
		// this row.
		holder.iv_userPhoto.setTag(position);
		holder.tv_username.setTag(position);
		
		return convertView;
	}
	
	private static class ViewHolder {
	    TextView tv_title;
	    ImageView iv_forum_type;
	    TextView tv_description;
	    ImageView iv_userPhoto;
	    ImageView iv_gender;
	    TextView tv_username;
	    TextView tv_createOn;
	    TextView tv_commentCount;
	    TextView tv_viewCount;
	}
}
