/*
 * Lists users as rows with a circular profile photo and a username. getView inflates or reuses the
 * item_search_page row and caches its two child views in a ViewHolder kept as the view's tag. It
 * then fills them from the UserBean at that position. Photos load through Glide from the server's
 * user image path, with a placeholder icon, a fade-in and a circle crop, and the transformed
 * result is kept in the disk cache.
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
import com.raldedex.nightcat.bean.UserBean;
import com.raldedex.nightcat.widget.CircleTransform;

import java.util.ArrayList;
import com.raldedex.nightcat.util.StringUtil;

public class SearchPageAdapter extends ArrayAdapter<UserBean> {
    private LayoutInflater inflater;
    private Context ctx;
    ArrayList<UserBean> user_list;

    public SearchPageAdapter(Context ctx, ArrayList<UserBean> user_list) {
        super(ctx, R.layout.item_search_page, user_list);
        this.ctx = ctx;
        inflater = LayoutInflater.from(ctx);
        this.user_list = user_list;
    }

    private static class ViewHolder {
        ImageView iv_userPhoto;
        TextView tv_username;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = inflater.inflate(R.layout.item_search_page, parent, false);
        // The holder is local to each call; a null tag means the view was just inflated and still
        // needs its lookups.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.iv_userPhoto = (ImageView) convertView.findViewById(R.id.iv_userPhoto);
            holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            convertView.setTag(holder);

        }
        // Clears the previous user's photo on a reused row before the new load starts.
        holder.iv_userPhoto.setImageDrawable(null);

        UserBean ub = user_list.get(position);

        Glide.with(ctx).load(StringUtil.server() + "/image/user/" + ub.getPhoto())
                .placeholder(R.drawable.icon)
                .animate(R.anim.fadein_animation)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .transform(new CircleTransform(ctx))
                .into(holder.iv_userPhoto);

        holder.tv_username.setText(ub.getUsername());


        return convertView;

    }
}
