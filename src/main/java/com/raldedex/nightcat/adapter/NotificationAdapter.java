/*
 * Renders each notification as a row with the sender's circular photo, a gender icon, a message
 * made of the username plus a per-type string, a relative age, and a background shade that marks
 * it read or unread. getView inflates or reuses a row and caches its child views in a ViewHolder
 * stored as the view's tag. It then fills every field from the bean at that position. Photos come
 * from the server's user image path through Glide, with a placeholder icon, a fade-in, a circle
 * crop and the transformed result cached on disk.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.bean.NotificationBean;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.widget.CircleTransform;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter<NotificationBean> {
    /**
     * Same list handed to ArrayAdapter, so getView's index always lines up with the adapter's
     * count.
     */
    private ArrayList<NotificationBean> notification_list;
    private LayoutInflater inflater;
    private Context ctx;
    /**
     * Holds the holder of whichever row getView handled last; it is reassigned on every call.
     */
    private ViewHolder holder;

    public NotificationAdapter(Context ctx, ArrayList<NotificationBean> notification_list) {
        super(ctx, R.layout.item_notification, notification_list);
        inflater = LayoutInflater.from(ctx);
        this.notification_list = notification_list;
        this.ctx = ctx;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = inflater.inflate(R.layout.item_notification, parent, false);
        // A freshly inflated view has no tag, so holder is null and the lookups below run once per
        // view; a recycled view returns the holder it already carries.
        holder=(ViewHolder)convertView.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.iv_userPhoto = (ImageView) convertView.findViewById(R.id.iv_userPhoto);
            holder.iv_gender = (ImageView) convertView.findViewById(R.id.iv_gender);
            holder.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
            holder.tv_createOn = (TextView) convertView.findViewById(R.id.tv_createOn);

            convertView.setTag(holder);
        }

        // Clears the photo left by the row this view showed before, so it does not show while
        // Glide loads the new one.
        holder.iv_userPhoto.setImageDrawable(null);

        NotificationBean notification = notification_list.get(position);

        Glide.with(ctx).load(StringUtil.server() + "/image/user/" + notification.getPhoto())
                .placeholder(R.drawable.icon)
                .animate(R.anim.fadein_animation)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .transform(new CircleTransform(ctx))
                .into(holder.iv_userPhoto);


        String gender=notification.getGender();
        // A null gender sets resource 0, which clears the icon.
        if(gender==null)holder.iv_gender.setImageResource(0);
        else if(gender.equals("M"))holder.iv_gender.setImageResource(R.drawable.male);
        else if(gender.equals("F"))holder.iv_gender.setImageResource(R.drawable.female);

        // Each type maps to a string appended to the username; forum reuses the comment message,
        // and commentTag and forumCommentTag share the tag message.
        switch(notification.getType()){
            case "like":holder.tv_msg.setText(notification.getUsername()+ ResourceUtil.get_str(R.string.notification_message_like));break;
            case "comment":holder.tv_msg.setText(notification.getUsername()+ResourceUtil.get_str(R.string.notification_message_comment));break;
            case "follow":holder.tv_msg.setText(notification.getUsername()+ResourceUtil.get_str(R.string.notification_message_follow));break;
            case "bookmark":holder.tv_msg.setText(notification.getUsername()+ResourceUtil.get_str(R.string.notification_message_bookmark));break;
            case "forum":holder.tv_msg.setText(notification.getUsername()+ResourceUtil.get_str(R.string.notification_message_comment));break;
            case "commentTag":holder.tv_msg.setText(notification.getUsername()+ResourceUtil.get_str(R.string.notification_message_tag));break;
            case "forumCommentTag":holder.tv_msg.setText(notification.getUsername()+ResourceUtil.get_str(R.string.notification_message_tag));break;
            default:
        }

        // Swaps the T between date and time for a space before StringUtil.day_diff formats the
        // age.
        holder.tv_createOn.setText(StringUtil.day_diff(notification.getCreateOn().replace("T"," ")));

        // Read rows use the light_black colour resource and unread rows a fixed #3C3C3C; both
        // branches set a colour, so a recycled row never keeps its old shade.
        if(notification.getIsRead()) convertView.setBackgroundColor(ResourceUtil.get_color(R.color.light_black));
        else convertView.setBackgroundColor(Color.parseColor("#3C3C3C"));


        return convertView;

    }
    private static class ViewHolder {
        ImageView iv_userPhoto;
        TextView tv_msg;
        TextView tv_createOn;
        ImageView iv_gender;
    }
}
