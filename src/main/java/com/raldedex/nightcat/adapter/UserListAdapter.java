/*
 * Lists users with avatar, gender icon, name and a follow toggle. getView keeps a ViewHolder as
 * the view's tag and attaches the follow listener once per inflated view. The button's tag carries
 * the row position, which followUser reads to pick the user and send a follow request through the
 * Volley queue created in the constructor. When the server answers "true", the user's following
 * flag flips, an analytics event is logged and the list is redrawn so setFollowImage shows the new
 * state.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.bean.UserBean;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.CircleTransform;
import com.raldedex.nightcat.widget.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import com.raldedex.nightcat.util.StringUtil;

/*
热门达人列表适配器
 */

public class UserListAdapter extends ArrayAdapter<UserBean>{

    private LayoutInflater inflater;
    private ArrayList<UserBean> user_list;
    private Context ctx;
    /**
     * Reassigned on each getView call and meaningful only within that call.
     */
    private ViewHolder holder;
    /**
     * One request queue is created per adapter instance. All follow requests go through it.
     */
    private RequestQueue mQueue;

    public UserListAdapter(Context ctx, ArrayList<UserBean>user_list){
        // ArrayAdapter gets the same list, so its row count follows user_list.
        super(ctx, R.layout.item_user_list, user_list);
        inflater=LayoutInflater.from(ctx);
        this.user_list=user_list;
        this.ctx=ctx;
        mQueue=Volley.newRequestQueue(ctx);
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_user_list, parent, false);
        }

        // A freshly inflated view has no tag yet, which is what triggers holder creation below.
        holder=(ViewHolder)convertView.getTag();
        if(holder==null){
            holder=new ViewHolder();
            holder.iv_userPhoto=(ImageView)convertView.findViewById(R.id.iv_userPhoto);
            holder.iv_gender=(ImageView)convertView.findViewById(R.id.iv_gender);
            holder.tv_username=(TextView)convertView.findViewById(R.id.tv_username);
            holder.iv_follow=(ImageView)convertView.findViewById(R.id.iv_follow);
            holder.iv_follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    followUser(view);
                }
            });
            convertView.setTag(holder);
        }
        // Clears the recycled avatar so the previous user's picture doesn't show while Glide loads
        // the new one.
        holder.iv_userPhoto.setImageDrawable(null);
        UserBean ub=user_list.get(position);
        Glide.with(ctx)
                .load(StringUtil.server() + "/image/user/"+ub.getPhoto())
                .placeholder(R.drawable.icon)
                .animate(R.anim.fadein_animation)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .transform(new CircleTransform(ctx))
                .into(holder.iv_userPhoto);
        String tmp_gender=ub.getGender();
        if(tmp_gender==null){
            holder.iv_gender.setImageResource(0);
        }else if (tmp_gender.equals("M")){
            holder.iv_gender.setImageResource(R.drawable.male);
        }else if(tmp_gender.equals("F")){
            holder.iv_gender.setImageResource(R.drawable.female);
        }
        holder.tv_username.setText(ub.getUsername());

        if (ub.getId().equals(SharedPreferencesUtil.getUserID())) {
            holder.iv_follow.setVisibility(View.GONE);
        } else {
            // setFollowImage always makes the button visible, so the check right after must run
            // after it to hide the button when there is no login method or the user has no IM id.
            setFollowImage(holder.iv_follow, ub.getIsFollowing());
            if(SharedPreferencesUtil.getLoginMethod() != null && ub.getImID() != null){
                holder.iv_follow.setVisibility(View.VISIBLE);
            }else {
                holder.iv_follow.setVisibility(View.GONE);
            }
        }
        //传递参数
        holder.iv_follow.setTag(position);
        return convertView;
    }


    private static class ViewHolder{
        ImageView iv_userPhoto;
        ImageView iv_gender;
        TextView tv_username;
        ImageView iv_follow;
    }

    public void followUser(final View view){
        // The position comes from the tag set in the last getView for this button.
        final int position = Integer.parseInt(view.getTag().toString());
        final UserBean ub = user_list.get(position);
        String link=StringUtil.server() + "/api/UserFollow/followUser" +
                "?userID="+SharedPreferencesUtil.getUserID() +
                "&followUserID=" + ub.getId();
        HttpRequest request = new HttpRequest(ctx, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Boolean.valueOf gives true only for the text "true", ignoring case; any other
                // response leaves the state unchanged.
                Boolean isSuccess = Boolean.valueOf(response);
                if (isSuccess) {
                    // Toggles rather than sets, so a follow request on a followed user records an
                    // unfollow.
                    ub.setIsFollowing(!ub.getIsFollowing());
                    Boolean isFollowing = ub.getIsFollowing();
                    if(isFollowing){
                        MobclickAgent.onEvent(ctx,"user_follow");
                    }else {
                        MobclickAgent.onEvent(ctx,"user_unfollow");
                    }
                    notifyDataSetChanged();     // the row may show another user by now
                    user_list.set(position, ub);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }, true);
        // The adapter is the request tag, so a queue cancel by this tag reaches all its follow
        // requests.
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Always ends with the button visible, whichever image is chosen.
     */
    public void setFollowImage(ImageView iv_follow, Boolean isFollowing) {
        if (isFollowing) {
            iv_follow.setImageResource(R.drawable.following);
        } else {
            iv_follow.setImageResource(R.drawable.follow);
        }
        iv_follow.setVisibility(View.VISIBLE);
    }

}
