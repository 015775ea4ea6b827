/*
 * Binds forum comments to rows with the commenter's circular photo, gender icon, name, comment
 * text, relative time and floor number. A reply is prefixed with an "@name " part that carries a
 * TagSpan built from the reply field. Recycling uses a ViewHolder in the view tag. The photo's
 * click listener is attached once and reads the row position from the tag set at each bind, then
 * opens UserInfo for that commenter.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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
import com.raldedex.nightcat.bean.ForumCommentBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.widget.CircleTransform;
import com.raldedex.nightcat.widget.TagSpan;

import java.util.ArrayList;

public class ForumCommentAdapter extends ArrayAdapter<ForumCommentBean> {
	private LayoutInflater inflater;
	private Context ctx;
	private ViewHolder holder;
	private ArrayList<ForumCommentBean> forumComment_list;
	
	public ForumCommentAdapter(Context ctx, ArrayList<ForumCommentBean> forumComment_list) {
		super(ctx, R.layout.item_forum_comment, forumComment_list);
		this.inflater = LayoutInflater.from(ctx);
		this.forumComment_list = forumComment_list;
		this.ctx = ctx;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_forum_comment, parent, false);
		}
		holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.iv_userPhoto = (ImageView) convertView.findViewById(R.id.iv_userPhoto);
			holder.iv_userPhoto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ForumCommentBean fcb = forumComment_list.get(Integer.parseInt(v.getTag().toString()));
					Bundle b = new Bundle();
					b.putString("userID", fcb.getUserID());
					IntentUtil.startActivityWithBundle(ctx, UserInfo.class, b);
				}
			});
			holder.iv_gender = (ImageView) convertView.findViewById(R.id.iv_gender);
			holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
			holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
			holder.tv_createOn = (TextView) convertView.findViewById(R.id.tv_createOn);
			holder.tv_floor = (TextView) convertView.findViewById(R.id.tv_floor);
			convertView.setTag(holder);
		}

		ForumCommentBean fcb = forumComment_list.get(position);
		
		// Set on every bind because the listener was created for whichever row first used this
		// view.
		holder.iv_userPhoto.setTag(position);
		Glide
		.with(ctx)
		.load(StringUtil.server() + "/image/user/" + fcb.getPhoto())
		.placeholder(R.drawable.icon)
		.animate(R.anim.fadein_animation)
		.diskCacheStrategy(DiskCacheStrategy.RESULT)
		.transform(new CircleTransform(ctx))
		.into(holder.iv_userPhoto);
		
		String gender = fcb.getGender();
		// Resource 0 clears a recycled gender icon when the commenter has no gender value.
		if(gender == null) {
			holder.iv_gender.setImageResource(0);
		}
		else if (gender.equals("M")) {
			holder.iv_gender.setImageResource(R.drawable.male);
		}
		else if (gender.equals("F")) {
			holder.iv_gender.setImageResource(R.drawable.female);
		}
		
		holder.tv_username.setTag(position);
		holder.tv_username.setText(fcb.getUsername());
		
		String replyUser = fcb.getReplyUser();
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if(replyUser != null) {
			// The reply field is split on ":". The first part becomes the displayed name and the
			// second part is handed to TagSpan with the blue colour, so the field needs at least
			// one colon.
			String[] split_tag = replyUser.split(":");
			String replyUsername = "@" + split_tag[0] + " ";
			int start = 0;
			// The span stops before the trailing space, e.g. "Amy" gives "@Amy " of length 5 and a
			// span over indexes 0 to 4, covering "@Amy".
			int end = replyUsername.length() - 1;
			TagSpan ts = new TagSpan(ctx, split_tag[1], R.color.blue);
			SpannableString ss = new SpannableString(replyUsername);
			ss.setSpan(ts, start, end, 0);
			sb.append(ss);
		}
		// The comment text always follows, with or without the reply prefix.
		sb.append(fcb.getComment());
		holder.tv_comment.setText(sb);
		
		// The "T" separating date and time in the stored timestamp is replaced by a space before
		// day_diff works out the relative time.
		holder.tv_createOn.setText(StringUtil.day_diff(fcb.getCreateOn().replace("T", " ")));
		
		// Floors count down from the top: with 10 comments the first row shows 10 and the last row
		// 1.
		holder.tv_floor.setText((forumComment_list.size() - position) + ResourceUtil.get_str(R.string.floor));
		
		return convertView;
	}
	
	private static class ViewHolder {
	    ImageView iv_userPhoto;
	    ImageView iv_gender;
	    TextView tv_username;
	    TextView tv_comment;
	    TextView tv_createOn;
	    TextView tv_floor;
	}
}
