/*
 * Shows a grid of post pictures for a tag, one square thumbnail per BlackboardBean. Each cell is
 * sized to half the screen width. It loads the first picture of the post through Glide from the
 * server's post image path, with a stub placeholder.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.bean.BlackboardBean;
import com.raldedex.nightcat.util.ViewUtil;

import java.util.ArrayList;
import com.raldedex.nightcat.util.StringUtil;

public class SearchTagAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context ctx;
    ArrayList<BlackboardBean> userPost_list;

    public SearchTagAdapter(Context ctx, ArrayList<BlackboardBean> userPost_list) {
        this.ctx = ctx;
        this.userPost_list = userPost_list;
        inflater = LayoutInflater.from(ctx);


    }

    private static class ViewHolder {
        ImageView iv_picture;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Screen size is read on every call, but it is applied only when a view's holder is first
        // made.
        DisplayMetrics screen = ViewUtil.screenSize(ctx);
        final int width = screen.widthPixels;


        if (convertView == null) convertView = inflater.inflate(R.layout.item_user_post, parent, false);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.iv_picture = (ImageView) convertView.findViewById(R.id.iv_picture);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iv_picture.getLayoutParams();
            // Half the screen width on both sides makes a square cell, so two fit across; a 1080
            // px wide screen gives 540 by 540.
            params.width = width / 2;
            params.height = width / 2;
            holder.iv_picture.setLayoutParams(params);

            convertView.setTag(holder);

        }
        holder.iv_picture.setImageDrawable(null);

        BlackboardBean hb = userPost_list.get(position);

        // picture holds comma-separated file names and only the one at index 0 is shown, so
        // "a.jpg,b.jpg" loads a.jpg; SOURCE caching keeps the downloaded original.
        Glide.with(ctx).load(StringUtil.server() + "/image/post/" + hb.getPicture().split(",")[0])
                .placeholder(R.drawable.stub)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.iv_picture);


        return convertView;

    }

    @Override
    public int getCount() {
        return userPost_list.size();
    }

    /**
     * No item object is returned; getView reads each row straight from userPost_list by position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
