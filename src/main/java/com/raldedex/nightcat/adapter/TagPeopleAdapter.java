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

/**
 * Searchable user list. user_list is what is shown and is shared with ArrayAdapter and the caller.
 * user_list_backup is a copy made in the constructor, or at the first filter if the list was still empty.
 */
public class TagPeopleAdapter extends ArrayAdapter<UserBean> {
    private LayoutInflater inflater;
    private Context ctx;
    ArrayList<UserBean> user_list = new ArrayList<>();
    ArrayList<UserBean> user_list_backup = new ArrayList<>();


    public TagPeopleAdapter(Context ctx, ArrayList<UserBean> user_list) {
        super(ctx, R.layout.item_search_page, user_list);
        this.ctx = ctx;
        inflater = LayoutInflater.from(ctx);
        this.user_list = user_list;
        this.user_list_backup.addAll(user_list);
    }

    private static class ViewHolder {
        ImageView iv_userPhoto;
        TextView tv_username;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = inflater.inflate(R.layout.item_search_page, parent, false);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.iv_userPhoto = (ImageView) convertView.findViewById(R.id.iv_userPhoto);
            holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            convertView.setTag(holder);

        }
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

    /**
     * Matches a lowercase substring of each username against the copy taken at the first filter; an empty
     * query restores every user. user_list is rewritten in place, so the caller's list changes
     * too. Usernames must be non-null.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        if (user_list_backup.isEmpty()) user_list_backup.addAll(user_list);
        user_list.clear();
        if (charText.length() == 0) {
            user_list.addAll(user_list_backup);
        }
        else
        {
            for (UserBean user : user_list_backup)
            {
                if (user.getUsername().toLowerCase().contains(charText))
                {
                    user_list.add(user);
                }
            }
        }
        // Without this call the list keeps drawing the old rows and the old count.
        notifyDataSetChanged();
    }

}
