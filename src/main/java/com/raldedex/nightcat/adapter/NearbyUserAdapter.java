/*
 * Binds nearby users to rows showing a circular profile photo, the username and the distance in
 * kilometres. Each recycled view keeps a ViewHolder in its tag, and each bind clears the old photo
 * before Glide loads the new one.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.bean.NearbyUserBean;
import com.raldedex.nightcat.widget.CircleTransform;

import java.text.DecimalFormat;
import java.util.ArrayList;
import com.raldedex.nightcat.util.StringUtil;

public class NearbyUserAdapter extends ArrayAdapter<NearbyUserBean> {
	private LayoutInflater inflater;
	private Context ctx;
	ArrayList<NearbyUserBean> user_list;

	public NearbyUserAdapter(Context ctx, ArrayList<NearbyUserBean> user_list) {
		super(ctx, R.layout.item_nearby_user, user_list);
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.user_list = user_list;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_nearby_user, parent, false);
        }
    	ViewHolder holder = (ViewHolder) convertView.getTag();
        if(holder == null){
        	holder = new ViewHolder();
        	holder.iv_userPhoto = (ImageView) convertView.findViewById(R.id.iv_userPhoto);
        	holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
        	holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
        	convertView.setTag(holder);
        }
        // Drops the previous user's photo from a recycled row before the new load starts.
        holder.iv_userPhoto.setImageDrawable(null);
        
        NearbyUserBean user = user_list.get(position);
        
        Glide
		.with(ctx)
		.load(StringUtil.server() + "/image/user/" + user.getPhoto())
		.placeholder(R.drawable.icon)
		.animate(R.anim.fadein_animation)
		.diskCacheStrategy(DiskCacheStrategy.RESULT)
		.transform(new CircleTransform(ctx))
		.into(holder.iv_userPhoto);

        holder.tv_username.setText(user.getUsername());
        
    	// The pattern "#.##" keeps at most two decimals and drops trailing zeros, e.g. "3.14159"
    	// shows 3.14 and "2.0" shows 2; the distance string must parse as a double.
    	DecimalFormat decimalFormat = new DecimalFormat("#.##");
    	holder.tv_distance.setText("\u8ddd\u79bb" + decimalFormat.format(Double.parseDouble(user.getDistance())) + "km");
    	
		return convertView;
	}
	
	/**
	 * Holds the three child views so the lookups run only when a view is first set up.
	 */
	private static class ViewHolder {
	    ImageView iv_userPhoto;
	    TextView tv_username;
	    TextView tv_distance;
	}
}
