/*
 * Binds a list of blackboard comments to list rows, each showing the author's photo fetched from
 * the server and cropped to a circle, a gender icon, a floor number, a relative creation time and
 * the comment text. Row views are reused through a ViewHolder kept in the row's tag. The username,
 * photo and comment views are re-tagged with the current position on every bind, so the one
 * long-click handler created per row view can report the right row to the listener given to
 * setOnUsernameLongClickListener.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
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
import com.raldedex.nightcat.bean.BlackboardCommentBean;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.widget.CircleTransform;
import com.raldedex.nightcat.widget.TagSpan;

import java.util.ArrayList;

public class BlackboardCommentAdapter extends ArrayAdapter<BlackboardCommentBean> {
	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<BlackboardCommentBean> comment_list;
	public interface OnUsernameLongClickListener {
		boolean onLongClick(int position);
	}
	private OnUsernameLongClickListener onUsernameLongClickListener;
	public void setOnUsernameLongClickListener(OnUsernameLongClickListener onUsernameLongClickListener){
		this.onUsernameLongClickListener=onUsernameLongClickListener;
	}

	public BlackboardCommentAdapter(Context ctx, ArrayList<BlackboardCommentBean> comment_list) {
		super(ctx, R.layout.item_blackboard_comment, comment_list);
		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
		this.comment_list = comment_list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_blackboard_comment, parent, false);
		}
		// The tag check runs for both fresh and recycled views, so the holder and its listener are
		// built only once for each inflated row view.
		holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.iv_userPhoto = (ImageView) convertView.findViewById(R.id.iv_userPhoto);
			holder.iv_gender = (ImageView) convertView.findViewById(R.id.iv_gender);
			holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
			// The position is read from the view's tag when the click happens, not captured here,
			// so it stays correct after the row is recycled for another position.
			holder.tv_username.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View view) {
					return onUsernameLongClickListener.onLongClick(Integer.parseInt(view.getTag().toString()));
				}
			});
			holder.tv_floor = (TextView) convertView.findViewById(R.id.tv_floor);
			holder.tv_createOn = (TextView) convertView.findViewById(R.id.tv_createOn);
			holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
			convertView.setTag(holder);
		}
		final BlackboardCommentBean cb = comment_list.get(position);

		Glide.with(ctx)
				.load(StringUtil.server() + "/image/user/" + cb.getPhoto())
				.placeholder(R.drawable.icon)
				.animate(R.anim.fadein_animation)
				.diskCacheStrategy(DiskCacheStrategy.RESULT)
				.transform(new CircleTransform(ctx))
				.into(holder.iv_userPhoto);

		String gender_comment = cb.getGender();

		// A null or other gender clears the icon so a recycled row does not keep the previous
		// author's icon.
		if (gender_comment == null) holder.iv_gender.setImageResource(0);
		else if (gender_comment.equals("M"))
			holder.iv_gender.setImageResource(R.drawable.male);
		else if (gender_comment.equals("F"))
			holder.iv_gender.setImageResource(R.drawable.female);
		else holder.iv_gender.setImageResource(0);

		// Floors count down from the list size: with 5 comments, position 0 shows 5樓 and position
		// 4 shows 1樓.
		final int floorNum = comment_list.size() - position;
		holder.tv_floor.setText("" + floorNum + "樓");
		holder.tv_username.setText(cb.getUsername());
		// A 'T' between date and time is turned into a space before StringUtil.day_diff builds the
		// shown text.
		holder.tv_createOn.setText(StringUtil.day_diff(cb.getCreateOn().replace("T", " ")));

		String comment_str = cb.getComment();
		String replyUser		= cb.getReplyUser();
		SpannableStringBuilder sb 	= new SpannableStringBuilder();
		//處理回覆
		if (replyUser != null) {
			// replyUser must contain a colon: the part before it is the shown name and the part
			// after it goes to TagSpan.
			String[] split_tag = replyUser.split(":");
			String username_tag = split_tag[0];
			int start = 0;
			int end = username_tag.length();
			TagSpan ts = new TagSpan(ctx,split_tag[1],R.color.blue);
			SpannableString ss = new SpannableString(username_tag);
			// The span covers the whole reply name, so with a reply the text reads "回覆" + name + "
			// : " + comment.
			ss.setSpan(ts, start, end, 0);
			sb.append("回覆");
			sb.append(ss);
			sb.append(" : ");
		}
		//處理留言內容
		if (comment_str != null) sb.append(comment_str);
		holder.tv_comment.setText(sb);

		// These tags are the positions that the long-click handler and other listeners read back.
		holder.iv_userPhoto.setTag(position);
		holder.tv_username.setTag(position);
		holder.tv_comment.setTag(position);

		return convertView;
	}

	private static class ViewHolder {
		ImageView iv_userPhoto, iv_gender;
		TextView tv_username, tv_floor, tv_createOn, tv_comment;
	}
}
