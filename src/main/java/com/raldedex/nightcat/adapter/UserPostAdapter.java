/*
 * Shows a user's posts as square thumbnails, each a quarter of the screen width wide, using the
 * first picture of each post. getView creates a holder once per inflated view, sizing the image
 * there, and on every call clears and reloads the picture for the row's post.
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
import com.raldedex.nightcat.bean.BlackboardBean;
import com.raldedex.nightcat.util.ViewUtil;

import java.util.ArrayList;
import com.raldedex.nightcat.util.StringUtil;

/*
用户帖子数据适配器
 */

public class UserPostAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    ArrayList<BlackboardBean> userPost_list;
    private Context ctx;

    public UserPostAdapter(Context ctx,ArrayList<BlackboardBean> userPost_list){
        this.ctx = ctx;
        this.userPost_list = userPost_list;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return userPost_list.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_user_post, parent, false);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if(holder == null) {
            // Sizing happens only when a holder is created, because a recycled view already has
            // its size. For example, a 1080-pixel-wide screen gives 270 by 270 pixel thumbnails.
            int width = ViewUtil.screenSize(ctx).widthPixels;
            holder = new ViewHolder();
            holder.iv_picture = (ImageView) convertView.findViewById(R.id.iv_picture);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.iv_picture.getLayoutParams();
            lp.width = width / 4;
            lp.height = width / 4;
            holder.iv_picture.setLayoutParams(lp);
            convertView.setTag(holder);
        }
        // Clears the recycled picture so the old post doesn't show while the new one loads.
        holder.iv_picture.setImageDrawable(null);
        BlackboardBean hb = userPost_list.get(position);
        Glide.with(ctx)
                .load(StringUtil.server() + "/image/post/" + hb.getPicture().split(",")[0])
                .placeholder(R.drawable.stub)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.iv_picture);
        return convertView;
    }

    private static class ViewHolder {
        ImageView iv_picture;
    }
}
